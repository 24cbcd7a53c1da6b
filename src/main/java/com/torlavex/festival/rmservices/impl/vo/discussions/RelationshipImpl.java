package com.torlavex.festival.rmservices.impl.vo.discussions;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.discussions.DiscussionsObject;
import com.torlavex.festival.rmservices.vo.discussions.Relationship;

/**
 * Implementation of a <code>Relationship</code> interface.
 *
 */
public class RelationshipImpl implements Relationship
{
    /**
     * Guids and types are kept in separate fields; nothing here checks that a guid matches its
     * type.
     */
    private final Guid destinationGuid;
    private final Guid sourceGuid;
    private final DiscussionsObject.DiscussionsObjectType destinationType;
    private final DiscussionsObject.DiscussionsObjectType sourceType;

    /**
     * Constructor.
     * @param destination the destination guid.
     * @param source the source guid.
     * @param destinationType the type of the destination guid object.
     * @param sourceType the type of the source guid object.
     */
    public RelationshipImpl(
            Guid destination,
            Guid source,
            DiscussionsObject.DiscussionsObjectType destinationType,
            DiscussionsObject.DiscussionsObjectType sourceType)
    {
        // Argument order is destination first, then source, both for the guids and for the types.
        this.destinationGuid = destination;
        this.sourceGuid = source;
        this.destinationType = destinationType;
        this.sourceType = sourceType;
    }

    public Guid getDestinationGuid()
    {
        return destinationGuid;
    }

    public Guid getSourceGuid()
    {
        return sourceGuid;
    }

    public DiscussionsObject.DiscussionsObjectType getDestinationType()
    {
        return destinationType;
    }

    public DiscussionsObject.DiscussionsObjectType getSourceType()
    {
        return sourceType;
    }

}
