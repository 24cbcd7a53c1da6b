package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Told by the TypeSystemManager when a type is specialized for a container (module).
 */
public interface TypeSystemEventHandler
{
    /**
     * Called with the specialized definition and the container it was specialized for.
     */
    void notifySpecializedAttributeCreate(AttributeDefinition ad, Guid containerGuid);

    void notifySpecializedKindCreate(Kind kind, Guid containerGuid);
}
