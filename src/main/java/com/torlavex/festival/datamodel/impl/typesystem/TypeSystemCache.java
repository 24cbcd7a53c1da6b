package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The type objects of one type system: attribute definitions, kinds and attribute types, each in
 * its own cache keyed by guid object id.
 */
public class TypeSystemCache
{
    private final TypeObjectCache<AttributeDefinition> attributeDefinitionCache = new TypeObjectCache<AttributeDefinition>();
    private final TypeObjectCache<Kind> kindCache = new TypeObjectCache<Kind>();
    private final TypeObjectCache<AttributeType> attributeTypeCache = new TypeObjectCache<AttributeType>();

    public TypeSystemCache()
    {
    }

    public TypeObjectCache<AttributeDefinition> getAttributeDefinitionCache()
    {
        return attributeDefinitionCache;
    }

    public TypeObjectCache<Kind> getKindCache()
    {
        return kindCache;
    }

    public TypeObjectCache<AttributeType> getAttributeTypeCache()
    {
        return attributeTypeCache;
    }

    /**
     * @return true while any cache holds an object that still has to be fetched from the server.
     */
    public boolean isNeedsUpdate()
    {
        return attributeDefinitionCache.hasPending() || kindCache.hasPending() || attributeTypeCache.hasPending();
    }

    /**
     * The objects of one kind of type. An object "needs update" (unresolved, or invalidated) until
     * the server has sent it; it is pending until it has been requested once, so a type the server
     * never sends is asked for only once per invalidation.
     */
    public static class TypeObjectCache<T extends TypeObject>
    {
        /**
         * LinkedHashMap keeps insertion order, so findGlobal returns the earliest cached match.
         * Keys are guid object ids, so two guids with the same object id share one entry.
         */
        private final Map<String, T> objects = new LinkedHashMap<String, T>();
        /**
         * Object ids requested from the server since they were last invalidated or added.
         */
        private final Set<String> requested = new HashSet<String>();

        public synchronized T get(Guid guid)
        {
            return objects.get(guid.getObjectId());
        }

        /**
         * Stores the object under its guid, replacing any other instance with the same object id;
         * it is pending again if it needs an update. An object created locally is cached under its
         * temporary guid first, so that entry is dropped once it comes back with its server guid.
         */
        public synchronized void add(T typeObject)
        {
            String key = typeObject.getGuid().getObjectId();
            // Iterator.remove is used because removing from the map while looping over it would
            // throw ConcurrentModificationException. Example: an object cached under temporary key
            // t1 and now holding server key g1 loses the t1 entry and is stored under g1.
            Iterator<Map.Entry<String, T>> entries = objects.entrySet().iterator();
            while (entries.hasNext())
            {
                Map.Entry<String, T> entry = entries.next();
                // Compared by identity: only this very instance under another key is dropped,
                // never a different object.
                if (entry.getValue() == typeObject && !entry.getKey().equals(key))
                {
                    entries.remove();
                    requested.remove(entry.getKey());
                }
            }
            put(typeObject);
        }

        /**
         * Stores a new instance, which can't be cached under another key yet, under its guid.
         */
        public synchronized void put(T typeObject)
        {
            String key = typeObject.getGuid().getObjectId();
            objects.put(key, typeObject);
            // Clearing the requested mark lets a replaced or re-added object that needs update be
            // fetched again.
            requested.remove(key);
        }

        public synchronized boolean hasPending()
        {
            for (Map.Entry<String, T> entry : objects.entrySet())
            {
                if (isPending(entry.getKey(), entry.getValue()))
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the pending objects and marks them requested.
         */
        public synchronized List<T> takePending()
        {
            List<T> pending = new ArrayList<T>();
            for (Map.Entry<String, T> entry : objects.entrySet())
            {
                if (isPending(entry.getKey(), entry.getValue()))
                {
                    pending.add(entry.getValue());
                    requested.add(entry.getKey());
                }
            }
            return pending;
        }

        private boolean isPending(String key, T typeObject)
        {
            // A new object is never pending, since the server does not know it yet.
            return !typeObject.isNew() && typeObject.needsUpdate() && !requested.contains(key);
        }

        /**
         * @return the first global object with that display name, or null.
         */
        public synchronized T findGlobal(String displayName)
        {
            for (T typeObject : objects.values())
            {
                // A null display name never matches.
                if (isUsableGlobal(typeObject) && displayName != null && displayName.equals(typeObject.getDisplayName()))
                {
                    return typeObject;
                }
            }
            return null;
        }

        /**
         * @return the global objects that have been loaded (or created locally) and are not deleted.
         */
        public synchronized Collection<T> getGlobals()
        {
            List<T> globals = new ArrayList<T>();
            for (T typeObject : objects.values())
            {
                if (isUsableGlobal(typeObject))
                {
                    globals.add(typeObject);
                }
            }
            return globals;
        }

        private static boolean isUsableGlobal(TypeObject typeObject)
        {
            // Unresolved objects are left out, so a global still being fetched is neither found
            // nor listed.
            return typeObject.isGlobal() && typeObject.isResolved() && !typeObject.isState(RemoteObject.State.HARD_DELETED);
        }

        public synchronized void invalidateAll(long sequence)
        {
            for (T typeObject : objects.values())
            {
                invalidate(typeObject, sequence);
            }
        }

        /**
         * Invalidates the objects specialized for the given document.
         */
        public synchronized void invalidateAllInDoc(Guid documentGuid, long sequence)
        {
            for (T typeObject : objects.values())
            {
                Guid container = typeObject.getContainerGuid();
                // Matched by object id, not Guid equality; documentGuid must not be null.
                if (container != null && container.getObjectId().equals(documentGuid.getObjectId()))
                {
                    invalidate(typeObject, sequence);
                }
            }
        }

        private void invalidate(T typeObject, long sequence)
        {
            // Objects made locally have no server version yet.
            if (!typeObject.isNew())
            {
                typeObject.invalidate(sequence);
                // Clearing the requested mark makes the object pending, so the next sychronize
                // asks for it again.
                requested.remove(typeObject.getGuid().getObjectId());
            }
        }
    }
}
