package com.torlavex.festival.datamodel.impl.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.festival.datamodel.TestGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.logging.LogContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * What the queued operations reference (and so what the queue counts and the manager sends), and
 * how a tree operation undoes its local change when the server refuses it.
 */
public class TreeOperationQueueTest
{
    /**
     * Calls on the proxied objects, recorded as "id.method", so tests can see which local undo
     * ran.
     */
    private final List<String> calls = new ArrayList<String>();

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

    /**
     * The proxy answers getGuid with a TestGuid of this id; every other call is recorded and
     * returns null.
     */
    private HierarchyObject object(String id)
    {
        Guid guid = new TestGuid(id);
        return (HierarchyObject)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HierarchyObject.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getGuid"))
                    {
                        return guid;
                    }
                    calls.add(id + "." + method.getName());
                    return null;
                });
    }

    @Test
    public void treeOperationsReferenceTheParentsTheyChangeAndReleaseThemWhenSent()
    {
        HierarchyObject moved = object("o"), from = object("p1"), to = object("p2");
        OperationQueue queue = new OperationQueue();
        // Any placement will do; the counts checked below do not depend on which.
        MoveObjectOperationRelativePlacement move =
                new MoveObjectOperationRelativePlacement(moved, from, to, RelativePlacement.values()[0], new TestGuid("v"));
        queue.add(move);

        assertEquals(Operation.OperationType.Scope.TREE, move.getType().getScope());
        // A move counts the moved object once as primary, and each parent once as auxiliary, under
        // REMOVE_CHILD_AUX and ADD_CHILD_AUX.
        assertEquals(1, queue.getPrimaryReferenceCount(moved));
        assertEquals(1, queue.getAuxiliaryReferenceCount(from));
        assertEquals(1, queue.getAuxiliaryReferenceCount(to));
        assertEquals(1, queue.getReferenceCount(Operation.OperationType.REMOVE_CHILD_AUX));
        assertEquals(1, queue.getReferenceCount(Operation.OperationType.ADD_CHILD_AUX));

        // Removing the head releases every reference it held, so no object stays counted.
        assertSame(move, queue.removeHead());
        assertEquals(0, queue.getUniqueReferenceCount());

        DeleteOperation delete = new DeleteOperation(Operation.OperationType.SOFT_DELETE, moved, null);
        queue.add(delete);
        assertEquals(1, queue.getUniqueReferenceCount());
        // A soft delete counts only its primary object and adds no auxiliary reference.
        assertEquals(0, queue.getAuxiliaryReferenceCount(moved));

        // Positions are sent one-based; -1 (the end) becomes 0.
        assertEquals(3, new MoveTreeOperation(moved, from, to, 2, false, null).getChildSequence());
        assertEquals(0, new MoveTreeOperation(moved, from, to, -1, true, null).getChildSequence());
    }

    @Test
    public void operationTypesDecideHowTheManagerSendsThem()
    {
        HierarchyObject parent = object("p"), child = object("c");
        // Every call on this definition, getGuid included, answers a TestGuid "ad".
        AttributeDefinition ad = (AttributeDefinition)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AttributeDefinition.class}, (proxy, method, args) -> new TestGuid("ad"));

        Operation edit = new ModifyAttributeValueOperation(child, ad, null, null);
        // The primary object of a create is the new child, not its parent.
        Operation create = new CreateObjectOperationAbsolutePlacement(parent, child, null, 0);
        Operation link = new CreateLinkOperation(child, new TestGuid("t"));

        assertTrue(edit.getType().isNodeModify());
        assertTrue(create.getType().isNodeCreate());
        assertSame(child, create.getPrimaryObject());
        assertEquals(Operation.OperationType.Scope.LINK, link.getType().getScope());
        // The auxiliary parent references are neither node creates nor node modifies.
        assertFalse(Operation.OperationType.ADD_CHILD_AUX.isNodeCreate() || Operation.OperationType.ADD_CHILD_AUX.isNodeModify());

        OperationQueue queue = new OperationQueue();
        queue.add(link);
        // One link operation counts its source object twice in the primary count.
        assertEquals(2, queue.getPrimaryReferenceCount(child));
    }

    @Test
    public void removingAReferenceThatWasNeverCountedIsAnError()
    {
        // Going below zero throws and leaves the count at 0 rather than negative.
        ModifiedRemoteObject record = new ModifiedRemoteObject(object("o"));
        record.increment(Operation.OperationType.CREATE);
        record.decrement(Operation.OperationType.CREATE);
        assertFalse(record.hasRefs());
        try
        {
            record.decrement(Operation.OperationType.CREATE);
            fail("count went below zero");
        }
        catch (InternalException expected)
        {
            assertEquals(0, record.getTotalReferenceCount());
        }
    }

    @Test
    public void failedDeleteIsUndoneLocallyOnlyForServerRefusals()
    {
        // Every call on this status answers "0"; it is only needed to build a ServerException.
        ServerStatus status = (ServerStatus)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerStatus.class}, (proxy, method, args) -> "0");
        HierarchyObject deleted = object("d");
        DeleteOperation softDelete = new DeleteOperation(Operation.OperationType.SOFT_DELETE, deleted, null);

        // An exception that is not a ServerException is recorded but undoes nothing locally.
        softDelete.addExecutionException(new IllegalStateException());
        assertTrue(calls.isEmpty());

        // A server refusal undoes the soft delete locally, and both exceptions are kept.
        softDelete.addExecutionException(new ServerException(status));
        assertEquals(List.of("d.undeleteLocalHierarchy"), calls);
        assertEquals(2, softDelete.getExecutionExceptions().size());

        calls.clear();
        // A refused undelete is undone the other way, by soft-deleting locally again.
        new DeleteOperation(Operation.OperationType.UNDELETE, deleted, true, null).addExecutionException(new ServerException(status));
        assertEquals(List.of("d.softDeleteLocalHierarchy"), calls);
    }
}
