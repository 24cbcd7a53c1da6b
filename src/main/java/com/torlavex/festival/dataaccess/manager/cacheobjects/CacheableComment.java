package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Cached state of one discussion comment.
 */
public class CacheableComment extends AbstractCacheableObject
{
	private static final long serialVersionUID = 1L;

	private DrmlValue commentBody;

	/**
	 * All fields other than the guid keep their defaults until set; the body is null.
	 */
	public CacheableComment(Guid guid)
	{
		super(guid);
	}

	/**
	 * Copy constructor; the copy shares the source's guid and comment body.
	 */
	public CacheableComment(CacheableComment comment)
	{
		super(comment.getGuid(), comment.getObjectId(), comment.getCreatedByUserName(), comment.getCreatedByFullName(),
			comment.getCreatedOn(), comment.getLastModifiedBy(), comment.getLastModifiedOn(),
			comment.getContainingModuleVersion(), comment.isContainingModuleVersionCurrentAtCreation());
		// Setting a new body on one copy with setCommentBody leaves the other copy unchanged.
		this.commentBody = comment.commentBody;
	}

	public DrmlValue getCommentBody()
	{
		return commentBody;
	}

	public void setCommentBody(DrmlValue commentBody)
	{
		this.commentBody = commentBody;
	}
}
