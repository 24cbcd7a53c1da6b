package com.torlavex.festival.generalservices.identity;

import com.torlavex.festival.generalservices.util.ImmutableIterator;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Set of (rational) objects which are implicitly related by having Guids for
 * their keys.
 * 
 * @param <T> type of Identifiables in set
 */
public class IdentifiableObjectSet<T extends Identifiable> extends AbstractCollection<T> implements Cloneable {
    /**
     * This stays null until the first add or set. Every reader treats null the same as empty.
     */
    private Map<String,T> objects = null;
    private static final String GLOBAL_TYPE_ID_TOKEN = ":gti-";

    /**
     * Create an empty map
     */
    public IdentifiableObjectSet() {
    }

    /**
     * Create map by copying content of other map. Shallow copy.
     * 
     * @param copy --
     *            map of Objects from which to copy
     */
    public IdentifiableObjectSet(IdentifiableObjectSet<T> copy) {
        this.set(copy);
    }

    /**
     * Set content of this to content of other. Shallow copy.
     * 
     * @param copy --
     *            map of Objects from which to copy
     */
    public void set(IdentifiableObjectSet<T> copy) {
        this.objects = new HashMap<String,T>();
        if (copy.objects != null) {
            this.objects.putAll(copy.objects);
        }
    }

    /**
     * Set content of this to content of other. Shallow copy of collection
     * 
     * @param copy
     *            collection of objects from which to copy, may be null
     */
    public void set(Collection<T> copy) {
        this.clear();
        if (copy != null) {
            this.addAll(copy);
        }
    }

    /**
     * Returns the "next", or first object, or null if this is empty
     * @return the first object or null
     */
    public T singleObject() {
        Iterator<T> iterator = iterator();
        if (iterator.hasNext()) {
            T obj = iterator.next();
            return obj;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public IdentifiableObjectSet<T> clone() {
        try {
            IdentifiableObjectSet<T> result = (IdentifiableObjectSet<T>) super.clone();
            // super.clone() would share the map, so a new HashMap is made. The Identifiable values
            // themselves are shared.
            result.objects = objects == null ? null : new HashMap<String,T>(objects);
            return result;
        } catch (CloneNotSupportedException cnse) {
            // This class implements Cloneable, so this branch is not expected to run.
            return null;
        }
    }

    /**
     * Return the number of objects in this map.
     * 
     * @return number of objects in this map
     */
    public int size() {
        if (this.objects == null) {
            return 0;
        }
        return this.objects.size();
    }

    /**
     * Unlike the Collection contract, this returns true only if every element was newly added. A
     * single duplicate makes the result false, yet the other elements are still added.
     */
    public boolean addAll(java.util.Collection<? extends T> objs) {
        boolean added = true;
        for (T obj : objs){
            added = add(obj) && added;
        }
        return added;
    }

    /**
     * Add given object to this map.
     * 
     * @param obj
     *            -- the object to be added
     */
    public boolean add(T obj) {
        if (objects == null) {
            objects = new HashMap<String,T>();
        }

        // Keys are object ids, so an object whose id is already present is ignored rather than
        // replacing the stored one, even if its version differs.
        if (!this.contains(obj)) {
            String id = obj.getGuid().getObjectId();
            this.objects.put(id, obj);
        	return true;
        }
        return false;
    }

    /**
     * Remove all objects from map.
     */
    public void clear() {
        if (this.objects == null || this.objects.size() == 0) {
            return;
        }
        this.objects.clear();
    }

    /**
     * Checks whether map contains an object with the Guid of given object.
     * 
     * @param obj
     *            the object whose Guid is the key
     * @return map contains the request Guid
     */
    public boolean contains(T obj) {
        // A null obj throws NullPointerException only when the map exists. An empty set that was
        // never filled returns false.
        if (this.objects == null) {
            return false;
        }

        String id = obj.getGuid().getObjectId();
        return this.objects.containsKey(id);
    }

    /**
     * Checks whether map contains objects with given Guid.
     * 
     * @param guid
     *            they key
     * @return map contains the request Guid
     */
    public boolean contains(Guid guid) {
        if (this.objects == null) {
            return false;
        }

        return this.objects.containsKey(guid.getObjectId());
    }

    /**
     * Get object with given Guid.
     * 
     * @param guid
     *            key for object
     * @return the requested object or null if no such object.
     */
    public T find(Guid guid) {
        if (this.objects == null) {
            return null;
        }

        String id = guid.getObjectId();
        return this.objects.get(id);
    }

    /**
     * Get whether this map is empty.
     * 
     * @return this map contains no objects.
     */
    public boolean isEmpty() {
        if (this.objects == null) {
            return true;
        }

        return this.objects.isEmpty();
    }

    /**
     * Iterate over objects in map.
     * 
     * @return a Iterator for the objects
     */
    public Iterator<T> iterator() {
        if (this.objects == null) {
            List<T> t = Collections.emptyList();
            return t.iterator();
        }
        // The wrapper is used so that callers cannot remove elements through the iterator.
        return new ImmutableIterator<T>(this.objects.values().iterator());
    }

    /**
     * Remove the object with given Guid from the map.
     * 
     * @param guid
     *            the key of the object to be removed
     * @return whether an object with given Guid was contained in the map.
     */
    public boolean remove(Guid guid) {
        if (this.objects == null) {
            return false;
        }

        String id = guid.getObjectId();
        T obj = this.objects.remove(id);

        return obj != null;
    }

    /**
     * Remove the object with the Guid of given object from the map.
     * 
     * @param o
     *            the object whose Guid is the key of the object to be removed
     * @return whether an object with given Guid was contained in the map.
     */
    public boolean remove(T o) {
        if (this.objects == null) {
            return false;
        }

        String id = o.getGuid().getObjectId();
        T obj = this.objects.remove(id);

        return obj != null;
    }


    /**
     * The copy holds its own map, so later changes to this set do not show in it. The elements are
     * shared.
     */
    public IdentifiableObjectSet<T> createUnmodifiableCopy() {
        IdentifiableObjectSet<T> unmodifiable = new UnmodifiableIdentifiableObjectSet<T>(this);
        return unmodifiable;
    }


    
    /**
     * This is an inner class, so every instance keeps a reference to the set that created it.
     */
    private class UnmodifiableIdentifiableObjectSet<S extends Identifiable> extends IdentifiableObjectSet<S> {
        
        public UnmodifiableIdentifiableObjectSet(IdentifiableObjectSet<S> wrapped) {
            // This calls the base set() directly, because the overridden set() throws.
            super.set(wrapped);
        }
        
        @Override
        public boolean add(S obj) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean addAll(Collection<? extends S> objs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public IdentifiableObjectSet<S> clone() {
            // super.clone() yields an instance of this same class. Wrapping it again makes a
            // second copy of the map.
            IdentifiableObjectSet<S> modifiableClone = super.clone();
            IdentifiableObjectSet<S> unmodifiableClone = new UnmodifiableIdentifiableObjectSet<S>(modifiableClone);
            return unmodifiableClone;
        }

        private Iterator<S> getSuperIterator() {
            return super.iterator();
        }

        public Iterator<S> iterator() {
            return new Iterator<S>() {
                // super.iterator() cannot be called from within the anonymous class, so this
                // helper forwards to it.
                private Iterator<? extends S> iter = getSuperIterator();
                public boolean hasNext() {
                    return iter.hasNext();
                }
                public S next() {
                    return iter.next();
                }

                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public boolean remove(Guid guid) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(S o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Collection<S> copy) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(IdentifiableObjectSet<S> copy) {
            throw new UnsupportedOperationException();
        }
        
    }

}
