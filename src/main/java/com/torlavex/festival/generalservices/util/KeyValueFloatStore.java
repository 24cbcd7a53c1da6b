package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.InternalException.Reason;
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
 * the {@link KeyValueStore KeyValueStore&lt;K,V&gt;} interface for the use
 * of {@link Float Float}s for <code>K</code> and {@link String String}s for <code>V</code>.
 * A class that stores a map of <code>K</code>=<code>V</code> objects, by default the
 * implementation will
 * "use" the first value it finds for the key. The user of this class should
 * take this into account.
 * 
 * @param <V> the value type named by callers; the values are Strings
 */
public class KeyValueFloatStore<V extends String> implements KeyValueStore<Float, String>
{

	/**
	 * Each key maps to a list of every value added for it; a key is present once any addValue call
	 * has been made for it, even with no values.
	 */
	private final Map<Float, Collection<String>> store;

	/**
	 * Constructor of the HashMap object this class wraps.
	 */
	public KeyValueFloatStore()
	{
		store = new HashMap<Float, Collection<String>>();
	}

	/**
	 * sets the backing map (i.e. {@link HashMap HashMap} or
	 * {@link ConcurrentHashMap ConcurrentHashMap}) @param store the backing
	 * map for this class
	 */
	public KeyValueFloatStore(Map<Float, Collection<String>> store)
	{
		// Rejecting null here lets every other method use store without checking it.
		if (store == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to set the key value store because the supplied store is null.");
			throw new InternalException(
					Reason.CODE_INVARIANT_VIOLATION,
					"Unable to set the key value store because the supplied store is null.");
		}
		this.store = store;
	}

	/**
	 * return all the keys for this store of key value pairs.
	 */
	public Set<Float> getKeys()
	{
		if (store == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to get the key set because the store is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to get the key set because the store is null.");
		}
		// The returned set is the map's live key view, so it changes as values are added.
		return store.keySet();
	}

	/**
	 * add <code>K</code> and <code>V</code> to the current store. This method
	 * will add a value to the back of collection. Which value will be used is
	 * dependant on usage, by default the first one is used.
	 */
	public void addValue(Float key, String value)
	{
		if (key == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to add the value because the key is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add value because the key is null.");
		}
		// Values for a key stay in insertion order in an ArrayList, which getValue and equals rely
		// on.
		Collection<String> values = store.get(key);

		if (values == null)
			values = new ArrayList<String>();
		values.add(value);
		// put is repeated even when the list already exists, so a backing map that copies or wraps
		// values on get still stores the appended list.
		store.put(key, values);
	}

	/**
	 * add the <code>String[] newValues</code> to the key.
	 */
	public void addValue(Float key, String[] newValues)
	{
		if (key == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to add the String[] values because the key is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add values because the key is null.");
		}
		Collection<String> currentValues = store.get(key);

		if (currentValues == null)
			currentValues = new ArrayList<String>();
		// A null array still registers the key with an empty list.
		if (newValues != null)
		{
			for (String value : newValues)
			{
				currentValues.add(value);
			}
		}
		store.put(key, currentValues);
	}

	/**
	 * add the <code>Enumeration<String> newValues</code> to the key.
	 */
	public void addValue(Float key, Enumeration<String> newValues)
	{
		if (key == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to add the Enumeration<String> value because the key is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add value because the key is null.");
		}
		Collection<String> currentValues = store.get(key);

		if (currentValues == null)
			currentValues = new ArrayList<String>();
		if (newValues != null)
		{
			String value = null;
			while (newValues.hasMoreElements())
			{
				value = newValues.nextElement();
				currentValues.add(value);
			}
		}
		store.put(key, currentValues);
	}

	/**
	 * add the <code> List<String> newValues<code> values to the key
	 */
	public void addValue(Float key, Collection<String> newValues)
	{
		if (key == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to add the List<String> values because the key is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add value because the key is null.");
		}
		Collection<String> currentValues = store.get(key);

		if (currentValues == null)
			currentValues = new ArrayList<String>();
		// A null or empty collection still creates the key with an empty value list, so getValues
		// returns an empty collection instead of null.
		if (newValues != null && newValues.size() > 0)
		{
			currentValues.addAll(newValues);
		}
		store.put(key, currentValues);
	}

	/**
	 * get the value corresponding to the key. If there are multiple values only
	 * one is returned.
	 */
	public String getValue(Float key)
	{
		// Index 0 is the first value added for the key.
		return getValue(key, 0);
	}

	/**
	 * get the value corresponding to the key located at the supplied index.
	 */
	public String getValue(Float key, int index)
	{
		if (key == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to retreive the stored value because the key is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to retreive the stored value because the key is null.");
		}
		Collection<String> values = store.get(key);

		if (values == null)
		{
			if (LogSystem.isDebugEnabled(KeyValueStore.class))
			{
				LogSystem.debug(KeyValueStore.class,
						"Unable to get the value for [" + key
								+ "] because the key does not exist.");
			}
			return null;
		}
		if (values.isEmpty())
			return null;
		List<String> valuesWithIndex = new ArrayList<String>(values);
		String value = valuesWithIndex.get(index);
		return value;
	}

	/**
	 * equivalent of {@link KeyValueStore#getValue(Object)
	 * getValue(Float)}
	 * 
	 * @see KeyValueStore#getValue(Object)
	 * @throws InternalException
	 *             the implementation simply throws an InternalException, the
	 *             method is not supported.
	 */
	@Override
	public String getValueForEquivalentKey(Float key)
	{
		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
				"Method <getValueForEquivalentKey> not implemented");
	}

	/**
	 * equivalent of {@link KeyValueStore#getValue(Object, int)
	 * getValue(Float, int)}
	 * 
	 * @see KeyValueStore#getValue(Object, int)
	 * @throws InternalException
	 *             the implementation simply throws an InternalException, the
	 *             method is not supported.
	 */
	@Override
	public String getValueForEquivalentKey(Float key, int index)
	{
		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
				"Method <getValueForEquivalentKey> not implemented");
	}

	/**
	 * get all of the values corresponding to the key
	 */
	public Collection<String> getValues(Float key)
	{
		if (key == null)
		{
			LogSystem.error(KeyValueStore.class,
					"Unable to retreive the stored values because the key is null.");
			throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
					"Unable to retreive the stored values because the key is null.");
		}
		Collection<String> unmodifiedValues = null;
		Collection<String> values = store.get(key);

		if (values == null && LogSystem.isDebugEnabled(KeyValueStore.class))
		{
			LogSystem.debug(KeyValueStore.class,
					"Unable to get the values for [" + key
							+ "] because the key does not exist.");
		}
		// The view is read-only but still backed by the stored list, so later adds under the key
		// show up in it; null means the key was never added.
		if (values != null)
			unmodifiedValues = Collections.unmodifiableCollection(values);
		return unmodifiedValues;
	}

	/**
	 * equivalent of {@link KeyValueStore#getValues(Object)
	 * getValues(Float)}
	 * 
	 * @see KeyValueStore#getValues(Object)
	 * @throws InternalException
	 *             the implementation simply throws an InternalException, the
	 *             method is not supported.
	 */
	@Override
	public Collection<String> getValuesForEquivalentKey(Float key)
	{
		throw new InternalException(Reason.CODE_INVARIANT_VIOLATION,
				"Method <getValuesForEquivalentKey> not implemented");
	}

	/**
	 * parse a key <code>String</code> and zero or more values from the
	 * supplied <code>fragmentObj</code> using supplied tokens in the following
	 * order:
	 * <ol>
	 * <li>nextToken fragmentObj is tokenized on this string</li>
	 * <li>keyValueToken (use ^^% for split on [)
	 * <li>
	 * <li>null value string; it is assumed this token will result in the
	 * creation of an empty array when supplied</li>
	 * </ol>
	 * Therefore, the value <code>fragmentObj</code> will be split on
	 * <code>nextToken</code> and each resulting string fragment will then be
	 * split again on <code>keyValueToken</code>
	 * 
	 * @param fragmentObj
	 *            the events chunk of the supplied <code>events</code> filter.
	 */
	@Override
	public void parseKeyValue(Object fragment, Object nextToken,
			Object keyValueToken)
	{
		parseKeyValue(fragment, nextToken, keyValueToken, null);
	}

	/**
	 * parse a key <code>String</code> and zero or more values from the
	 * supplied <code>fragmentObj</code> using supplied tokens in the following
	 * order:
	 * <ol>
	 * <li>nextToken fragmentObj is tokenized on this string</li>
	 * <li>keyValueToken (use ^^% for split on [)
	 * <li>
	 * <li>valueToken (use ,, for split on ,)
	 * <li>
	 * </ol>
	 * Therefore, the value <code>fragmentObj</code> will be split on
	 * <code>nextToken</code> and each resulting string fragment will then be
	 * split again on <code>keyValueToken</code>, the "value" part of this
	 * split operation on <code>keyValueToken</code> is then split on
	 * <code>valueToken</code> creating the String[] values for the key.
	 * 
	 * @param fragmentObj
	 *            the events chunk of the supplied <code>events</code> filter
	 */
	@Override
	public void parseKeyValue(Object fragmentObj, Object nextTokenObj,
			Object keyValueTokenObj, Object valueTokenObj)
	{
		// Null tokens become empty strings, so a null nextToken or keyValueToken splits the
		// fragment into single characters, and each must then parse as a float.
		String fragment = (fragmentObj == null) ? "" : fragmentObj.toString();
		String nextToken = (nextTokenObj == null) ? "" : nextTokenObj
				.toString();
		String keyValueToken = (keyValueTokenObj == null) ? ""
				: keyValueTokenObj.toString();
		String valueToken = (valueTokenObj == null) ? "" : valueTokenObj
				.toString();

		if (LogSystem.isDebugEnabled(KeyValueStore.class))
		{
			LogSystem.debug(KeyValueStore.class, "Parsing key value fragment ["
					+ fragment + "] using next token [" + nextToken
					+ "], key  value token [" + keyValueToken + "], valueToken ["
					+ valueToken + "]");
		}

		// A null fragment was already replaced by "" above, so an empty fragment means there is
		// nothing to parse.
		if (fragment.length() == 0)
			return;
		// String.split treats nextToken as a regular expression, so metacharacters such as "|" or
		// "." must be escaped by the caller; an empty token splits between every character.
		String parts[] = fragment.toString().split(nextToken);
		String keyValuePair[] = null;

		for (String part : parts)
		{
			// keyValueToken is also a regular expression; when it does not occur in the part, the
			// whole part becomes the key and the key gets no new values.
			keyValuePair = part.split(keyValueToken);
			Collection<String> valueParts = null;

			if (keyValuePair.length > 1)
				valueParts = parseValues(keyValuePair[1], valueToken);
			// The key text must parse as a float, or a NumberFormatException escapes; for example
			// "1.5=a,b" with "=" and "," adds "a" and "b" under key 1.5f.
			addValue(new Float(keyValuePair[0]), valueParts);
		}
	}

	/*
	 * helper method to parse the values for a key-value pair.
	 */
	private Collection<String> parseValues(String fragment, String valueToken)
	{
		if (LogSystem.isDebugEnabled(KeyValueStore.class))
		{
			LogSystem.debug(KeyValueStore.class,
					"Parsing value fragment [" + fragment
							+ "] using valueToken [" + valueToken + "]");
		}
		Collection<String> values = new ArrayList<String>();

		if (fragment == null)
			return values;

		// With no value token the whole value text is kept as one element instead of being split.
		if (valueToken != null && valueToken.length() != 0)
		{
			// split drops trailing empty strings, so "a,b,," gives two values, while leading or
			// middle empties are kept.
			String parts[] = fragment.split(valueToken);

			for (String part : parts)
				values.add(part);
		} else
			values.add(fragment);
		return values;

	}

	/**
	 * output the underying store map as a string, the map's
	 * toString() implementation is used.
	 * 
	 * @return the toString() of the store.
	 */
	@Override
	public String toString()
	{

		return "KeyValueStringStore: " + store.toString();
	}

	/**
	 * return the hashcode of the store.
	 */
	@Override
	public int hashCode()
	{
		// Hash is taken from the map, so stores that compare equal through equals also share the
		// map's hash when the maps hold equal lists.
		return store.hashCode();
	}

	/**
	 * return true if the supplied <code>obj</code> is equal to this
	 * <code>KeyValueFloatStore</code> if the underlying <code>store</code>
	 * is also equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// store is final and set to a non-null map in both constructors, so this branch cannot
		// return true.
		if (obj == null && this.store == null)
			return true;
		if (!(obj instanceof KeyValueFloatStore))
			return false;

		KeyValueFloatStore storeToCompare = (KeyValueFloatStore) obj;
		Set<Float> keys = store.keySet();

		// Key sets are compared by size first, then each key's lookup in the other store, so equal
		// sizes plus all keys found means the key sets match.
		if (keys.size() != storeToCompare.getKeys().size())
			return false;

		Collection<String> srcValues = null;
		Collection<String> compareValues = null;

		for (Float key : keys)
		{
			srcValues = store.get(key);
			compareValues = storeToCompare.getValues(key);

			// A missing key in the other store makes the stores unequal, as does a different
			// number of values.
			if (compareValues == null
					|| srcValues.size() != compareValues.size())
				return false;

			/*
			 * the order of the collection must be maintained, compare element
			 * by element.
			 */
			Iterator<?> it1 = srcValues.iterator();
			Iterator<?> it2 = compareValues.iterator();

			while (it1.hasNext())
			{
				Object e1 = it1.next();
				Object e2 = it2.next();

				// Values must match position by position with null-safe equality, so the same
				// values in another order compare unequal.
				if (e1 == null ? e2 != null : !e1.equals(e2))
					return false;
			}
		}
		return true;
	}
}
