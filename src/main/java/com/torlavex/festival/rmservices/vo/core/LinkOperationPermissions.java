package com.torlavex.festival.rmservices.vo.core;

/**
 * The operations the user may perform on a link.
 */
public interface LinkOperationPermissions
{
    /**
     * @return true if the user may delete the link
     */
    public boolean canUnlink();

    /**
     * @return the permissions as sent to the client: "U" when unlinking is allowed, "-" otherwise
     */
    public String getCompactRepresentation();
}
