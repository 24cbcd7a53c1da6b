package com.torlavex.festival.dataaccess.manager;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torlavex.festival.dataaccess.manager.cache.impl.NoCacheIdentifiableObjectCacheAccessorFactory;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableComment;
import com.torlavex.festival.dataaccess.manager.cacheobjects.CacheableDiscussionsObjectSet;
import com.torlavex.festival.datamodel.TestGuid;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Objects made or introduced in a transaction belong to that transaction's thread until it is
 * discarded (or committed).
 */
public class IdentifiableObjectManagerTest
{
    @Test
    public void transactionObjectsAreSeenOnlyByTheirThreadUntilDiscarded() throws Exception
    {
        // With the no-cache accessor factory, the object found below must come from this thread's
        // transaction.
        IdentifiableObjectManager manager = new IdentifiableObjectManager(new NoCacheIdentifiableObjectCacheAccessorFactory());
        Guid commentGuid = new TestGuid("c");
        Guid setGuid = new TestGuid("s");

        CacheableComment comment = manager.newInstance(CacheableComment.class, commentGuid);
        CacheableDiscussionsObjectSet set = new CacheableDiscussionsObjectSet(setGuid);
        manager.introduce(set);
        assertSame(comment, manager.find(CacheableComment.class, commentGuid));
        assertSame(set, manager.findPending(CacheableDiscussionsObjectSet.class, setGuid));

        // Starts as "unset" rather than null, so the later null check shows the other thread
        // really ran and found nothing.
        AtomicReference<Object> seenElsewhere = new AtomicReference<Object>("unset");
        Thread other = new Thread(() -> seenElsewhere.set(manager.findPending(CacheableComment.class, commentGuid)));
        other.start();
        // join waits for the other thread and makes its write visible before the check.
        other.join();
        assertNull(seenElsewhere.get());

        // Discarding drops both the created comment and the introduced set.
        manager.discardChanges(null);
        assertNull(manager.findPending(CacheableComment.class, commentGuid));
        assertNull(manager.findPending(CacheableDiscussionsObjectSet.class, setGuid));
    }
}
