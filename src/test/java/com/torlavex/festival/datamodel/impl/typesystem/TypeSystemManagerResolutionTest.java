package com.torlavex.festival.datamodel.impl.typesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlavex.festival.datamodel.TestGuid;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Resolution of kinds through TypeSystemManager and its KindManager/TypeSystemCache: each pending
 * kind is fetched once, chained kinds are fetched in later rounds, and a kind the server never
 * sends ends the synchronize loop instead of repeating it.
 */
public class TypeSystemManagerResolutionTest
{
    /** What the fake server does when asked for kinds; it answers as the kind builder does. */
    private interface KindServer
    {
        void getKinds(TypeSystemManager tsm, Collection<Guid> guids);
    }

    /**
     * One entry per server request, listing the guids asked for; a createKind is recorded as an
     * empty list.
     */
    private final List<List<Guid>> requests = new ArrayList<List<Guid>>();
    private KindServer kindServer;
    private TypeSystemManager tsm;
    private ServerInterface server;

    @Before
    public void setUp()
    {
        PublicContextHolder.setLogContext(LogContext.UNKNOWN_LOG_CONTEXT);
        // needsSyncOnInit answers false, so building the manager sends nothing. Kind fetches and
        // creates go to kindServer, and attribute definition and type fetches are only counted.
        server = (ServerInterface)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerInterface.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "needsSyncOnInit":
                            return false;
                        case "createKind":
                            requests.add(new ArrayList<Guid>());
                            // createKind has no guid list, so kindServer gets null and must not
                            // iterate it in that case.
                            kindServer.getKinds(tsm, null);
                            return null;
                        case "getKinds":
                        case "getAttributeDefinitions":
                        case "getAttributeTypes":
                            @SuppressWarnings("unchecked") Collection<Guid> guids = (Collection<Guid>)args[0];
                            requests.add(new ArrayList<Guid>(guids));
                            // More than 10 requests means synchronize is looping; fail instead of
                            // hanging the test.
                            if (requests.size() > 10)
                            {
                                throw new AssertionError("synchronize keeps asking the server");
                            }
                            if (method.getName().equals("getKinds"))
                            {
                                kindServer.getKinds(tsm, guids);
                            }
                            return null;
                        default:
                            return null;
                    }
                });
        // Made without WRITABLE_TYPE_SYSTEM, unlike the create test, which makes its own manager.
        tsm = new TypeSystemManager(server, guid("db"), new SessionFactory.SessionParameter[0]);
    }

    @After
    public void tearDown()
    {
        PublicContextHolder.clear();
    }

    /**
     * Answers as the kind builder does. Local data is cleared before the new values are set so
     * none stay stale, and the kind is marked updated from the server before it is added, so it
     * counts as in sync.
     */
    private static void sendKind(TypeSystemManager tsm, Guid guid, String name, Guid container)
    {
        Kind kind = tsm.aquireKind(guid);
        kind.resetLocalData();
        kind.setDisplayName(name);
        kind.setContainerGuid(container);
        kind.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
        tsm.addKind(kind);
    }

    @Test
    public void kindTheServerNeverSendsIsRequestedOnceAndMarkedNotFound()
    {
        // The server answers with nothing.
        kindServer = (t, guids) -> { };
        Kind kind = tsm.getKind(guid("k1"));

        assertEquals(1, requests.size());
        // A kind that gets no answer is marked HARD_DELETED instead of being asked for again.
        assertTrue(kind.isState(RemoteObject.State.HARD_DELETED));
        // The same object comes back, and no second request is made.
        assertSame(kind, tsm.getKind(guid("k1")));
        assertEquals(1, requests.size());
        assertTrue(tsm.getGlobalKinds().isEmpty());
    }

    @Test
    public void kindsPulledInByAnAnswerAreFetchedInTheNextRound()
    {
        kindServer = (t, guids) -> {
            for (Guid g : guids)
            {
                sendKind(t, g, "kind " + g.getObjectId(), null);
                if (g.getObjectId().equals("a"))
                {
                    // Acquiring b while answering for a leaves b pending, so b goes out in a
                    // second request rather than the first.
                    t.aquireKind(guid("b"));
                }
            }
        };
        Kind a = tsm.getKind(guid("a"));

        assertEquals(2, requests.size());
        assertEquals("b", requests.get(1).get(0).getObjectId());
        assertTrue(a.isInSync());
        assertTrue(tsm.aquireKind(guid("b")).isInSync());
        assertSame(a, tsm.findGlobalKind("kind a"));
        assertEquals(2, tsm.getGlobalKinds().size());
    }

    @Test
    public void invalidatedKindsAreFetchedAgainOnceAndKeepTheirDataWhenNotSent()
    {
        Guid module = guid("m");
        kindServer = (t, guids) -> {
            for (Guid g : guids)
            {
                // Kind s has module m as its container; g has none.
                sendKind(t, g, g.getObjectId(), g.getObjectId().equals("s") ? module : null);
            }
        };
        tsm.getKind(guid("g"));
        Kind specialized = tsm.getKind(guid("s"));
        requests.clear();

        kindServer = (t, guids) -> { };
        // Only s belongs to module m, so only s is invalidated. Getting g still sends a request
        // for s, because resolution fetches every pending kind.
        tsm.invalidateAllByDoc(module, 0);
        tsm.getKind(guid("g"));
        assertEquals(1, requests.size());
        assertEquals("s", requests.get(0).get(0).getObjectId());
        assertTrue(specialized.isState(RemoteObject.State.NOT_IN_SYNC));
        // With no answer, the invalidated kind stays NOT_IN_SYNC and keeps its old data rather
        // than being marked deleted.
        assertEquals("s", specialized.getDisplayName());

        // The unanswered re-fetch of s is not tried a second time.
        tsm.getKind(guid("s"));
        assertEquals(1, requests.size());

        tsm.invalidateAll(0);
        tsm.synchronize();
        assertEquals(2, requests.size());
        // After invalidateAll, both g and s go out together in one request.
        assertEquals(2, requests.get(1).size());
        // s has a container, so it is never found as a global kind; g keeps its data though the
        // server sent nothing.
        assertNull(tsm.findGlobalKind("s"));
        assertEquals("g", tsm.findGlobalKind("g").getDisplayName());
    }

    @Test
    public void kindMadeLocallyIsSentAsCreateAndCachedOnceUnderItsServerGuid()
    {
        // This test needs a manager opened with WRITABLE_TYPE_SYSTEM to make a kind.
        tsm = new TypeSystemManager(server, guid("db"),
                new SessionFactory.SessionParameter[]{SessionFactory.SessionParameter.WRITABLE_TYPE_SYSTEM});
        KindImp kind = (KindImp)tsm.createKind(new TempGuid("repository"));
        kind.setDisplayName("new kind");
        kindServer = (t, guids) -> {
            // The server's answer swaps the temporary guid for server guid n and adds the same
            // object again; it must then be cached once, not twice.
            kind.setGuid(guid("n"));
            t.addKind(kind);
        };
        kind.writeChanges();

        assertEquals(1, requests.size());
        assertTrue(kind.isInSync());
        assertSame(kind, tsm.aquireKind(guid("n")));
        assertEquals(1, tsm.getGlobalKinds().size());
    }

    static Guid guid(String id)
    {
        return new TestGuid(id);
    }
}
