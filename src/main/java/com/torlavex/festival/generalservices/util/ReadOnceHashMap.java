package com.torlavex.festival.generalservices.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * HashMap impl where the value is removed from the map the first time it 
 * is accessed.
 *
 * @param <K> The key of the hash map.
 * @param <V> The value stored in the hash map.
 */
public class ReadOnceHashMap<K,V> extends HashMap<K, V> {

	private static final long serialVersionUID = -8257723663351557026L;
	
	/**
	 * The cache
	 */
	private Map<K, V> cache;

	/**
	 * Constructor
	 */
	public ReadOnceHashMap() {
		
		super();
		
		// The synchronized wrapper lets entries be put and read by more than one thread.
		this.cache = Collections.synchronizedMap(new HashMap<K, V>());
	}
	
	@Override
	/**
	 * Retreives the value from the cache.  If the value exists in the cache
	 * then it will be removed after it is retreived.
	 * 
	 * @param key The key to get the value for.
	 * @return The value for the associated key; null if the key does not yet
	 * exist in the cache.
	 */
	public V get(Object key) {

		// Values are only ever held in the cache map, never in the inherited HashMap storage.
		V object = null;
		synchronized (this.cache) {
			
			object = this.cache.get(key);
			// The entry is removed right after it is read, so a second get for the same key returns
			// null.
			this.remove(key);
		}
		
		return object;
	}
	
	@Override
	/**
	 * Puts the value in the cache.  Replaces the value for the key if the key 
	 * already exists.
	 * 
	 * @param key The key to add the value for.
	 * @param value The value for the key.
	 * @return The old value for the key; null if the key did not exist.
	 */
	public V put(K key, V value) {

		Object o = null;
		// The synchronized block around the synchronized map matches the lock used by remove.
		synchronized (this.cache) {
			
			o = this.cache.put(key, value);
		}
		
		return (V)o;
	}
	
	@Override
	/**
	 * Copies all the entries from the supplied map.
	 * 
	 * @param map The map to copy the entries from.
	 */
	public void putAll(Map<? extends K, ? extends V> map) {

		synchronized (this.cache) {
			
			this.cache.putAll(map);
		}
	}
	
	@Override
	/**
	 * Removes the value from the cache.
	 * 
	 * @return The value removed.
	 */
	public V remove(Object key) {
		
		V object = null;
		
		synchronized (this.cache) {
			
			object = this.cache.remove(key);
		}
		
		return object;
	}
}
