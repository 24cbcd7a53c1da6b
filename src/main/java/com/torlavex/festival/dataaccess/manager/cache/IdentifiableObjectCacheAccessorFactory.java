package com.torlavex.festival.dataaccess.manager.cache;

import com.torlavex.festival.generalservices.identity.Urn;

/**
 * Hands out the cache accessor of a repository.
 */
public interface IdentifiableObjectCacheAccessorFactory
{
    /**
     * Any exception thrown here is wrapped by the manager in InternalException
     * UNEXPECTED_EXCEPTION.
     */
    IdentifiableObjectCacheAccessor getCacheAccessorForRepository(Urn repositoryUri) throws Exception;
}
