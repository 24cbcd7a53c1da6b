package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Cached state of one discussion: its summary, whether it is closed, and the guid of the set
 * holding its comment guids.
 */
public class CacheableDiscussion extends AbstractCacheableObject
{
	private static final long serialVersionUID = 1L;

	private DrmlValue summary;
	/**
	 * False by default, so a new discussion is open until setClosed(true) is called.
	 */
	private boolean closed;
	private Guid commentSet;

	public CacheableDiscussion(Guid guid)
	{
		super(guid);
	}

	/**
	 * Copy constructor; the copy shares the source's guid, summary and comment set guid.
	 */
	public CacheableDiscussion(CacheableDiscussion discussion)
	{
		super(discussion.getGuid(), discussion.getObjectId(), discussion.getCreatedByUserName(),
			discussion.getCreatedByFullName(), discussion.getCreatedOn(), discussion.getLastModifiedBy(),
			discussion.getLastModifiedOn(), discussion.getContainingModuleVersion(),
			discussion.isContainingModuleVersionCurrentAtCreation());
		this.summary = discussion.summary;
		// A primitive, so each copy can be closed or opened on its own.
		this.closed = discussion.closed;
		// Both copies name the same comment set, so comments added through that set show in both.
		this.commentSet = discussion.commentSet;
	}

	public DrmlValue getSummary()
	{
		return summary;
	}

	public void setSummary(DrmlValue summary)
	{
		this.summary = summary;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public Guid getCommentSet()
	{
		return commentSet;
	}

	/**
	 * Changing the set guid on a copy makes it point to a different set of comments than the
	 * source.
	 */
	public void setCommentSet(Guid commentSet)
	{
		this.commentSet = commentSet;
	}
}
