package com.torlavex.festival.datamodel.api;

/**
 * What the current user may do with an object or attribute.
 */
public interface UserPermissions
{
    boolean isReadable();

    boolean isModifiable();

    boolean isDeletable();

    /**
     * Whether the current user may create child objects under this object.
     */
    boolean canCreateChild();

    /**
     * Returns permissions that allow only what both this and the given permissions allow.
     */
    UserPermissions combineToLessPermissivePermissions(UserPermissions userPermissions);
}
