package com.torlavex.festival.dataaccess.manager.cache.impl;

import com.torlavex.festival.dataaccess.manager.cache.IdentifiableObjectCacheAccessor;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

/**
 * A IdentifiableObjectCacheAccessor implementation that doesn't do any caching whatsoever:
 * putting and removing objects to/from the cache is a no-op (with get and clone by key always
 * returning null, and clone of a prototype returning the prototype itself).
 */
public class NoCacheIdentifiableObjectCacheAccessor implements IdentifiableObjectCacheAccessor {

	/**
	 * Always a cache miss, so callers must fall back to loading the object from its source.
	 */
	public Identifiable get(Guid guid) {
		return null;
	}

	/**
	 * Discards the object; a later get for its guid still returns null.
	 */
	public void put(Identifiable object) {}

    @Override
    public Identifiable clone(Guid guid) {
        return null;
    }

    @Override
    public Identifiable clone(Identifiable identifiable) {
        return identifiable;
    }

    @Override
	public boolean remove(Guid guid) {
		// Reports success even though nothing was stored under the guid.
		return true;
	}
	
}
