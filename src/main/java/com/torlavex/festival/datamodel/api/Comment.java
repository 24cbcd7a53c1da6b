package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;

/**
 * One comment of a discussion.
 */
public interface Comment
{
    /**
     * The guid listed in Discussion.getComments for this comment.
     */
    Guid getGuid();

    DrmlValue getCommentBody();

    String getCreatedByUserName();

    String getCreatedByFullName();

    Date getCreatedOn();

    String getLastModifiedBy();

    Date getLastModifiedOn();

    /**
     * The version of the module the commented object was in when the comment was made.
     */
    BaselineIndexType getContainingModuleVersion();

    /**
     * Whether the version from getContainingModuleVersion was the current one when the comment was
     * made.
     */
    boolean wasContainingModuleVersionCurrentAtCreation();
}
