package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;

/**
 * Manages the attribute types of a type system.
 */
public class AttributeTypeManager extends TypeObjectManager<AttributeType>
{
    public AttributeTypeManager(TypeSystemManager typeSystemManager, ServerInterface serverInterface,
                                TypeSystemCache.TypeObjectCache<AttributeType> cache)
    {
        super(typeSystemManager, serverInterface, cache);
    }

    @Override
    protected AttributeType newObject(Guid guid)
    {
        // Called by the base class for a guid not yet cached (from aquire) or for a local object
        // (from createLocalObject).
        return AttributeTypeImp.create(guid, this);
    }

    @Override
    protected void load(Collection<Guid> guids)
    {
        // The fetched types arrive through the type builders, not a return value; sychronize then
        // marks any guid still unresolved as not found.
        serverInterface.getAttributeTypes(guids);
    }

    @Override
    protected void createOnServer(AttributeType attributeType)
    {
        serverInterface.createAttributeType(attributeType);
    }

    @Override
    protected void modifyOnServer(AttributeType attributeType)
    {
        serverInterface.modifyAttributeType(attributeType);
    }

    @Override
    protected void hardDeleteOnServer(AttributeType attributeType)
    {
        serverInterface.hardDeleteAttributeType(attributeType);
    }
}
