package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data transfer object for requirement collections used for mapping to Platform and vice versa. Instances get populated from Platform
 * document object (module reference).
 */
public interface OslcV1RequirementCollection {

	/**
	 * The URI of the resource. The GUID (Identifier in OSLC) can be extracted from the URI i.e.
	 * http://{server}/dng/rm/v1/requirement_collections/{GUID}
	 */
	public String getRdfAboutUrl();

	/**
	 * @return Document name from the special attribute urn.document.displayname.
	 */
	public String getDisplayName();

	/**
	 * @return Platform document GUID from the special attribute urn.document.guid.
	 */
	public Guid getGuid();

	/**
	 * @return The guid of the (default) view (without the latest baseline version identifier) that is assigned the document.
	 */
	public Guid getViewGuid();

	/**
	 * @return The URIs of all requirements belonging to this requirement collection i.e. its guid(ids)
	 */
	public Set<String> getRequirementURLs();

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
