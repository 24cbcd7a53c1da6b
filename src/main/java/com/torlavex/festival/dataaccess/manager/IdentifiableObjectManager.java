package com.torlavex.festival.dataaccess.manager;

import com.torlavex.festival.dataaccess.manager.cache.IdentifiableObjectCacheAccessor;
import com.torlavex.festival.dataaccess.manager.cache.IdentifiableObjectCacheAccessorFactory;
import com.torlavex.festival.datamodel.discussions.AbstractDiscussionsOperation;
import com.torlavex.festival.datamodel.discussions.ServerDiscussions;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared manager of the cacheable discussions objects (discussions, comments, their sets and
 * indicator maps), per repository cache plus the changes of the current transaction.
 * <p/>
 * Objects read or made during a transaction are held for the transaction's thread as pending
 * objects: find hands out a copy of the cached object, which the caller may change. Queued action
 * operations are sent by writeChanges; commitChanges then puts the pending objects into the cache,
 * and discardChanges drops them with any unsent operations.
 */
public class IdentifiableObjectManager
{
    private final IdentifiableObjectCacheAccessorFactory cacheAccessorFactory;
    /**
     * Shared by all threads, one accessor per repository id, filled lazily by getCacheAccessor.
     */
    private final Map<String, IdentifiableObjectCacheAccessor> cacheAccessors =
            new ConcurrentHashMap<String, IdentifiableObjectCacheAccessor>();

    /**
     * Each thread has its own transaction; after remove(), the next get() starts a fresh, empty
     * state.
     */
    private final ThreadLocal<TransactionState> transactionState = new ThreadLocal<TransactionState>()
    {
        @Override
        protected TransactionState initialValue()
        {
            return new TransactionState();
        }
    };

    private static class TransactionState
    {
        /**
         * Insertion order is kept, so commitChanges puts objects into the caches in the order they
         * joined the transaction.
         */
        final Map<Guid, Identifiable> pendingObjects = new LinkedHashMap<Guid, Identifiable>();
        final List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> operations =
                new ArrayList<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation>();
    }

    public IdentifiableObjectManager(IdentifiableObjectCacheAccessorFactory cacheAccessorFactory)
    {
        this.cacheAccessorFactory = cacheAccessorFactory;
    }

    /**
     * @return the object of this transaction, else a copy of the cached object (which then belongs
     *         to this transaction), else null. The type names what the caller expects; it is not
     *         checked here.
     */
    @SuppressWarnings("unchecked")
    public <T extends Identifiable> T find(Class<? extends Identifiable> type, Guid guid)
    {
        TransactionState state = transactionState.get();
        // Pending objects come first, so changes made earlier in this transaction are seen instead
        // of the cached state.
        Identifiable object = state.pendingObjects.get(guid);
        if (object == null)
        {
            object = getCacheAccessor(guid).clone(guid);
            if (object != null)
            {
                // Keeping the copy means later finds return the same instance, and the caller's
                // changes reach the cache at commit.
                state.pendingObjects.put(guid, object);
            }
        }
        // The cast is unchecked; a wrong type fails with ClassCastException where the result is
        // used.
        return (T)object;
    }

    /**
     * @return the object only if it was made, found or introduced in this transaction, else null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Identifiable> T findPending(Class<? extends Identifiable> type, Guid guid)
    {
        return (T)transactionState.get().pendingObjects.get(guid);
    }

    /**
     * Makes a new object of the given class (through its constructor taking a Guid) and adds it to
     * this transaction.
     */
    public <T extends Identifiable> T newInstance(Class<T> type, Guid guid)
    {
        T object;
        try
        {
            // getConstructor finds only a public constructor taking exactly a Guid.
            object = type.getConstructor(Guid.class).newInstance(guid);
        }
        catch (ReflectiveOperationException e)
        {
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
        }
        introduce(object);
        return object;
    }

    /**
     * Adds an object to this transaction, replacing one with the same guid.
     */
    public void introduce(Identifiable object)
    {
        // A pending object with the same guid is dropped, along with any changes made to it.
        transactionState.get().pendingObjects.put(object.getGuid(), object);
    }

    /**
     * Queues an action operation, to be sent by writeChanges.
     */
    public void addOperation(AbstractDiscussionsOperation.AbstractDiscussionsActionOperation operation)
    {
        transactionState.get().operations.add(operation);
    }

    /**
     * Sends the queued operations, in order, each repository's run through its operations
     * manager, then applies their results to the objects of this transaction. Operations are taken
     * off the queue before sending, so a failure does not send them again.
     */
    public void writeChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
    {
        TransactionState state = transactionState.get();
        if (state.operations.isEmpty())
        {
            return;
        }
        List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> toSend =
                new ArrayList<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation>(state.operations);
        // The queue is cleared before anything is sent, so a failure below loses the operations
        // rather than resending them on the next call.
        state.operations.clear();

        // Managers run in the order of their first operation, and each manager's operations keep
        // their queue order.
        Map<ServerDiscussions.DiscussionsOperationManager, List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation>> byManager =
                new LinkedHashMap<ServerDiscussions.DiscussionsOperationManager, List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation>>();
        for (AbstractDiscussionsOperation.AbstractDiscussionsActionOperation operation : toSend)
        {
            ServerDiscussions.DiscussionsOperationManager manager =
                    ServerDiscussions.getDiscussionsOperationManager(operation.getPrimaryIdentifier());
            // Grouping finishes before any send, so an unsupported identifier throws before
            // anything reaches a server.
            if (manager == null)
            {
                throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED,
                                            "no discussions support for " + operation.getPrimaryIdentifier());
            }
            List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation> list = byManager.get(manager);
            if (list == null)
            {
                list = new ArrayList<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation>();
                byManager.put(manager, list);
            }
            list.add(operation);
        }
        for (Map.Entry<ServerDiscussions.DiscussionsOperationManager, List<AbstractDiscussionsOperation.AbstractDiscussionsActionOperation>> entry : byManager.entrySet())
        {
            // Results are applied only after a manager's whole run succeeds; if a later manager
            // fails, earlier runs are already sent and applied.
            entry.getKey().executeOperations(entry.getValue());
            for (AbstractDiscussionsOperation.AbstractDiscussionsActionOperation operation : entry.getValue())
            {
                operation.applyResult();
            }
        }
    }

    /**
     * Puts copies of this transaction's objects into the caches and ends the transaction.
     */
    public void commitChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
    {
        TransactionState state = transactionState.get();
        for (Identifiable object : state.pendingObjects.values())
        {
            IdentifiableObjectCacheAccessor accessor = getCacheAccessor(object.getGuid());
            // The cache gets its own copy, so a caller still holding the pending object cannot
            // change the cached one.
            accessor.put(accessor.clone(object));
        }
        // Operations still queued and not written are dropped with the state.
        transactionState.remove();
    }

    /**
     * Drops this transaction's objects and unsent operations; the caches are left as they were.
     */
    public void discardChanges(GenericServiceTransactionManager.GenericServiceTransactionContext transactionContext)
    {
        transactionState.remove();
    }

    private IdentifiableObjectCacheAccessor getCacheAccessor(Guid guid)
    {
        // Two threads missing at once may each ask the factory; the later put replaces the earlier
        // accessor.
        String repositoryId = UrnUtils.getRepositoryIdFromGuid(guid);
        IdentifiableObjectCacheAccessor accessor = cacheAccessors.get(repositoryId);
        if (accessor == null)
        {
            try
            {
                accessor = cacheAccessorFactory.getCacheAccessorForRepository(UrnUtils.getRepositoryUrnFromGuid(guid));
            }
            catch (Exception e)
            {
                // The factory may throw any exception; it is wrapped so callers see only
                // InternalException.
                throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, e);
            }
            cacheAccessors.put(repositoryId, accessor);
        }
        return accessor;
    }
}
