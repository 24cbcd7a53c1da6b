package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;

import java.util.List;
import java.util.Map;

/**
 * An interface for the discussions on RM objects and their comments.
 */
public interface RmDiscussions
{
	/**
	 * Adds a comment to an open discussion.
	 * @return the guid of the new comment
	 */
	public Guid addCommentToDiscussion(Guid discussionGuid, DrmlValue commentBody, BaselineIndexType baselineIndexType,
			long objectDataTimestamp, Guid objectContainingDiscussion);

	/**
	 * Adds a comment to a discussion, reopening a closed one first if openIfRequired is set.
	 * @return the guid of the new comment
	 */
	public Guid addCommentToDiscussion(Guid discussionGuid, DrmlValue commentBody, BaselineIndexType baselineIndexType,
			long objectDataTimestamp, boolean openIfRequired, Guid objectContainingDiscussion);

	/**
	 * Starts a discussion on an object with its first comment.
	 * @return the guid of the new discussion
	 */
	public Guid addDiscussionOnObject(Guid objectToDiscussGuid, DrmlValue discussionSummary, DrmlValue commentBody,
			BaselineIndexType baselineIndexType, long objectDataTimestamp);

	/**
	 * Closes the discussions, each with the closing comment.
	 * @return the number of discussions closed
	 */
	public int closeDiscussions(List<Guid> discussionGuids, DrmlValue closingCommentBody);

	/**
	 * Deletes the discussion itself; closing one instead keeps it and adds a closing comment.
	 */
	public void deleteDiscussion(Guid discussionGuid);

	public Comment getComment(Guid commentGuid);

	public Discussion getDiscussion(Guid discussionGuid);

	/**
	 * Fetches several comments in one call; getComment fetches a single one.
	 */
	public List<Comment> getComments(List<Guid> commentGuids);

	public List<Discussion> getDiscussions(List<Guid> discussionGuids);

	/**
	 * Returns the discussions whose object is the given one, not those on its descendants.
	 */
	public List<Discussion> getDiscussionsOnObject(Guid guidOfObjectContainingDiscussion);

	/**
	 * Closes a single discussion; unlike closeDiscussions, it is told the version and data
	 * timestamp of the object holding the discussion.
	 */
	public void closeDiscussion(Guid discussionGuid, DrmlValue closingCommentBody, BaselineIndexType baselineIndexType,
			long objectDataTimestamp, Guid objectContainingDiscussion);

	/**
	 * Reopens a closed discussion with an opening comment, taking the same version arguments as
	 * closeDiscussion.
	 */
	public void openDiscussion(Guid discussionGuid, DrmlValue openingCommentBody, BaselineIndexType baselineIndexType,
			long objectDataTimestamp, Guid objectContainingDiscussion);

	/**
	 * @return for each of the objects of the document, whether it has discussions
	 */
	public Map<Guid, Boolean> getDiscussionsExistsIndicator(Guid documentGuid, List<Guid> objectGuids, BaselineIndexType baselineIndexType);

	/**
	 * @return whether the object of the document has discussions
	 */
	public boolean getDiscussionsExistsIndicator(Guid documentGuid, Guid objectGuid, BaselineIndexType baselineIndexType);
}
