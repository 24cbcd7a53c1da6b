package com.torlavex.festival.datamodel.impl.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configured factory class is loaded by name; the default one caches nothing when
 * LRUCacheSize is 0.
 */
public class RemoteObjectCacheFactoryTest
{
    /**
     * Each test runs with a log context and clears it afterwards, so it does not carry into other
     * tests on the same thread.
     */
    @Before
    public void setUp()
    {
        PublicContextHolder.setLogContext(LogContext.UNKNOWN_LOG_CONTEXT);
    }

    @After
    public void tearDown()
    {
        PublicContextHolder.clear();
    }

    @Test
    public void configuredFactoryIsLoadedByNameAndSizeZeroMeansNoCache()
    {
        RemoteObjectCacheFactory factory = RemoteObjectCacheFactory.newFactory(LRURemoteObjectCacheFactory.class.getName());
        assertTrue(factory instanceof LRURemoteObjectCacheFactory);
        // Size 0 gives a ZeroCache, and a positive size gives an LRU cache.
        assertTrue(((LRURemoteObjectCacheFactory)factory).makeCache(0) instanceof ZeroCache);
        assertTrue(((LRURemoteObjectCacheFactory)factory).makeCache(10) instanceof LRURemoteObjectCache);

        // One name has no class, and the other is a class but not a factory; both must end in a
        // code invariant violation.
        for (String name : new String[]{"com.torlavex.NoSuchFactory", String.class.getName()})
        {
            try
            {
                RemoteObjectCacheFactory.newFactory(name);
                fail(name);
            }
            catch (InternalException e)
            {
                assertEquals(InternalException.Reason.CODE_INVARIANT_VIOLATION, e.getReason());
            }
        }
    }
}
