package com.torlavex.festival.rmservices.vo.core;

/**
 * The operations the user may perform on an object (or a document).
 */
public interface ObjectOperationPermissions
{
    public boolean canCreateChildren();

    public boolean canCreateSiblings();

    public boolean canDelete();

    public boolean canUndelete();

    /**
     * Read is a flag like the others, so combining two sets of permissions can turn read off too.
     */
    public boolean isReadable();

    public boolean canStartLink();

    public boolean canEndLink();

    public boolean canStartMove();

    /**
     * Each operation here is kept by combineToLessPermissivePermissions only where both sets allow
     * it.
     */
    public boolean canStartCopy();

    /**
     * @param otherOperationPermissions the permissions to combine with
     * @return permissions that allow an operation only where both these and the other allow it
     */
    public ObjectOperationPermissions combineToLessPermissivePermissions(ObjectOperationPermissions otherOperationPermissions);

    /**
     * @return the permissions as sent to the client, one character per operation
     */
    public String getCompactRepresentation();
}
