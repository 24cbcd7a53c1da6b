package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;

/**
 * Common state for discussions objects.
 *
 */
public abstract class AbstractDiscussionsObject
{        
    /**
     * Every field is final, and both dates are held as private copies, so an instance cannot
     * change after construction.
     */
    private final String createdByUserName;
    private final String createdByFullName;
    private final Date createdOn;
    private final String lastModifiedByUserName;
    private final Date lastModifiedOn;
    private final BaselineIndexType createdAtVersion;
    private final boolean wasVersionCurrentAtCreation;
    private final Guid guid;

    /**
     * Constructor.
     * @param guid the guid of the discussions object.
     * @param createdBy the creator's username.
     * @param createdByFullName the creator's full name.
     * @param createdOn the creation date.
     * @param lastModifiedBy the last modifier's username.
     * @param lastModifiedOn the last modification date.
     * @param createdAtVersion the version at which the object was created.
     * @param wasVersionCurrentAtCreation flag indicating whether the
     * baseline was the current one at the time of provision creation.
     */
    public AbstractDiscussionsObject(
            Guid guid,
            String createdBy,
            String createdByFullName,
            Date createdOn,
            String lastModifiedBy,
            Date lastModifiedOn,
            BaselineIndexType createdAtVersion,
            boolean wasVersionCurrentAtCreation)
    {
        this.createdByUserName = createdBy;
        this.createdByFullName = createdByFullName;
        // Cloning keeps later changes to the caller's Date out of this object; a null createdOn
        // throws NullPointerException here.
        this.createdOn = (Date)createdOn.clone();
        this.lastModifiedByUserName = lastModifiedBy;
        // Copied for the same reason as createdOn; a null lastModifiedOn also throws
        // NullPointerException.
        this.lastModifiedOn = (Date)lastModifiedOn.clone();
        this.createdAtVersion = createdAtVersion;
        this.wasVersionCurrentAtCreation = wasVersionCurrentAtCreation;
        this.guid = guid;
    }

    public String getCreatedByUserName()
    {
        return createdByUserName;
    }

    public String getCreatedByFullName()
    {
        return createdByFullName;
    }

    /**
     * Returns a fresh copy on each call, so callers cannot change the stored creation date.
     */
    public Date getCreatedOn()
    {
        return (Date)createdOn.clone();
    }

    public String getLastModifiedByUserName()
    {
        return lastModifiedByUserName;
    }

    /**
     * Returns a fresh copy on each call, so callers cannot change the stored modification date.
     */
    public Date getLastModifiedOn()
    {
        return (Date)lastModifiedOn.clone();
    }

    public BaselineIndexType getCreatedAtVersion()
    {
        return createdAtVersion;
    }

    public boolean wasVersionCurrentAtCreation()
    {
        return wasVersionCurrentAtCreation;
    }

    public Guid getGuid()
    {
        return guid;
    }    
}
