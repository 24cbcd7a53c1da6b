/*
 * Implements the discussion service on top of a DiscussionsAccessObject. Write operations load a
 * data-model Discussion by guid and call its add, close or open methods. Read operations load
 * data-model comments and discussions and copy their fields into CommentImpl and DiscussionImpl
 * value objects. Each write first asks isCurrent whether the object holding the discussion is the
 * current version, and passes that flag along; the flag is false only for baseline guids. Closing
 * and opening also require the session user for the discussion's repository to be its creator.
 * Lists returned by the read methods are unmodifiable.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.datamodel.api.Discussion;
import com.torlavex.festival.datamodel.discussions.DiscussionsException;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.rmservices.RmDiscussions;
import com.torlavex.festival.rmservices.impl.vo.discussions.CommentImpl;
import com.torlavex.festival.rmservices.impl.vo.discussions.DiscussionImpl;
import com.torlavex.festival.rmservices.vo.discussions.Comment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RmDiscussionsImpl
	implements RmDiscussions
{
		
	/**
	 * Sole data source for every read and write in this class; it is fixed at construction and
	 * never replaced.
	 */
	private final DiscussionsAccessObject discussionsAccessObject;

	public RmDiscussionsImpl(final DiscussionsAccessObject discussionsAccessObject) {
		
		this.discussionsAccessObject = discussionsAccessObject;
	}

	/**
	 * Loads the discussion, derives the current-version flag from objectContainingDiscussion and
	 * lets the data-model Discussion create the comment and return its guid. For example, a
	 * baseline guid there gives false and any other guid gives true.
	 */
	public Guid addCommentToDiscussion(final Guid discussionGuid,
			final DrmlValue commentBody, final BaselineIndexType baselineIndexType,
			final long objectDataTimestamp, final Guid objectContainingDiscussion)
	{
        Discussion discussion 
        	=	discussionsAccessObject.getDiscussionObject(discussionGuid);
        
        boolean commentIsOnCurrentVersion
        	=	this.isCurrent(objectContainingDiscussion);

        Guid commentGuid 
        	=	discussion.addComment(
        			commentBody,
        			baselineIndexType, 
        			objectDataTimestamp, 
        			commentIsOnCurrentVersion);
        
        return commentGuid;
	}

	
	/**
	 * Same flow as the overload above, except that openIfRequired is passed through to
	 * Discussion.addComment unchanged.
	 */
	public Guid addCommentToDiscussion(
			final Guid discussionGuid,
			final DrmlValue commentBody,
			final BaselineIndexType baselineIndexType,
			final long objectDataTimestamp,
			final boolean openIfRequired,
			final Guid objectContainingDiscussion)
	{
        Discussion discussion 
        	=	discussionsAccessObject.getDiscussionObject(discussionGuid);
        
        boolean commentIsOnCurrentVersion
    		=	this.isCurrent(objectContainingDiscussion);
        
        Guid commentGuid 
        	=	discussion.addComment(
        			commentBody,
        			baselineIndexType, 
        			objectDataTimestamp, 
        			openIfRequired, 
        			commentIsOnCurrentVersion
        	);
        
        return commentGuid;
	}
	
	public Guid addDiscussionOnObject(
			final Guid objectToDiscussGuid,
			final DrmlValue discussionSummary,
			final DrmlValue commentBody,
			final BaselineIndexType baselineIndexType,
			final long objectDataTimestamp
		)
	{
		// With no separate containing-object guid, the discussed object itself decides the flag.
		// It is computed before the discussion is created and handed to the access object together
		// with the summary and the first comment body.
		final boolean	objectIsCurrent 		= isCurrent(objectToDiscussGuid);
			
		Discussion discussion		
			=	discussionsAccessObject.addDiscussionToObject(
					objectToDiscussGuid,
					discussionSummary, 
					commentBody, 
					baselineIndexType, 
					objectDataTimestamp,
					objectIsCurrent
			);

		// Only the guid of the new discussion is returned, not a value object.
		final Guid createdDiscussionGuid = discussion.getGuid();
		
		return createdDiscussionGuid;
	}
	
	public int closeDiscussions(
			final List<Guid> discussionGuids,
			final DrmlValue closingCommentBody
		)
	{
		assert false : "Not implemented for Europa";
		
		return -1;
	}
		
	public void deleteDiscussion(final Guid discussionGuid)
	{
		assert false : "Not implemented for Europa";
	}
	
	public Comment getComment(
			final Guid commentGuid
		)
	{
		// Fully qualified because the imported Comment names the value-object type that this
		// method returns.
		com.torlavex.festival.datamodel.api.Comment internalComment 
			= discussionsAccessObject.getCommentObject(commentGuid);
		
		Comment commentTo = createCommentImpl(internalComment);
		
		return commentTo;
	}

	/**
	 * Reads one discussion and converts it; createDiscussionImpl loads the first comment as well,
	 * so this makes two access-object calls.
	 */
	public com.torlavex.festival.rmservices.vo.discussions.Discussion getDiscussion(final Guid discussionGuid)
	{
        Discussion discussion 
        	=	discussionsAccessObject.getDiscussionObject(discussionGuid);

		com.torlavex.festival.rmservices.vo.discussions.Discussion discussionTo = createDiscussionImpl(discussion);
		
		return discussionTo;
	}

	/**
	 * Loads and converts each guid in input order, so duplicate guids give duplicate entries and
	 * an empty list gives an empty unmodifiable list.
	 */
	public List<Comment> getComments(
			final List<Guid> commentGuids
		)
	{
		List<Comment> commentTos 
			=	new ArrayList<Comment>();
		
		for (Guid commentGuid : commentGuids)
		{
			com.torlavex.festival.datamodel.api.Comment _comment 
				=	discussionsAccessObject.getComment(commentGuid);
			
			Comment comment 
				=	createCommentImpl(_comment);
			
			commentTos.add(comment);
		}
		
		return Collections.unmodifiableList(commentTos);
	}

	/**
	 * Same pattern as getComments: one lookup and one conversion per guid, in order, returned
	 * read-only.
	 */
	public List<com.torlavex.festival.rmservices.vo.discussions.Discussion> getDiscussions(final List<Guid> discussionGuids)
	{
		List<com.torlavex.festival.rmservices.vo.discussions.Discussion> discussionTos 
			= new ArrayList<com.torlavex.festival.rmservices.vo.discussions.Discussion>();
		 
		for(Guid discussionGuid : discussionGuids)
		{
			Discussion 
				_discussion 
					= 	discussionsAccessObject.getDiscussion(discussionGuid);
			
			com.torlavex.festival.rmservices.vo.discussions.Discussion 
				discussion 
					= 	createDiscussionImpl(_discussion);
			
			discussionTos.add(discussion);
		}
		
		return Collections.unmodifiableList(discussionTos);
	}
	
	public List<com.torlavex.festival.rmservices.vo.discussions.Discussion> getDiscussionsOnObject(final Guid guidOfObjectContainingDiscussion)
	{
		// The helper runs only when assertions are enabled with -ea; otherwise any guid goes
		// straight to the lookup.
		assert assert_objectTypeDiscussable(guidOfObjectContainingDiscussion)
			: "Cannot create discussions on object type denoted by guid: " + guidOfObjectContainingDiscussion;
		
		List<com.torlavex.festival.datamodel.api.Discussion> discussions 
			= discussionsAccessObject.getDiscussionsForObject(guidOfObjectContainingDiscussion);
		
		List<com.torlavex.festival.rmservices.vo.discussions.Discussion> discussionTos
			= new ArrayList<com.torlavex.festival.rmservices.vo.discussions.Discussion>();
		
		for(com.torlavex.festival.datamodel.api.Discussion _discussion : discussions) 
		{
			com.torlavex.festival.rmservices.vo.discussions.Discussion discussion = createDiscussionImpl(_discussion);
			
			discussionTos.add(discussion);
		}
		
		return Collections.unmodifiableList(discussionTos);
	}

	
	/**
	 * Only the creator may close the discussion. The check runs before isCurrent and setClosed, so
	 * a refused call changes nothing.
	 */
	public void closeDiscussion(final Guid discussionGuid, final DrmlValue closingCommentBody, BaselineIndexType baselineIndexType, long objectDataTimestamp,
			Guid objectContainingDiscussion)
	{
        Discussion 
        	discussion 
        		= discussionsAccessObject.getDiscussionObject(discussionGuid);
        
        // The repository comes from the discussion's own guid, so the name compared is the one the
        // session holds for that repository.
        Urn 
        	repositoryUrn 
        		= UrnUtils.getRepositoryUrnFromGuid(discussionGuid);
        
        String
        	username 
        		= UserSession.getUserNameForUrn(repositoryUrn);
        
        if(!username.equals(discussion.getCreatedByUserName()))
        {
        	// The user attempting to hide/close the discussion was not the person
        	// that created it.
        	
			final Object[] args = new Object[] 
			{ 	
				repositoryUrn, 
			 	username,
			 	discussion.getCreatedByUserName()
			};
        	
        	// The arguments are, in order, the repository, the current user and the creator.
        	throw new DiscussionsException(DiscussionsException.Reason.NOT_OWNER_OF_DISCUSSION, args);
        }
        
        boolean commentIsOnCurrentVersion
    		=	this.isCurrent(objectContainingDiscussion);
        
        // we're allowed to close this discussion
        
		discussion.setClosed(closingCommentBody, baselineIndexType, objectDataTimestamp, commentIsOnCurrentVersion);
	}

	/**
	 * Mirrors closeDiscussion with the same creator check, but ends in setOpen instead of
	 * setClosed.
	 */
	public void openDiscussion(final Guid discussionGuid, final DrmlValue openingCommentBody, BaselineIndexType baselineIndexType, long objectDataTimestamp,
			Guid objectContainingDiscussion)
	{
        Discussion 
        	discussion 
        		= discussionsAccessObject.getDiscussionObject(discussionGuid);
        
        Urn 
        	repositoryUrn 
        		= UrnUtils.getRepositoryUrnFromGuid(discussionGuid);
        
        String
        	username 
        		= UserSession.getUserNameForUrn(repositoryUrn);
        
        if(!username.equals(discussion.getCreatedByUserName()))
        {
        	// The user attempting to open the discussion was not the person
        	// that created it.
        	
			final Object[] args = new Object[] 
			{ 	
				repositoryUrn, 
			 	username,
			 	discussion.getCreatedByUserName()
			};
        	
        	throw new DiscussionsException(DiscussionsException.Reason.NOT_OWNER_OF_DISCUSSION, args);
        }
        
        boolean commentIsOnCurrentVersion
    		=	this.isCurrent(objectContainingDiscussion);
        
        // we're allowed to open this discussion
        
		discussion.setOpen(openingCommentBody, baselineIndexType, objectDataTimestamp, commentIsOnCurrentVersion);
	}
	
	/**
	 * The creation version and its current-at-creation flag come from the first comment. The
	 * discussion must therefore hold at least one comment, or get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private DiscussionImpl createDiscussionImpl(com.torlavex.festival.datamodel.api.Discussion discussion)
	{
		List<Guid> comments = discussion.getComments();
		Comment firstComment = getComment(comments.get(0));
		Urn repositoryUrn = UrnUtils.getRepositoryUrnFromGuid(discussion.getGuid());
		// The ownership flag uses the same session-user-equals-creator test as closeDiscussion and
		// openDiscussion, so it tells the caller whether those calls would pass the owner check.
		DiscussionImpl discussionImpl = new DiscussionImpl(
				discussion.getGuid(),
				discussion.getCreatedByUserName(),
				discussion.getCreatedByFullName(),
				discussion.getCreatedOn(),
				discussion.getLastModifiedBy(),
				discussion.getLastModifiedOn(),
				firstComment.getCreatedAtVersion(),
				firstComment.wasVersionCurrentAtCreation(),
				UserSession.getUserNameForUrn(repositoryUrn).equals(discussion.getCreatedByUserName()),
				discussion.getComments(),
				discussion.getSummary(),
				discussion.isClosed());
		return discussionImpl;
	}

	/**
	 * Copies each field of the data-model comment into a new CommentImpl; getComment, getComments
	 * and, through getComment, createDiscussionImpl all use this conversion.
	 */
	private CommentImpl createCommentImpl(
			final com.torlavex.festival.datamodel.api.Comment comment)
	{
		CommentImpl commentImpl 
			= 	new CommentImpl(
					comment.getGuid(), 
					comment.getCreatedByUserName(),
					comment.getCreatedByFullName(), 
					comment.getCreatedOn(), 
					comment.getLastModifiedBy(),
					comment.getLastModifiedOn(),
					comment.getContainingModuleVersion(), 
					comment.wasContainingModuleVersionCurrentAtCreation(), 
					comment.getCommentBody()
				);
		
		return commentImpl;
	}

	/**
	 * Pure delegation: the access object decides, for each object guid within the document and
	 * baseline index type, whether discussions exist.
	 */
	public Map<Guid, Boolean> getDiscussionsExistsIndicator(
			final Guid documentGuid,
			final List<Guid> objectGuids, 
			final BaselineIndexType baselineIndexType) {

		Map<Guid, Boolean> discussionsExistsIndicator = discussionsAccessObject
				.doDiscussionsExist(documentGuid, objectGuids, baselineIndexType);

		return discussionsExistsIndicator;
	}

	/**
	 * Single-object form of the map-returning overload above.
	 */
	public boolean getDiscussionsExistsIndicator(Guid documentGuid,
			Guid objectGuid, BaselineIndexType baselineIndexType) {
		boolean discussionsExist = discussionsAccessObject.doDiscussionsExist(
				documentGuid, objectGuid, baselineIndexType);

		return discussionsExist;
	}
	
	
	/**
	 * True only when the guid's helper reports a module or an object; used solely inside the
	 * assert in getDiscussionsOnObject.
	 */
	private boolean assert_objectTypeDiscussable(final Guid guid)
	{
		final GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
		
		 // It's a module or one of its children
		if(guidHelper.isGuidAModule(guid))
		{
			return true;
		}
		
		if(guidHelper.isGuidAnObject(guid))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * A guid denotes the current version unless it is a baseline.
	 */
	private boolean isCurrent(final Guid guid)
	{
		// GuidFactory picks the helper for each guid, so the baseline test follows that guid's own
		// type.
		final GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
		
		if(guidHelper.isGuidABaseline(guid))
		{
			 return false;
		}
		
		return true;
	}
}
