package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.List;
import java.util.Map;

/**
 * Core data transfer object for requirements. This class is populated from Platform object data. Its purpose is to provide a convenient data
 * structure to map between Platform data and DRMLv2 resources.<br/>
 * <br/>
 * Used as data object for HTTP PUT operations.
 */
public interface OslcV1Requirement {

	/**
	 * The URI of the resource. The GUID (Identifier in OSLC) can be extracted from the URI i.e. http://{server}/dng/rm/v1/requirements/{GUID}
	 */
	public String getRdfAboutUrl();
	
	/**
	 * @return Platform view GUID from the special attribute urn.document.guid.
	 */
	public Guid getGuid();
	
	/**
	 * All requirement values in one class for easier access.
	 * 
	 * @return A list that contains all requirement values details.
	 */
	public AttributeValueList getAttributeList();
	
	/**
	 * Different collection of links with the same name will be accumulated in one map.  
	 * 
	 * @return A map of all internal and external OSLC links of this requirement mapped to its ID and the list of links.
	 */
	public Map<String, List<String>> getCalmLinkTypeGroups();

	/**
	 * @return The etag to be used for the update permissions to create or update this requirement via a PUT request
	 */
	public String getEtag();
}
