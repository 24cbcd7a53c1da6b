/*
 * Holds a query's property selection as a tree in which each selected predicate URI maps, in
 * insertion order, to a child holding its attribute name. A "*" selection sets a wildcard flag
 * instead of adding a child. The output and export checks read that flag and whether any predicate
 * was selected. They treat an empty selection as everything only outside queries.
 */
package com.torlavex.dwa.web.mvc.model.query;

import com.hp.hpl.jena.rdf.model.Property;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DoorsProperties implements Properties {

	private boolean wildCard;
	private String attrName;
	private Map<String, Properties> predicates = null;
	
	public DoorsProperties() {
		attrName = "";
		predicates = new LinkedHashMap<String, Properties>();
	}

	public DoorsProperties(String attrName) {
		this.attrName = attrName;
		predicates = new LinkedHashMap<String, Properties>();
	}

	@Override
	public boolean add(String selectProperty, String attrName) {
		// Adding "*" records no child and ignores attrName, and re-adding a predicate replaces its
		// earlier child. A null selectProperty throws NullPointerException.
		if (0 == selectProperty.compareTo("*")) {
			wildCard = true; // return all properties
		} else {
			predicates.put(selectProperty, new DoorsProperties(attrName));
		}
		return true;
	}

	@Override
	public boolean outputAll() {
		return predicates.isEmpty();
	}

	@Override
	public boolean outputAll(boolean isQuery) {
		if (!isQuery) {
			// Outside a query, either an empty selection or the wildcard means all properties;
			// inside a query, only the wildcard does.
			return predicates.isEmpty() || wildCard;
		} else {
			return wildCard;
		}
	}

	@Override
	public boolean exportProperty(Property property) {
		if (wildCard || predicates.containsKey(property.getURI())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean exportProperty(String property, boolean isQuery) {
		if (wildCard || predicates.containsKey(property)
				|| (predicates.isEmpty() && !isQuery)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Map<String, Properties> getProperties() {
		// The live map is returned, so a caller that changes it changes this selection.
		return predicates;
	}

	@Override
	public Collection<String> getPropertyCollection() {
		return predicates.keySet();
	}

	@Override
	public String getAttrNamesAsString() {
		StringBuilder sb = new StringBuilder();
		// get collection of nested properties
		Collection<Properties> values = predicates.values();
		
		// Loop through collection and add to sb
		for(Properties propValue : values  ) {
			  sb.append(propValue.getAttrName());
			  // Every name is followed by a comma, so children "A" and "B" give "A,B," and no
			  // children give an empty string.
			  sb.append(',');
		}
		return sb.toString();
	}

	@Override
	public String getAttrName() {
		return attrName;
	}

	@Override
	public Properties getNestedProperties(String predicateUri) {
		return predicates.get(predicateUri);
	}

	@Override
	public boolean isWildcard() {
		return wildCard;
	}
	
}
