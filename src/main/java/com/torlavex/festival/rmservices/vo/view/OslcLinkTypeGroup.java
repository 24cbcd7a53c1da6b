package com.torlavex.festival.rmservices.vo.view;

import java.util.Collection;

/**
 * Represents a group of OSLC links where all the links have the same link type.
 */
public interface OslcLinkTypeGroup {
	
	/**
	 * Namespace and prefix of the shared link type, used to build its qualified name.
	 */
	public String getNamespaceUri();
	
	public String getNamespacePrefix();
	
	public String getLinkType();

	public Collection<OslcLink> getLinks();

}
