package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;
import java.util.Map;

/**
 * Manages the kinds of a type system; also holds the database-wide attribute definition
 * permissions that kinds fall back on.
 */
public class KindManager extends TypeObjectManager<Kind>
{
    /**
     * Volatile so a map set on one thread is seen by readers on any other. It stays null until
     * first set, and the reference is stored as passed, so later changes to that map show through.
     */
    private volatile Map<Guid, UserPermissions> databaseAttrDefUserPermissions;

    public KindManager(TypeSystemManager typeSystemManager, ServerInterface serverInterface, TypeSystemCache.TypeObjectCache<Kind> cache)
    {
        super(typeSystemManager, serverInterface, cache);
    }

    public Map<Guid, UserPermissions> getDatabaseAttrDefUserPermissions()
    {
        return databaseAttrDefUserPermissions;
    }

    public void setDatabaseAttrDefUserPermissions(Map<Guid, UserPermissions> databaseAttrDefUserPermissions)
    {
        this.databaseAttrDefUserPermissions = databaseAttrDefUserPermissions;
    }

    @Override
    protected Kind newObject(Guid guid)
    {
        return KindImp.create(null, guid, this);
    }

    @Override
    protected void load(Collection<Guid> guids)
    {
        // Kinds come back through the type builders; sychronize marks the ones still unresolved as
        // not found.
        serverInterface.getKinds(guids);
    }

    @Override
    protected void createOnServer(Kind kind)
    {
        serverInterface.createKind(kind);
    }

    @Override
    protected void modifyOnServer(Kind kind)
    {
        serverInterface.modifyKind(kind);
    }

    @Override
    protected void hardDeleteOnServer(Kind kind)
    {
        serverInterface.hardDeleteKind(kind);
    }
}
