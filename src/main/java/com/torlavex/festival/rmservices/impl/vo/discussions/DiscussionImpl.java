package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implementation of a <code>Discussion</code> interface.
 *
 */
public class DiscussionImpl extends AbstractDiscussionsObject implements Discussion
{
    /**
     * Holds the current user's right to close or reopen the discussion, taken as given when the
     * object is built.
     */
    private final boolean hasChangeStatusPermissions;
    /**
     * The comment list holds only comment guids, not comment objects.
     */
    private final List<Guid> comments;
    private final DrmlValue summary;
    private final boolean closed;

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
     * @param hasChangeStatusPermissions a boolean flag indicating whether
     * the current user has sufficient priviledges to close/reopen the 
     * discussion.
     * @param comments a list of comments associated to the discussion.
     * @param summary the discussion summary.
     * @param closed the status of the discussion.
     */
    public DiscussionImpl(
            Guid guid,
            String createdBy,
            String createdByFullName,
            Date createdOn,
            String lastModifiedBy,
            Date lastModifiedOn,
            BaselineIndexType createdAtVersion,
            boolean wasVersionCurrentAtCreation,    
            boolean hasChangeStatusPermissions,
            List<Guid> comments,
            DrmlValue summary,
            boolean closed)
    {
        super(guid,
              createdBy,
              createdByFullName,
              createdOn,
              lastModifiedBy,
              lastModifiedOn,
              createdAtVersion,
              wasVersionCurrentAtCreation);
        
        this.hasChangeStatusPermissions = hasChangeStatusPermissions;
        // This is a read-only view, not a copy, so later changes to the caller's list still show
        // through it; a null list throws NullPointerException here.
        this.comments = Collections.unmodifiableList(comments);
        this.summary = summary;
        this.closed = closed;
    }

    /**
     * Returns the read-only view, so any call that modifies the list throws
     * UnsupportedOperationException.
     */
    public List<Guid> getComments()
    {
        return comments;
    }

    public DrmlValue getSummary()
    {
        return summary;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Reports the permission flag fixed at construction; it is not checked again against the
     * closed state.
     */
    public boolean canChangeStatus()
    {
        return hasChangeStatusPermissions;
    }   
}
