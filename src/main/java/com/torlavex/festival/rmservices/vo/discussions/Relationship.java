package com.torlavex.festival.rmservices.vo.discussions;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A directed relationship between two discussions objects (or an object and a discussion).
 */
public interface Relationship
{
    /**
     * The relationship runs from source to destination; each end's type says what kind of object
     * it is.
     */
    public Guid getDestinationGuid();

    public Guid getSourceGuid();

    public DiscussionsObject.DiscussionsObjectType getDestinationType();

    public DiscussionsObject.DiscussionsObjectType getSourceType();
}
