/*
 * Describes a document node in a tree, adding baseline details, a last-modified timestamp, a URI,
 * and signing and link flags to what TreeNodeImpl holds. Most fields are fixed at construction.
 * The signable flag, baseline name and link-disabling flag can be changed through setters
 * afterwards.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;

/**
 * Implementation of {@link DocumentTreeNode}.
 * 
 */
public class DocumentTreeNodeImpl extends TreeNodeImpl implements DocumentTreeNode
{

	private final BaselineIndexType baselineIndex;
	private final int baselineCount;
	private final boolean isBaselined;
	private boolean isSignable;
	private final long lastModifiedTimestamp;
	private final String uri;
	
	/**
	 * Stays null until setBaselineName is called; no constructor sets it.
	 */
	private String baselineName = null;
	private boolean disableOslcLinks = false;

	public DocumentTreeNodeImpl(Guid guid, BaselineIndexType baselineIndex, long lastModifiedTimestamp, int baselineCount, boolean isBaselined,
			UserPermissions userPermissions, boolean isSignable, String uri, boolean disableOslcLinks)
	{
		// The URI is passed to the superclass and also kept in this class's own field, which
		// getUri returns.
		super(guid, userPermissions, uri);
		this.baselineIndex = baselineIndex;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
		this.baselineCount = baselineCount;
		this.isBaselined = isBaselined;
		this.uri = uri;
		this.isSignable = isSignable;
		this.disableOslcLinks = disableOslcLinks;
	}

	public DocumentTreeNodeImpl(Guid guid, BaselineIndexType baselineIndex, long lastModifiedTimestamp, int baselineCount, boolean isBaselined,
			UserPermissions userPermissions, String uri, boolean disableOslcLinks)
	{
		// Delegates with isSignable set to false; setSignable can change it later.
		this(guid, baselineIndex, lastModifiedTimestamp, baselineCount, isBaselined, userPermissions, false, uri, disableOslcLinks);
	}

	public int getBaselineCount()
	{
		return baselineCount;
	}

	public BaselineIndexType getBaselineIndex()
	{
		return baselineIndex;
	}

	public long getLastModifiedTimestamp()
	{
		return lastModifiedTimestamp;
	}

	public boolean isBaselined()
	{
		return isBaselined;
	}
	
	public void setSignable(boolean isSignable)
	{
		this.isSignable = isSignable;
	}

	public boolean isSignable() 
	{
		return isSignable;
	}
	
	public void setBaselineName(String baselineName)
	{
		this.baselineName = baselineName;
	}

	public String getBaselineName()
	{
		return baselineName;
	}

	public String getUri()
	{
		return uri;
	}
	
	public boolean isDisableOslcLinks(){
		return disableOslcLinks;
	}
	
	public void setDisableOslcLinks(boolean disableOslcLinks){
		this.disableOslcLinks = disableOslcLinks;
	}

}
