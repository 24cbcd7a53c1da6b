package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * A session's cache of hierarchy objects loaded from the server, keyed by guid.
 */
public interface RemoteObjectCache
{
    /**
     * @return the cached object, or null if it is not in the cache.
     */
    HierarchyObject get(Guid guid);

    /**
     * Adds the object under its guid; get and remove look it up by that same guid.
     */
    void put(HierarchyObject object);

    /**
     * @return the object that was removed, or null if there was none.
     */
    HierarchyObject remove(Guid guid);

    /**
     * @return the cached objects contained in the given document.
     */
    List<HierarchyObject> getByDocument(Guid document);

    /**
     * Marks every cached object as stale as of the given data change sequence number.
     */
    void invalidateAll(long sequence);
}
