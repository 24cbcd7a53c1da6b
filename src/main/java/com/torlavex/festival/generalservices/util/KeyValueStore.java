package com.torlavex.festival.generalservices.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

/**
 * The interface that provides getters and setters for specific keyed values.
 * There are implementations that can be used for both URL string values, and
 * RDF Property values. For example, in URL:foo=bar, the KeyValueStringStore
 * could be used to return 'bar'.
 * The key value store for now will allow for multiple values for a key, but
 * when requesting the value the first element to be legally equal will be
 * returned.
 *
 */
public interface KeyValueStore<K,V>
{
	/**
	 * return all keys contained in the key value store.
	 * @return the set of keys currently contained.
	 */
	public Set<K> getKeys();
	
	/**
	 * add a value to the key value store
	 * @param key the key
	 * @param value the value
	 */
	public void addValue(K key, V value);
	
	/**
	 * add a collection of values to the key value store
	 * @param key the key
	 * @param values the array of values
	 */
	public void addValue(K key, V[] values);
	
	/**
	 * add a collection of values to the key value store
	 * @param key the key
	 * @param values the enumeration of values
	 */
	public void addValue(K key, Enumeration<V> values);
	
	/**
	 * add a collection of values to the key value store
	 * @param key the key
	 * @param values the collection of values
	 */
	public void addValue(K key, Collection<V> values);
	
	/**
	 * return the value corresponding for the key
	 * @param key the key
	 * @return return the value for the key
	 */
	public V getValue(K key);
	
	/**
	 * return the value corresponding for the key
	 * @param key the key
	 * @param index the index
	 * @return return the value for the key
	 */
	public V getValue(K key, int index);
	
	/**
	 * return the value corresponding for the key that has the same identity value
	 * @param key the key
	 * @return return the equal value for the key
	 */
	public V getValueForEquivalentKey(K key);
	
	/**
	 * return the value corresponding for the key that has the same identity value
	 * @param key the key
	 * @param index the index
	 * @return return the equal value for the key
	 */
	public V getValueForEquivalentKey(K key, int index);
	
	/**
	 * return the values corresponding for the key
	 * @param key the key
	 * @return return the values for the key
	 */
	public Collection<V> getValues(K key);
	
	/**
	 * return the value corresponding for the key that has the same identity
	 * @param key the key
	 * @return return the equal values for the key
	 */
	public Collection<V> getValuesForEquivalentKey(K key);
	
	/**
	 * parse a key from the supplied 'fragment' using the supplied 'nextToken' as a split 
	 * point for the fragment valuesTokenFragment. The supplied keyValueToken is then used to 
	 * split the fragment into the key and value. The implementation of this method is 
	 * responsible for discovering and throwing necessary runtime exceptions such as a 
	 * NullPointerException or an ArrayIndexOutOfBounds exception.
	 * @param fragment the fragment of the key to discover. The fragment is split on the nextToken
	 * using the fragment.
	 * @param nextToken this value is used to split the fragment into another fragment
	 * @param keyValueToken the value used to split the discovered fragment into a key and value
	 * parts.
	 */
	public void parseKeyValue(Object fragment, Object nextToken, Object keyValueToken);
	
	/**
	 * similar to {@link KeyValueStore#parseKeyValue(Object,Object,Object)}, this method parses
	 * the key using tokens. A fragment is split using the <code>nextToken</code>, the value is 
	 * then split using the <code>keyValueTokenFragment</code>, the value of this split is used 
	 * and split on the <code>valuesTokenFragment</code>
	 * @param fragment the fragment that is split on 'nextToken'
	 * @param nextToken the value to split 'fragment' by
	 * @param keyValueToken the value to split 'fragment' by to get the key and value
	 * @param valuesTokenFragment the value to split on to get the array of values. If this 
	 * value is blank or null, and there is only one value found, the parsed value will be 
	 * set as-is as the only element in the values array.
	 */
	public void parseKeyValue(Object fragment, Object nextToken, Object keyValueToken, Object valuesTokenFragment);
}
