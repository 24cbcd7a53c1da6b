package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Hands out the type objects of one kind (kinds, attribute definitions or attribute types) and
 * keeps them in step with the server. aquire returns the cached instance, or an unresolved one
 * that the next sychronize fetches; the server answers through the type builders, which fill the
 * object and mark it UPDATED_FROM_SERVER.
 */
public abstract class TypeObjectManager<T extends TypeObject>
{
    protected final TypeSystemManager typeSystemManager;
    protected final ServerInterface serverInterface;
    protected final TypeSystemCache.TypeObjectCache<T> cache;

    protected TypeObjectManager(TypeSystemManager typeSystemManager, ServerInterface serverInterface,
                                TypeSystemCache.TypeObjectCache<T> cache)
    {
        this.typeSystemManager = typeSystemManager;
        this.serverInterface = serverInterface;
        this.cache = cache;
    }

    public boolean isReadOnly()
    {
        return typeSystemManager.isReadOnly();
    }

    /**
     * @return the object with this guid; a new unresolved one is cached when there is none. A later
     *         server version of a cached object is passed to it as its server guid.
     */
    public T aquire(Guid guid)
    {
        // Holding the cache lock across get and put makes lookup and insert atomic, so two threads
        // asking for the same guid get the same instance.
        synchronized (cache)
        {
            T typeObject = cache.get(guid);
            if (typeObject == null)
            {
                typeObject = newObject(guid);
                cache.put(typeObject);
            }
            else if (!TempGuid.isTemp(guid))
            {
                // A temporary guid is local only, so only a server guid is passed on to a cached
                // object.
                typeObject.notifyServerGuid(guid);
            }
            return typeObject;
        }
    }

    /**
     * Creates and caches a new object that exists only locally until written.
     */
    public T createLocalObject(Guid guid)
    {
        // Not checked against the cache: an object already cached under this guid is replaced. The
        // new one is never pending while isNew.
        T typeObject = newObject(guid);
        cache.put(typeObject);
        return typeObject;
    }

    /**
     * Fetches every pending object from the server, once. An object that was never resolved and
     * that the server did not send is marked NOT_FOUND_ON_SERVER; an invalidated one keeps its old
     * data. Either way it is not requested again until it is invalidated, so
     * TypeSystemManager.synchronize ends.
     */
    public void sychronize()
    {
        List<T> pending = cache.takePending();
        if (pending.isEmpty())
        {
            return;
        }
        Collection<Guid> guids = new ArrayList<Guid>(pending.size());
        for (T typeObject : pending)
        {
            guids.add(typeObject.getGuid());
        }
        // Every pending object was marked requested before loading, so it is not asked for again
        // even if load throws or the server skips it.
        load(guids);
        for (T typeObject : pending)
        {
            if (typeObject.isState(RemoteObject.State.UNRESOLVED))
            {
                LogSystem.warn(getClass(), "type object not sent by the server: {0}", new Object[]{typeObject.getGuid()});
                typeObject.notifyEvent(RemoteObject.Event.NOT_FOUND_ON_SERVER);
            }
        }
    }

    /**
     * Writes a locally modified object: created when new, deleted when a hard delete is pending,
     * otherwise modified.
     */
    public void writeChanges(T typeObject)
    {
        // isNew is checked first, so a new object is created even when a hard delete is pending.
        if (typeObject.isNew())
        {
            createOnServer(typeObject);
        }
        else if (typeObject.isPendingHardDelete())
        {
            hardDeleteOnServer(typeObject);
            typeObject.notifyEvent(RemoteObject.Event.HARD_DELETE_WRITTEN);
            // Returns before the MODIFIED check, so a hard delete never also sends
            // ALL_MODIFICATIONS_WRITTEN.
            return;
        }
        else
        {
            modifyOnServer(typeObject);
        }
        // Also reached after a create; the event is sent only if the object is still MODIFIED.
        if (typeObject.isState(RemoteObject.State.MODIFIED))
        {
            typeObject.notifyEvent(RemoteObject.Event.ALL_MODIFICATIONS_WRITTEN);
        }
    }

    protected abstract T newObject(Guid guid);

    protected abstract void load(Collection<Guid> guids);

    protected abstract void createOnServer(T typeObject);

    protected abstract void modifyOnServer(T typeObject);

    protected abstract void hardDeleteOnServer(T typeObject);
}
