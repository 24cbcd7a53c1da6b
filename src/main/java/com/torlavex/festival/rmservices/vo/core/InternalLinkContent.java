package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Interface levels:<br>
 * ViewPartV1 -> Requirement -> InternalLinkContent
 */
public interface InternalLinkContent extends LinkContent {
	
	/**
	 * @return the PcObjNr of the other object in the link - for objects in Module Ref for sorting by Absolute Number
	 */
	public int getAbsoluteNumber();
	
	/**
	 * @return true if other document is visible for user, false otherwise
	 */
	public boolean isDocumentVisible();
	
	/**
	 * @return the name of the other document
	 */
	public String getDocumentName();
	
	/**
	 * @return the guid of the other document
	 */
	public Guid getDocumentGuid();
	
	/**
	 * @return the guid of the link
	 */
	public Guid getLinkGuid();
	
	/**
	 * @return the guid of the other endpoint
	 */
	public Guid getLinkEndPointGuid();

	/**
	 * @return the platform link rendering URL for the link end point - is only set if requested via API - so may be null.
	 */
	public String getLinkEndPointLinkRenderingUrl();

	/**
	 * @return The name of the baseline if this link belongs to an echo link involving an object in a baselined document.
	 */
	public String getBaselineName();
	
	/**
	 * @return User's operational permissions for this link.
	 */
	@Override
	public LinkOperationPermissions getOperationPermissions();

}
