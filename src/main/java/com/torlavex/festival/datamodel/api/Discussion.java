package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;
import java.util.List;

/**
 * A discussion on an object: a summary and a list of comments, open or closed.
 */
public interface Discussion
{
    Guid getGuid();

    /**
     * Adds a comment and returns its guid; the state of the discussion is left as it is.
     */
    Guid addComment(DrmlValue commentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent);

    /**
     * Adds a comment and returns its guid; the discussion is opened if openIfRequired, else closed.
     */
    Guid addComment(DrmlValue commentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean openIfRequired,
                    boolean isCurrent);

    boolean isClosed();

    /**
     * Closing takes a comment body, like DiscussionsAccessObject.closeDiscussion, which adds a
     * closing comment and closes the discussion.
     */
    void setClosed(DrmlValue closingCommentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent);

    /**
     * Reopening takes a comment body in the same way as closing.
     */
    void setOpen(DrmlValue openingCommentBody, BaselineIndexType baselineIndex, long objectDataTimestamp, boolean isCurrent);

    /**
     * Guids of the comments, oldest first.
     */
    List<Guid> getComments();

    DrmlValue getSummary();

    String getCreatedByUserName();

    String getCreatedByFullName();

    Date getCreatedOn();

    String getLastModifiedBy();

    Date getLastModifiedOn();
}
