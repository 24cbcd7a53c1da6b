package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>ZeroCache</code> class is an implementation of <code>RemoteObjectCache</code> which does not do any caching.
 */
final class ZeroCache implements RemoteObjectCache {

    @Override
    public HierarchyObject get(final Guid guid) {
        // Always a miss, so callers must always fetch from the server.
        return null; // zapp. cache was missed.
    }


    @Override
    public void put(final HierarchyObject object) {
        // ignore - we are a zero cache
    }


    @Override
    public HierarchyObject remove(final Guid guid) {
        return null; // zapp. cache was missed.
    }


    @Override
    public List<HierarchyObject> getByDocument(final Guid document) {
        // A new list on each call, so callers may modify it freely.
        return new ArrayList<HierarchyObject>();  // is never populated
    }


    @Override
    public void invalidateAll(final long sequence) {
        // no-op - zero cache.
    }
}
