package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * Makes the object caches of the data sessions. The factory class is the one configured as
 * memoryCacheFactoryClass; it is loaded once, on first use.
 */
public abstract class RemoteObjectCacheFactory
{
    /**
     * Volatile so that a thread skipping the lock sees a fully built factory.
     */
    private static volatile RemoteObjectCacheFactory factory;

    public static RemoteObjectCacheFactory getFactory()
    {
        // Read into a local once, so the fast path reads the volatile field only one time.
        RemoteObjectCacheFactory result = factory;
        if (result == null)
        {
            synchronized (RemoteObjectCacheFactory.class)
            {
                // Checked again under the lock, so two threads racing past the first check create
                // only one factory.
                if (factory == null)
                {
                    String className = ConfigurationImpl.getInstance().getStringProperty(
                            ConfigurationDefinition.StringProperty.MEMORY_CACHE_FACTORY_CLASS);
                    // If creation throws, the field stays null and the next call tries again.
                    factory = newFactory(className);
                }
                result = factory;
            }
        }
        return result;
    }

    /**
     * Instantiates the named factory class, which must extend this class and have a public no-argument
     * constructor.
     */
    static RemoteObjectCacheFactory newFactory(String className)
    {
        try
        {
            // A class that is not a subclass fails the cast with ClassCastException. A class
            // without a public no-argument constructor fails with a ReflectiveOperationException.
            // Both become an InternalException.
            return (RemoteObjectCacheFactory)Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                        "cannot create the memory cache factory " + className + ": " + e);
        }
    }

    public abstract RemoteObjectCache makeCache();
}
