package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.Comment;

import java.util.Date;

/**
 * Implementation of a <code>Comment</code> interface.
 *
 */
public class CommentImpl extends AbstractDiscussionsObject implements Comment
{
    /**
     * The comment body adds to the common state and is kept as passed in, without a copy.
     */
    private final DrmlValue commentBody;

    /**
     * Constructor.
     * @param guid the guid of the object.
     * @param createdBy the user name of the user who created the object.
     * @param createdByFullName the full name of the user who created the
     * object.
     * @param createdOn the date when the object was created.
     * @param lastModifiedBy the user name of the user who last modified the
     * object.
     * @param lastModifiedOn a date indicating when the object was 
     * last modified.
     * @param createdAtVersion the baseline index at which the object was
     * created.
     * @param wasVersionCurrentAtCreation was the document in working version
     * at the time of provision creation.
     * @param commentBody the body of the comment.
     */
    public CommentImpl(
            Guid guid,
            String createdBy,
            String createdByFullName,
            Date createdOn,
            String lastModifiedBy,
            Date lastModifiedOn,
            BaselineIndexType createdAtVersion,
            boolean wasVersionCurrentAtCreation,    
            DrmlValue commentBody)
    {
        // All shared state, including the defensive date copies, is set by the superclass, so both
        // dates must be non-null.
        super(guid,
              createdBy,
              createdByFullName,
              createdOn,
              lastModifiedBy,
              lastModifiedOn,
              createdAtVersion,
              wasVersionCurrentAtCreation);
        
        // Stored by reference; the body is shared with the caller.
        this.commentBody = commentBody;
    }

    public DrmlValue getCommentBody()
    {
        return commentBody;
    }

}
