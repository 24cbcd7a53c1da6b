/*
 * A generic HashMap with a fixed Guid of its own, so any map can be cached as one Identifiable
 * object.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;
import java.util.HashMap;

public class CacheableHashMap<K, V> extends HashMap<K, V> implements Identifiable, Serializable {

	private static final long serialVersionUID = 1L;

	private final Guid guid;
	
	/**
	 * Shallow copy that keeps the source's Guid; entries are shared, but the two maps change
	 * independently afterwards.
	 */
	public CacheableHashMap(CacheableHashMap<K, V> cacheableHashMap) {
		guid = cacheableHashMap.getGuid();
		putAll(cacheableHashMap);
	}

	public CacheableHashMap(Guid guid) {
		this.guid = guid;
	}

	public Guid getGuid() {
		return guid;
	}

}
