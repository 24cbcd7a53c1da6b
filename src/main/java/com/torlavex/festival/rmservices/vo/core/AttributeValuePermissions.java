package com.torlavex.festival.rmservices.vo.core;

/**
 * Rights of the current user on one attribute value. Check isModifiable before offering an update,
 * and send its etag with that update.
 */
public interface AttributeValuePermissions {

    public boolean isReadable();
    public boolean isModifiable();

    /**
     * Etag field
     *
     * @return The etag to be used for updates of this AttributeValue via a PUT request
     */
    public String getEtag();
}
