/*
 * Supplies cache accessors that hold nothing. Each call builds a new
 * NoCacheIdentifiableObjectCacheAccessor, whose get and clone-by-Guid return null, whose put does
 * nothing and whose remove reports true.
 */
package com.torlavex.festival.dataaccess.manager.cache.impl;

import com.torlavex.festival.dataaccess.manager.cache.IdentifiableObjectCacheAccessor;
import com.torlavex.festival.dataaccess.manager.cache.IdentifiableObjectCacheAccessorFactory;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * A IdentifiableObjectCacheAccessorFactory implementation that hands out accessors
 * which don't do any caching.
 */
public class NoCacheIdentifiableObjectCacheAccessorFactory implements IdentifiableObjectCacheAccessorFactory {

	/**
	 * The repository URN is ignored, so every repository gets its own equivalent stateless
	 * accessor; this body never throws despite the declared Exception.
	 */
	public IdentifiableObjectCacheAccessor getCacheAccessorForRepository(Urn repositoryUri) throws Exception {
		return new NoCacheIdentifiableObjectCacheAccessor();
	}
	
}
