package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A KeyValueStore interface impl that will maintain an in-memory store of
 * key value information where each key can have 1 or more values.
 */
public class KeyValueStringStore implements KeyValueStore<String, String> {

	/**
	 * The storage space for the values.
	 */
	private final Map<String, Collection<String>> store;

	/**
	 * Caches the list of keys without case information where the lower case
	 * key is the key of the Map.Entry and the case sensitive key is the value
	 * of the Map.Entry.
	 * 
	 * <P>This is used for case insensitive key lookups, because this impl uses
	 * case sensitive keys to pair the values in the store.
	 */
	private HashMap<String, String> ignoreCaseKeyCache;

	/**
	 * Constructor that sets an empty store for this instance.
	 */
	public KeyValueStringStore() {
		
		this.ignoreCaseKeyCache = new HashMap<String,String>();
		this.store = new HashMap<String, Collection<String>>();
	}

	/**
	 * Constructor that sets the store using the supplied value.
	 * 
	 * @param store The base store that this impl to use.
	 */
	public KeyValueStringStore(Map<String, Collection<String>> store) {

		// The cache must be created before the null check, because the final store field is only
		// assigned after the keys have been indexed.
		this.ignoreCaseKeyCache = new HashMap<String,String>();
		// check if the store is null
		if (store == null) {
			LogSystem.error(KeyValueStore.class, 
				"Unable to set the key value store because the supplied store is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to set the key value store because the supplied store is null.");
		}
		// initialize the ingore case cache with the initial store
		for (String key : store.keySet()) {
			// Keys that already exist in the supplied map are indexed here so that equivalent-key
			// lookups can find them. The map is kept as given, not copied.
			this.ignoreCaseKeyCache.put(key.toLowerCase(), key);
		}
		this.store = store;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getKeys()
	 */
	public Set<String> getKeys() {

		// check if the store is null
		if (this.store == null) {
			LogSystem
					.error(KeyValueStore.class,
							"Unable to get the key set because the store is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to get the key set because the store is null.");
		}

		// return the key set
		return this.store.keySet();
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#addValue(java.lang.String, java.lang.String)
	 */
	public void addValue(String key, String newValue) {

		if (key == null) {

			LogSystem.error(KeyValueStore.class,
					"Unable to add the value because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add value because the key is null.");
		}
		
		// add the key to the ignore case cache
		this.ignoreCaseKeyCache.put(key.toLowerCase(), key);

		// get the values from the store
		Collection<String> values = this.store.get(key);
		// The first value for a key creates an ArrayList, so values keep their insertion order and
		// duplicates are kept.
		if (values == null) {

			// create the values store
			values = new ArrayList<String>();
		}

		// add the new value to the collection
		values.add(newValue);

		// update the store with the modified values
		this.store.put(key, values);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#addValue(java.lang.String, java.lang.String[])
	 */
	public void addValue(String key, String[] newValues) {

		if (key == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to add the String[] values because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add values because the key is null.");
		}
		
		// add the key to the ignore case cache
		this.ignoreCaseKeyCache.put(key.toLowerCase(), key);

		// get the values from the store
		Collection<String> values = this.store.get(key);
		if (values == null) {

			// create the values store
			values = new ArrayList<String>();
		}

		// add the new values to the collection
		if (newValues != null) {
			// Null elements in the array are stored as null values.
			for (String value : newValues) {

				values.add(value);
			}
		}

		// update the store with the modified values
		this.store.put(key, values);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#addValue(java.lang.String, java.util.Enumeration)
	 */
	public void addValue(String key, Enumeration<String> newValues) {

		if (key == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to add the Enumeration<String> value because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add value because the key is null.");
		}
		
		// add the key to the ignore case cache
		this.ignoreCaseKeyCache.put(key.toLowerCase(), key);

		// get the values from the store
		Collection<String> values = this.store.get(key);
		if (values == null) {

			// create the values store
			values = new ArrayList<String>();
		}

		// add the new values to the collection from the enumeration
		if (newValues != null) {

			String value = null;
			while (newValues.hasMoreElements()) {

				value = newValues.nextElement();
				values.add(value);
			}
		}

		// update the store with the modified values
		this.store.put(key, values);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#addValue(java.lang.String, java.util.Collection)
	 */
	public void addValue(String key, Collection<String> newValues) {

		if (key == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to add the List<String> values because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add value because the key is null.");
		}
		
		// add the key to the ignore case cache
		this.ignoreCaseKeyCache.put(key.toLowerCase(), key);

		// get the values from the store
		Collection<String> values = this.store.get(key);
		if (values == null) {

			// create the values store
			values = new ArrayList<String>();
		}

		// add the new values to the collection
		if (newValues != null && newValues.size() > 0) {

			// add all is done because the parameter collection is
			// confirmed to not be empty
			values.addAll(newValues);
		}

		// update the store with the modified values
		this.store.put(key, values);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getValue(java.lang.String)
	 */
	public String getValue(String key) {

		// default getValue implementation is to retreive the first value
		return getValue(key, 0);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getValue(java.lang.String, int)
	 */
	public String getValue(String key, int index) {

		// A null key is rejected because HashMap would otherwise accept it silently.
		if (key == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to retreive the stored value because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to retreive the stored value because the key is null.");
		}

		// get the values from the store
		Collection<String> values = this.store.get(key);
		if (values == null) {

			if (LogSystem.isDebugEnabled(KeyValueStore.class)) {
				LogSystem
						.debug(KeyValueStore.class,
								"Unable to get the value for ["
										+ key
										+ "] because the key does not exist.");
			}
			// A missing key returns null instead of throwing, whatever index was asked for.
			return null;
		}

		// a key without values has no value to return
		if (values.isEmpty()) {
			return null;
		}

		// retreive the value
		List<String> valuesWithIndex = new ArrayList<String>(values);
		String value = valuesWithIndex.get(index);

		return value;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getValueForEquivalentKey(java.lang.String)
	 */
	public String getValueForEquivalentKey(String equivalentKey) {

		// default getValue implementation is to retreive the first value
		return getValueForEquivalentKey(equivalentKey, 0);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getValueForEquivalentKey(java.lang.String, int)
	 */
	public String getValueForEquivalentKey(String equivalentKey, int index) {

		if (equivalentKey == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to retreive the stored value because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to retreive the stored value because the key is null.");
		}

		// get the values from the store
		String key = this.ignoreCaseKeyCache.get(equivalentKey.toLowerCase());
		// An unknown equivalent key gives a null key here, which is then looked up in the store as
		// null.
		Collection<String> values = this.store.get(key);
		if (values == null) {

			if (LogSystem.isDebugEnabled(KeyValueStore.class)) {

				LogSystem
						.debug(KeyValueStore.class,
								"Unable to get the value for ["
										+ key
										+ "] because the key does not exist.");
			}
			return null;
		}

		// a key without values has no value to return
		if (values.isEmpty()) {
			return null;
		}

		// retreive the value
		List<String> valuesWithIndex = new ArrayList<String>(values);
		String value = valuesWithIndex.get(index);

		return value;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getValues(java.lang.String)
	 */
	public Collection<String> getValues(String key) {

		if (key == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to retreive the stored values because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to retreive the stored values because the key is null.");
		}

		// The result stays null when the key is missing, so callers must tell "absent" apart from
		// "empty".
		Collection<String> unmodifiedValues = null;

		// get the values from the store
		Collection<String> values = this.store.get(key);
		if (values == null && LogSystem.isDebugEnabled(KeyValueStore.class)) {

			LogSystem
					.debug(KeyValueStore.class,
							"Unable to get the values for ["
									+ key
									+ "] because the key does not exist.");
		}

		// return a unmodifiable set of values
		if (values != null) {

			// Callers get a read-only view, so they cannot change the stored list. Later additions
			// to this key still show through the view.
			unmodifiedValues = Collections.unmodifiableCollection(values);
		}

		return unmodifiedValues;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#getValuesForEquivalentKey(java.lang.String)
	 */
	public Collection<String> getValuesForEquivalentKey(String equivalentKey) {

		if (equivalentKey == null) {

			LogSystem
					.error(KeyValueStore.class,
							"Unable to retreive the stored values because the key is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to retreive the stored values because the key is null.");
		}

		Collection<String> unmodifiedValues = null;

		// get the values from the store
		String key = this.ignoreCaseKeyCache.get(equivalentKey.toLowerCase());
		Collection<String> values = this.store.get(key);
		if (values == null && LogSystem.isDebugEnabled(KeyValueStore.class)) {

			LogSystem
					.debug(KeyValueStore.class,
							"Unable to get the values for ["
									+ key
									+ "] because the key does not exist.");
		}

		// return a unmodifiable set of values
		if (values != null) {

			// Callers get a read-only view of the stored collection, so they cannot change it.
			unmodifiedValues = Collections.unmodifiableCollection(values);
		}

		return unmodifiedValues;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#parseKeyValue(java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public void parseKeyValue(Object fragment, Object nextToken,
			Object keyValueToken) {

		// delegate
		parseKeyValue(fragment, nextToken, keyValueToken, null);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.util.KeyValueStore#parseKeyValue(java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
	 */
	public void parseKeyValue(Object fragmentObj, Object nextTokenObj,
			Object keyValueTokenObj, Object valueTokenObj) {

		// allow null values by sub-in empty string
		String fragment 		= (fragmentObj == null) ? "" : fragmentObj.toString();
		// Null separators become "", which passes the empty-string check in parseValues and
		// reaches split for the key separators.
		String nextToken 		= (nextTokenObj == null) ? "" : nextTokenObj.toString();
		String keyValueToken 	= (keyValueTokenObj == null) ? "" : keyValueTokenObj.toString();
		String valueToken 		= (valueTokenObj == null) ? "" : valueTokenObj.toString();
		
		if (LogSystem.isDebugEnabled(KeyValueStore.class)) {
			
			LogSystem.debug(KeyValueStore.class, "Parsing key value fragment [" 
					+ fragment + "] using next token " + "[" + nextToken 
					+ "], key  value token [" + keyValueToken + "], valueToken [" 
					+ valueToken + "]");
		}

		// a null fragment was replaced by "" above, so check for an empty fragment
		if (fragment.length() == 0) {
			return;
		}

		// split on the tokens and store the keys and values
		String[] parts = fragment.toString().split(nextToken);
		String[] keyValuePair = null;
		Collection<String> valueParts = null;
		for (String part : parts) {

			// A part without the key/value separator yields a one-element array, so the whole part
			// becomes the key and no values are parsed for it.
			keyValuePair = part.split(keyValueToken);

			// parse the individual values
			valueParts = null;
			if (keyValuePair.length > 1) {
				valueParts = parseValues(keyValuePair[1], valueToken);
			}

			// add the key values
			addValue(keyValuePair[0], valueParts);
		}
	}

	/**
	 * Parses the values based on the value token.
	 * 
	 * <P>The order of the values is maintained in the returned collection
	 * where the order of the values matches the order from the source
	 * fragment.
	 * 
	 * @param fragment The fragment to parse.
	 * @param valueToken The token to parse the fragment on to find the values.
	 * @return Returns a non-null collection, if no values could be found
	 * and a null or empty fragment was supplied, then an empty Collection is 
	 * returned.
	 */
	private Collection<String> parseValues(String fragment, String valueToken) {

		if (LogSystem.isDebugEnabled(KeyValueStore.class)) {
			
			LogSystem.debug(KeyValueStore.class, "Parsing value fragment [" 
					+ fragment + "] using valueToken [" 
					+ valueToken + "]");
		}

		// setup the collection for the values
		Collection<String> values = new ArrayList<String>();

		// check if the fragment is null
		if (fragment == null) {
			return values;
		}

		// check if the value token was null
		if (valueToken == null || valueToken.length() == 0) {
			values.add(fragment);
			return values;
		}

		// split on the value token
		String[] parts = fragment.split(valueToken);
		for (String part : parts) {
			values.add(part);
		}

		// return the values
		return values;
	}

	@Override
	/**
	 * Formats the store into a string.
	 * @return The store.
	 */
	public String toString() {
		
		return "KeyValueStringStore: " + this.store.toString();
	}
	
	/**
	 * Hashcode implementation.
	 * @return The hash code.
	 */
	public int hashCode() {
		
		// The hash comes from the map alone, so it agrees with equals, which compares only the
		// stored maps.
		return this.store.hashCode();
	}
	
	@Override
	/**
	 * Compares the stores between this instance and the supplied
	 * object.
	 * 
	 * <P>The supplied object must be a KeyValueStringStore instance
	 * or the equals will fail.  Both this instance and the supplied
	 * instance must have non-null key sets.
	 * 
	 * <P>The underlying stores are compared.
	 * 
	 * @param obj The object to compare to.
	 * @return True if both are equal.
	 */
	public boolean equals(Object obj) {
		
		// if both the stores and the supplied object are null, then
		// return true
		if (obj == null && this.store == null) {
			// Only a null argument combined with a null store counts as equal here. Otherwise a
			// null argument fails the instanceof check below.
			return true;
		}
		
		// check if the object is not an instance of a KeyValueStringStore
		if (!(obj instanceof KeyValueStringStore)) {
			return false;
		}
		
		// cast the object to compare
		KeyValueStringStore storeToCompare = (KeyValueStringStore)obj;
		
		// quick compare check is to compare the size of the key sets
		Set<String> keys = this.store.keySet();
		// Equal key counts, together with every key of this store being present in the other, mean
		// the key sets are the same.
		if (keys.size() != storeToCompare.getKeys().size()) {
			return false;
		}
		
		// compare the values by iterating the keys from this store and using 
		// the current key to retrieve the values from this store and the store 
		// that is being compared against.
		Collection<String> srcValues = null;
		Collection<String> compareValues = null;
		for (String key : keys) {
			srcValues = this.store.get(key);
			// The other store is read through getValues, so its values are compared by iteration
			// in the order each collection gives.
			compareValues = storeToCompare.getValues(key);
			
			// the key does not exist in the store that is compared against
			if (compareValues == null) {
				return false;
			}
			
			// iterate the values using iterations and compare each value
			Iterator<?> it1 = srcValues.iterator();
			Iterator<?> it2 = compareValues.iterator();
			while (it1.hasNext()) {
				
				if (!it2.hasNext())
					return false;
				Object e1 = it1.next();
				Object e2 = it2.next();
				// Values are compared element by element in order, with null equal only to null.
				if (e1==null ? e2!=null : !e1.equals(e2))
					return false;
			}
			if (it2.hasNext())
				return false;
		}
		
		return true;
	}
}
