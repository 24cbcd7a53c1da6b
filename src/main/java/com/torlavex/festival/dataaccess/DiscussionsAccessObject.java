package com.torlavex.festival.dataaccess;

import com.torlavex.festival.datamodel.api.Comment;
import com.torlavex.festival.datamodel.api.Discussion;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;
import java.util.Map;

/**
 * Reads and changes the discussions on objects and their comments. Changes are queued and sent
 * to the server when the transaction is written.
 */
public interface DiscussionsAccessObject
{
    /**
     * Starts a discussion on an object with its first comment.
     */
    Discussion addDiscussionToObject(Guid objectGuid, DrmlValue synopsis, DrmlValue commentBody,
                                     BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent);

    /**
     * Adds a comment, leaving the discussion open or closed as it is.
     */
    Comment addCommentToDiscussion(Guid discussionGuid, DrmlValue commentBody, BaselineIndexType baselineIndex,
                                   long objectDataTimestamp, boolean isCurrent);

    /**
     * Adds a comment and opens the discussion (toOpenDiscussion) or closes it.
     */
    Comment addCommentToDiscussion(Guid discussionGuid, DrmlValue commentBody, BaselineIndexType baselineIndex,
                                   long objectDataTimestamp, boolean toOpenDiscussion, boolean isCurrent);

    /**
     * Adds a closing comment and closes the discussion.
     */
    Comment closeDiscussion(Guid discussionGuid, DrmlValue closingCommentBody, BaselineIndexType baselineIndex,
                            long objectDataTimestamp, boolean isCurrent);

    /**
     * Full comments of one discussion, where Discussion.getComments gives only their guids, oldest
     * first.
     */
    List<Comment> getCommentsForDiscussion(Guid discussionGuid);

    /**
     * Discussions started on the object through addDiscussionToObject.
     */
    List<Discussion> getDiscussionsForObject(Guid objectGuid);

    Comment getComment(Guid commentGuid);

    Discussion getDiscussion(Guid discussionGuid);

    Comment getCommentObject(Guid commentGuid);

    Discussion getDiscussionObject(Guid discussionGuid);

    /**
     * @return whether the object in the document (in the given version) has discussions.
     */
    boolean doDiscussionsExist(Guid documentGuid, Guid objectGuid, BaselineIndexType baselineIndex);

    /**
     * Batch form of the check above, for several objects of one document in the same version; the
     * map is keyed by object guid.
     */
    Map<Guid, Boolean> doDiscussionsExist(Guid documentGuid, List<Guid> objectGuids, BaselineIndexType baselineIndex);
}
