package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;

/**
 * State shared by discussions and their comments.
 */
public interface DiscussionsObject
{
    /**
     * The kinds of object a discussions relationship can join.
     */
    public enum DiscussionsObjectType { OBJECT, DISCUSSION, COMMENT }

    /**
     * @return the guid of the discussions object
     */
    public Guid getGuid();

    /**
     * @return the creator's user name
     */
    public String getCreatedByUserName();

    /**
     * @return the creator's full name
     */
    public String getCreatedByFullName();

    /**
     * @return the creation date
     */
    public Date getCreatedOn();

    /**
     * @return the last modifier's user name
     */
    public String getLastModifiedByUserName();

    /**
     * @return the last modification date
     */
    public Date getLastModifiedOn();

    /**
     * @return the version (baseline index) of the document at which the object was created
     */
    public BaselineIndexType getCreatedAtVersion();

    /**
     * @return true if that version was the current one when the object was created
     */
    public boolean wasVersionCurrentAtCreation();
}
