package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;

/**
 * Manages the attribute definitions of a type system.
 */
public class AttributeDefinitionManager extends TypeObjectManager<AttributeDefinition>
{
    /**
     * Linear search over the global attribute types; the first one with that fundamental type
     * wins, so a later type with the same fundamental type is never returned.
     */
    public AttributeDefinitionManager(TypeSystemManager typeSystemManager, ServerInterface serverInterface,
                                      TypeSystemCache.TypeObjectCache<AttributeDefinition> cache)
    {
        super(typeSystemManager, serverInterface, cache);
    }

    /**
     * @return the global attribute type of that fundamental type.
     */
    public AttributeType getAttributeType(AttributeDefinition.Type type)
    {
        for (AttributeType attributeType : typeSystemManager.getGlobalAttributeTypes())
        {
            if (attributeType.getFundamentalType() == type)
            {
                return attributeType;
            }
        }
        // Also reached for a null type, unless some global attribute type has a null fundamental
        // type.
        throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER, type);
    }

    @Override
    protected AttributeDefinition newObject(Guid guid)
    {
        return AttributeDefinitionImp.create(guid, this);
    }

    @Override
    protected void load(Collection<Guid> guids)
    {
        // Nothing is taken from this call here; the answer reaches the cached objects through the
        // type builders.
        serverInterface.getAttributeDefinitions(guids);
    }

    @Override
    protected void createOnServer(AttributeDefinition attributeDefinition)
    {
        serverInterface.createAttributeDefinition(attributeDefinition);
    }

    @Override
    protected void modifyOnServer(AttributeDefinition attributeDefinition)
    {
        serverInterface.modifyAttributeDefinition(attributeDefinition);
    }

    @Override
    protected void hardDeleteOnServer(AttributeDefinition attributeDefinition)
    {
        serverInterface.hardDeleteAttributeDefinition(attributeDefinition);
    }
}
