package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Set;

/**
 * Core data transfer object needed for mapping document (module ref) data back and forth between Platform data and OSLC v2.
 */
public interface OslcV2RequirementCollection extends OslcV2Resource {

	/**
	 * @return Document name from the special attribute urn.document.displayname.
	 */
	public String getDisplayName();

	/**
	 * @return The documents's view description property for the RequisitePro mapping. Is {@code null} for ReqS documents.
	 */
	public String getViewDescription();

	/**
	 * @return Docuemnt's view GUID from the special document attribute urn.document.guid.
	 */
	public Guid getViewGuid();

	/**
	 * @return The URIs of all requirements belonging to this requirement collection i.e. its guid(ids)
	 */
	public Set<String> getRequirementURLs();

	/**
	 * @return URI of the project this term belongs to.
	 */
	public String getProjectUri();

	/**
	 * @return The URI of the applied view type of the requirement collection.
	 */
	public String getRmAppliedViewTypeUri();

	/**
	 * @return The etag ({@code urn.action.modification.etag}) representing the URN setting for the requirement collection.
	 */
	public String getEtag();

}
