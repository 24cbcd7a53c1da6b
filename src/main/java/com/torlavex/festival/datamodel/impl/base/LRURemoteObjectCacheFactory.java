package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;

/**
 * The default memoryCacheFactoryClass: an LRU cache of LRUCacheSize objects, or no caching at all
 * when that size is 0.
 */
public class LRURemoteObjectCacheFactory extends RemoteObjectCacheFactory
{
    @Override
    public RemoteObjectCache makeCache()
    {
        // Read on every call, so each new cache takes the size configured at that time.
        int size = ConfigurationImpl.getInstance().getIntegerProperty(ConfigurationDefinition.IntegerProperty.LRU_CACHE_SIZE);
        return makeCache(size);
    }

    RemoteObjectCache makeCache(int size)
    {
        // Any size of 0 or below gives a ZeroCache. Kept separate from the configuration read, so
        // the size can be passed in directly.
        return size <= 0 ? new ZeroCache() : new LRURemoteObjectCache(size);
    }
}
