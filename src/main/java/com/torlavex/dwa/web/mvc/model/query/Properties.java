/*
 * Declares a container of selected properties in which each named entry can carry a nested
 * container of its own; QueryWriter fills one through add and getNestedProperties while handling
 * select properties.
 */
package com.torlavex.dwa.web.mvc.model.query;

import com.hp.hpl.jena.rdf.model.Property;

import java.util.Collection;
import java.util.Map;

public interface Properties
{

	/**
	 * QueryWriter passes a full URI with its prefixed name, or "*" with a null prefix for a
	 * wildcard.
	 */
	public boolean add(String p, String prefix);

	public boolean exportProperty(Property p);

	public boolean exportProperty(String p, boolean isUri);

	public Map<String, Properties> getProperties();

	public Collection<String> getPropertyCollection();

	public String getAttrNamesAsString();

	public Properties getNestedProperties(String name);

	public boolean outputAll();

	public boolean outputAll(boolean output);

	public String getAttrName();

	public boolean isWildcard();

}
