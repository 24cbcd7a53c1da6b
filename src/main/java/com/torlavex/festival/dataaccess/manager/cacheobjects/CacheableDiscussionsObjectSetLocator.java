/*
 * A HashMap from Guid to Guid that carries its own fixed Guid, so the whole mapping can be cached
 * and found as one Identifiable object.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;
import java.util.HashMap;

public class CacheableDiscussionsObjectSetLocator extends HashMap<Guid, Guid> implements Identifiable, Serializable {

	private static final long serialVersionUID = 1L;

	private final Guid guid;
	
	/**
	 * Shallow copy: the same Guid and the same key and value objects, but later puts or removes on
	 * either map leave the other unchanged.
	 */
	public CacheableDiscussionsObjectSetLocator(CacheableDiscussionsObjectSetLocator discussionsObjectSetLocator) {
		guid = discussionsObjectSetLocator.getGuid();
		putAll(discussionsObjectSetLocator);
	}

	public CacheableDiscussionsObjectSetLocator(Guid guid) {
		this.guid = guid;
	}

	public Guid getGuid() {
		return guid;
	}

}
