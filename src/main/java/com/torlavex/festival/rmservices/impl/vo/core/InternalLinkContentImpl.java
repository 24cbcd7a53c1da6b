/*
 * Holds one internal link: a document's number, name and guid, the link and endpoint guids,
 * direction, echo flag, baseline name, permissions, visibility and a rendering URL. All fields are
 * final and set by the single constructor. equals, hashCode and compareTo all rest on document
 * name, document guid and direction. Links that differ only in other fields are therefore equal
 * and sort together.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;

public class InternalLinkContentImpl implements InternalLinkContent { 
	public static final long serialVersionUID = 1L;
	private final int absoluteNumber;
	private final String documentName;
	private final Guid documentGuid;
	private final Guid linkGuid;
	private final Guid linkEndPointGuid;
	private final Direction direction;
	private final boolean isEcho;
	private final String baselineName;
	private final LinkOperationPermissions operationPermissions;
	private final boolean isDocumentVisible;
	private final String linkEndpointlinkRenderingUrl;
	
	public InternalLinkContentImpl(int absoluteNumber, String documentName, Guid documentGuid, Direction direction, Guid linkGuid, Guid linkEndPointGuid, boolean isEcho, String baselineName,LinkOperationPermissions operationPermissions,
			boolean isDocumentVisible, String linkEndpointlinkRenderingUrl)
	{
		this.absoluteNumber = absoluteNumber;
		this.documentName = documentName;
		this.documentGuid = documentGuid;
		this.direction = direction;
		this.linkGuid = linkGuid;
		this.linkEndPointGuid = linkEndPointGuid;
		this.isEcho = isEcho;
		this.baselineName = baselineName;
		this.operationPermissions = operationPermissions;
		this.isDocumentVisible = isDocumentVisible;
		this.linkEndpointlinkRenderingUrl=linkEndpointlinkRenderingUrl;
	}


	/**
	 * Orders by document name, then by the text of the document guid, then by direction. The
	 * direction step calls compareTo on the other link's direction, so directions sort in the
	 * reverse of their natural order. Returns 0 for objects that are not InternalLinkContent.
	 * documentName, documentGuid and direction on this side, and the other link's guid, must be
	 * non-null, since each is dereferenced.
	 */
	@Override
	public int compareTo(Object compareObject) 
	{
		int sortValue = 0;
		if(compareObject instanceof InternalLinkContent)
		{
			InternalLinkContent compareLink = (InternalLinkContent)compareObject;
			String compareGuidString = compareLink.getDocumentGuid().toString();
			String compareDocumentName = compareLink.getDocumentName();
			
			if(!documentName.equals(compareDocumentName))
			{
				sortValue = documentName.compareTo(compareDocumentName);
				return sortValue;
			}
			else if( !documentGuid.toString().equals(compareGuidString))
			{
				sortValue = documentGuid.toString().compareTo(compareGuidString);
				return sortValue;
			}
			else if (!direction.equals(compareLink.getDirection()))
			{
				sortValue = compareLink.getDirection().compareTo(direction);
				return sortValue;
			}
		}
		return sortValue;
	}
	
	/**
	 * Only matches another InternalLinkContentImpl and compares the same three fields that
	 * hashCode uses, which keeps the two consistent; these fields must be non-null on the other
	 * object.
	 */
	@Override
	public boolean equals(Object testEqual) 
	{
		if(testEqual instanceof InternalLinkContentImpl)
		{
			InternalLinkContentImpl v = (InternalLinkContentImpl)testEqual;
			if(!v.documentName.equals(documentName))
			{
				return false;
			}
			if(!v.documentGuid.equals(documentGuid))
			{
				return false;
			}
			if(!v.direction.equals(direction))
			{
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Unlike equals, this tolerates nulls by hashing an empty string in their place, then XORs the
	 * three string hashes.
	 */
	@Override
	public int hashCode()
	{
		String name = (documentName == null ? "" : documentName);
		String guid = (documentGuid == null ? "" : documentGuid.toString());
		String dir = (direction == null ? "" : direction.toString());
		
		int hash = (name.hashCode() ^ guid.hashCode() ^ dir.hashCode());
		return hash;
	}
	
	@Override
	public int getAbsoluteNumber() {
		return absoluteNumber;
	}
	
	@Override
	public String getDocumentName() {
		return documentName;
	}

	@Override
	public boolean isDocumentVisible() {
		return isDocumentVisible;
	}


	@Override
	public Guid getDocumentGuid() {
		return documentGuid;
	}

	@Override
	public Direction getDirection() {
		return direction;
	}
	
	@Override
	public Type getType() {
		return LinkContent.Type.INTERNAL;
	}

	@Override
	public Guid getLinkGuid() {
		return linkGuid;
	}

	@Override
	public boolean isEcho() {
		return isEcho;
	}

	@Override
	public String getBaselineName() {
		return baselineName;
	}
	
	@Override
	public Guid getLinkEndPointGuid() {
		return this.linkEndPointGuid;
	}

	@Override
	public LinkOperationPermissions getOperationPermissions() {
		return operationPermissions;
	}


	@Override
	public String getLinkEndPointLinkRenderingUrl() {
		return linkEndpointlinkRenderingUrl;
	}
}
