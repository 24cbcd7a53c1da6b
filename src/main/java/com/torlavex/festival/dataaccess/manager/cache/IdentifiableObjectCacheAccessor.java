package com.torlavex.festival.dataaccess.manager.cache;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

/**
 * Access to the shared cache of identifiable objects of one repository.
 */
public interface IdentifiableObjectCacheAccessor
{
    /**
     * @return the cached object, or null on a miss.
     */
    Identifiable get(Guid guid);

    /**
     * The manager passes only copies made by clone(Identifiable), so the cached instance is not
     * shared with a transaction.
     */
    void put(Identifiable object);

    /**
     * @return a copy of the cached object that the caller may change, or null on a miss.
     */
    Identifiable clone(Guid guid);

    /**
     * @return a copy of the given object, for putting into the cache without sharing it.
     */
    Identifiable clone(Identifiable identifiable);

    /**
     * @return true when nothing is cached under the guid any more.
     */
    boolean remove(Guid guid);
}
