package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation for remote objects, holding the current state of the object w.r.t. sync with
 * remote server. It also holds any additional information associated with the object.
 */
public abstract class RemoteObjectImp implements RemoteObject {


    // Implementation: Each state has 6 transitions specified as a Transition[6]
    // (one for each event) describing either:
    //   - the next state if the transition is valid, or
    //   - a DataModelException.Reason (indicating an invalid state change) if it is not.
    // The transitions are defined by the RemoteObject.Event.ordinals - so the order must be preserved
    // if the transitions are edited. For ease of reading, the individual transitions are
    // numbered below starting at 0 so the numbers match the enumeration ordinals.

    /**
     * Describes a state transition, which may have side-effects for the GUID. Is used in
     * method  {@link #notifyServerGuid(com.torlavex.festival.generalservices.identity.Guid)}.
     */
    private static class Transition {

        /**
         * Only LOG is handled apart from NONE and UPDATE in notifyServerGuid, where it falls to
         * the default branch and logs a warning.
         */
        public static enum GuidUpdateAction {
            NONE, UPDATE, LOG
        }

        /**
         * True for the next-state constructors and false for the reason constructor; when false,
         * nextState is null and reason holds the exception cause.
         */
        public final boolean validTransition;
        public final RemoteObject.State nextState;
        public final DataModelException.Reason reason;
        public final GuidUpdateAction guidUpdateAction;

        /**
         * Plain state change that leaves the Guid untouched.
         */
        public Transition(final RemoteObject.State next) {
            this(next, GuidUpdateAction.NONE);
        }

        public Transition(final RemoteObject.State next, final GuidUpdateAction guidUpdateAction) {
            validTransition = true;
            nextState = next;
            reason = null;
            this.guidUpdateAction = guidUpdateAction;
        }

        /**
         * Invalid transition; callers throw or log using this reason, and the state is left as it
         * was.
         */
        public Transition(final DataModelException.Reason reason) {
            validTransition = false;
            nextState = null;
            this.reason = reason;
            guidUpdateAction = GuidUpdateAction.NONE;
        }
    }


    // states ==> events
    private static final Transition[][] transitions = {
            // UNRESOLVED currently:
            //                                           Event#
            {
                    new Transition(RemoteObject.State.IN_SYNC),              // 0. LOAD_COMPLETED_SATISFACTORILY
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 1. SENT_TO_SERVER [NOT_IN_SYNC user modified; empty enumerated on empty non-resourced]
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 2. CHANGED_LOCALLY [MODIFIED user modified]
                    new Transition(RemoteObject.State.UNRESOLVED, Transition.GuidUpdateAction.UPDATE), // 3. FOUND_NEWER_ON_SERVER [UNRESOLVED have been told of update]
                    new Transition(RemoteObject.State.HARD_DELETED),          // 4. REMOTELY_DELETED_OBJECT
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 5. REMOTELY_DELETED_REFERENCE [LOCALLY_DELETED tried to delete from item list]
            },
            // IN_SYNC currently:
            {
                    new Transition(RemoteObject.State.IN_SYNC),              // 0. LOAD_COMPLETED_SATISFACTORILY [ignore state]
                    new Transition(RemoteObject.State.MODIFIED),             // 1. SENT_TO_SERVER
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 2. CHANGED_LOCALLY [MODIFIED something changed before it was allowed to return to IN_SYNC]
                    new Transition(RemoteObject.State.NOT_IN_SYNC, Transition.GuidUpdateAction.NONE),  // 3. FOUND_NEWER_ON_SERVER
                    new Transition(RemoteObject.State.HARD_DELETED),          // 4. REMOTELY_DELETED_OBJECT
                    new Transition(RemoteObject.State.HARD_DELETED),          // 5. REMOTELY_DELETED_REFERENCE
            },
            // NOT_IN_SYNC currently:
            {
                    new Transition(RemoteObject.State.IN_SYNC),              // 0. LOAD_COMPLETED_SATISFACTORILY
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 1. SENT_TO_SERVER
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 2. CHANGED_LOCALLY  [MODIFIED]
                    new Transition(RemoteObject.State.NOT_IN_SYNC, Transition.GuidUpdateAction.NONE),  // 3. FOUND_NEWER_ON_SERVER ignore
                    new Transition(RemoteObject.State.HARD_DELETED),          // 4. REMOTELY_DELETED_OBJECT
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 5. REMOTELY_DELETED_REFERENCE  [LOCALLY_DELETED]
            },
            // MODIFIED currently:
            {
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 0. LOAD_COMPLETED_SATISFACTORILY
                    new Transition(RemoteObject.State.MODIFIED),             // 1. SENT_TO_SERVER
                    new Transition(RemoteObject.State.IN_SYNC),              // 2. CHANGED_LOCALLY
                    new Transition(RemoteObject.State.MODIFIED, Transition.GuidUpdateAction.UPDATE),     // 3. FOUND_NEWER_ON_SERVER update modified object so that it is modified based on later version.
                    new Transition(RemoteObject.State.HARD_DELETED),          // 4. REMOTELY_DELETED_OBJECT
                    new Transition(RemoteObject.State.HARD_DELETED),          // 5. REMOTELY_DELETED_REFERENCE
            },
            // HARD_DELETED currently
            {
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 0. LOAD_COMPLETED_SATISFACTORILY
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 1. SENT_TO_SERVER
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 2. CHANGED_LOCALLY
                    new Transition(RemoteObject.State.HARD_DELETED, Transition.GuidUpdateAction.LOG),  // 3. FOUND_NEWER_ON_SERVER log that we ignore the object being updated
                    new Transition(RemoteObject.State.HARD_DELETED),          // 4. REMOTELY_DELETED_OBJECT
                    new Transition(DataModelException.Reason.INVALID_STATE_CHANGE), // 5. REMOTELY_DELETED_REFERENCE
            }
    };


    /**
     * Replaced by setGuid or notifyServerGuid as newer versions arrive; a TempGuid here marks the
     * object as new.
     */
    private Guid guid;
    private RemoteObject.State state;
    protected Map<String, Object> additionalInformation;
    private boolean partial;


    private static final long serialVersionUID = -6778360820696373506L;


    /**
     * A temporary Guid means the object was made locally and has no server copy, so it starts
     * MODIFIED; any other Guid starts UNRESOLVED until loaded.
     */
    protected RemoteObjectImp(final Guid guid) {
        super();

        this.guid = guid;
        this.partial = false;

        if (TempGuid.isTemp(this.guid)) {
            state = RemoteObject.State.MODIFIED;
        } else {
            state = RemoteObject.State.UNRESOLVED;
        }
    }


    @Override
    public final void invalidate(final long sequenceNo) {
        // Uses the FOUND_NEWER_ON_SERVER row without calling notifyBeforeStateChangeInternal, so
        // subclasses get no hook for this change.
        final Transition transitionDescriptor = transitions[state.ordinal()][Event.FOUND_NEWER_ON_SERVER.ordinal()];
        if (!transitionDescriptor.validTransition) {
            LogSystem.error(RemoteObjectImp.class, "Invalidate on object in Invalid State, Guid: {0} State: {1}", new Object[]{getGuid().toString(), state.name()});
            // On an invalid transition the state and the Guid version are both left unchanged.
            throw new DataModelException(transitionDescriptor.reason);
        }
        final RemoteObject.State nextState = transitionDescriptor.nextState;
        state = nextState;
        // Bumps the Guid version only when the given number is higher, e.g. version 3 with
        // sequenceNo 5 becomes 5, while sequenceNo 2 leaves 3.
        updateSequenceIfGreater(sequenceNo);
    }


    /**
     * Notifies the object of a state related event. The object will compute the new state based on the current
     * state of the object. The new state is returned.
     * If an event leads to an invalid state an DataModelException is thrown.
     *
     * @param event - the notified event.
     * @return the object's new state.
     */
    @Override
    public final RemoteObject.State notifyEvent(final Event event) {
        // The table is indexed by enum ordinals, so the State and Event order must match the rows
        // and columns of transitions.
        final Transition transitionDescriptor = transitions[state.ordinal()][event.ordinal()];
        if (!transitionDescriptor.validTransition) {
            throw new DataModelException(transitionDescriptor.reason);
        }
        final RemoteObject.State nextState = transitionDescriptor.nextState;
        // The hook runs only on a real change and before the field is set, so overrides still see
        // the old state through getState.
        if (nextState != state) {
            notifyBeforeStateChangeInternal(nextState);
            state = nextState;
        }
        return state;
    }


    /**
     * Feed updates of the object with higher sequence numbers than the current one back into the
     * local Guid, to get a high high water mark. Updates it in place: a bit dubious, but it should give
     * the same results.
     *
     * @param sequence higher sequence indicated eg as a property on a result item.
     */
    private void updateSequenceIfGreater(final long sequence) {
        final long existingSequence = getGuid().getVersion();
        if (sequence > existingSequence) {
            // Goes through setGuid, so its ordering assertions apply to the derived Guid.
            final Guid newGuid = GuidFactory.deriveVersionIncrementedGuid(guid, sequence);
            setGuid(newGuid);
        }
    }


    /**
     * Get the sequence number of the underlying GUID - the underlying version number.
     * Non-versioned GUIDs always return 0.
     */
    @Override
    public long getSequenceNo() {
        return getGuid().getVersion();
    }

    @Override
    public void notifyBeforeStateChangeInternal(final RemoteObject.State toState) {
        // subclasses to override as necessary
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final void notifyServerGuid(final Guid serverGuid) {
        // Null is logged and ignored rather than thrown, so a bad server reply cannot abort the
        // caller.
        if (serverGuid == null) {
            LogSystem.error(this.getClass(), "notifyServerGuid(Guid) received null Guid", new Object[0]);
            return;
        }

        // Same object at the same version: nothing to do, and no event is applied.
        if (serverGuid.isVersionOf(this.guid)
                && (this.guid.getVersion() == serverGuid.getVersion())) {
            // no change
            return;
        }

        // An unversioned server Guid cannot be compared by version, so it is ignored silently.
        if (!serverGuid.isVersioned()) {
            return;
        }

        // an object created locally still carries a temporary Guid and cannot be matched with a server Guid
        if (isNew()) {
            LogSystem.error(this.getClass(), "Object with temporary Guid cannot have a server Guid: local: {0} server: {1}",
                    new Object[]{this.guid, serverGuid});

        } else if (!serverGuid.getObjectId().equals(this.guid.getObjectId())) {
            LogSystem.error(this.getClass(), "notifyServerGuid(Guid) received Guid with unmatched object Id: local: {0} server: {1}",
                    new Object[]{this.guid, serverGuid});

        } else {
            // A Guid that is neither earlier nor later than the local one falls through with no
            // effect.
            if (serverGuid.isEarlierThan(this.guid)) {
                LogSystem.debug(this.getClass(), "Ignoring earlier Guid received from server: local: {0} server: {1}",
                        new Object[]{this.guid, serverGuid});

            } else if (serverGuid.isLaterThan(this.guid)) {
                // Same transition as invalidate, but an invalid one is logged instead of thrown,
                // because this is driven by server data.
                final Transition transitionDescriptor = transitions[state.ordinal()][Event.FOUND_NEWER_ON_SERVER.ordinal()];
                if (!transitionDescriptor.validTransition) {
                    LogSystem.error(this.getClass(), "Invalid transition in notifyServerGuid(Guid): {0} with event FOUND_NEWER_ON_SERVER", new Object[]{state});
                    return;
                }
                // The state is set before the Guid action, so the LOG warning reports the state
                // after the transition.
                state = transitionDescriptor.nextState;

                switch (transitionDescriptor.guidUpdateAction) {
                    case NONE:
                        break;
                    case UPDATE:
                        // Assigned directly, bypassing the setGuid assertions; isLaterThan above
                        // already ensures it is newer.
                        this.guid = serverGuid;
                        break;
                    default:
                        LogSystem.warn(this.getClass(), "Ignoring Guid received from server in state: {0}", new Object[]{state});
                        break;
                }
            }
        }
    }


    /**
     * Test whether the specified event would lead to a valid (non exception) state transition. If not,
     * a DataModelException is thrown (this helps support validation of a request before it is sent).
     *
     * @param event - the notified event.
     */
    @Override
    public void assertValidEvent(final Event event) {
        // Checks without changing state, so a request can be validated before it is sent; not
        // final, unlike isValidEvent.
        final Transition transitionDescriptor = transitions[state.ordinal()][event.ordinal()];
        if (!transitionDescriptor.validTransition) {
            throw new DataModelException(transitionDescriptor.reason);
        }
    }


    /**
     * Test whether the specified event would lead to a valid (non exception) state transition. If not,
     * false is returned instead of throwing.
     *
     * @param event - the notified event.
     */
    @Override
    public final boolean isValidEvent(final Event event) {
        return transitions[state.ordinal()][event.ordinal()].validTransition;
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final Guid getGuid() {
        return guid;
    }


    @Override
    public final void setGuid(final Guid guid) {
        assert (null != guid) : "Attempting to set a null Guid";
        // Rejects only a move from a versioned Guid to an unversioned one, or to an earlier
        // version; unversioned to versioned is allowed.
        assert ((null == this.guid)
                || (null == guid)
                || !(this.guid.isVersioned() || guid.isVersioned())
                || (!(this.guid.isVersioned()) && guid.isVersioned())
                || (this.guid.isVersioned() && guid.isVersioned() && !guid.isEarlierThan(this.guid)))
                : "New Guid should be versioned iff the current one is versioned, and if they are versioned, the new one should be equal to or later than the current one";
        this.guid = guid;
    }


    /**
     * Indicates whether the RemoteObject is new, i.e. it is not a match for any objects on the server.
     *
     * @return True iff the object has been created locally, and not yet associated with an object on the server.
     */
    @Override
    public final boolean isNew() {
        return TempGuid.isTemp(guid);
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public final RemoteObject.State getState() {
        return state;
    }


    /**
     * Indicates whether the RemoteObject is in a state that corresponds to the one specified in argument.
     *
     * @param aState - the state the object's state is tested against.
     * @return True iff RemoteObject is in the specified state..
     */
    @Override
    public final boolean isState(final RemoteObject.State aState) {
        return state == aState;
    }


    /**
     * Indicates if the RemoteObject is marked as resolved, i.e. in any state other than UNRESOLVED.
     *
     * @return True iff the object is resolved.
     */
    @Override
    public final boolean isResolved() {
        return state != RemoteObject.State.UNRESOLVED;
    }


    /**
     * Indicates if the RemoteObject is IN_SYNC (synchronised with the server).
     *
     * @return True iff the object is in sync with the server.
     */
    @Override
    public final boolean isInSync() {
        return state == RemoteObject.State.IN_SYNC;
    }


    /**
     * Indicates whether or not the object needs to be updated when queried directly, or included
     * in a subordinate object.  This includes when doing a full cache invalidate.
     *
     * @return - whether or not the object needs to be updated
     */
    @Override
    public boolean needsUpdate() {
        // The default branch is reached only if State gains a value that is not handled here.
        switch (state) {

            case UNRESOLVED: // we should reload, and the contents of the response need to be processed
            case NOT_IN_SYNC: // must be repeated to get over the timing glitch
                return true;

            case IN_SYNC: // don't want to wipe out local modifications, though on full invalidate there may be no local modifications
            case MODIFIED: // don't want to wipe out local modifications beyond their GUID level property
            case HARD_DELETED: // we might want to check later that we are getting confirmation of deletion and raise an alert if not
                return false;

            default:
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"unrecognised object state"});
        }
    }


    /**
     * For an object which needs an update (see {@link #needsUpdate()}) indicate whether the update is likely to succeed.
     * Typically this is true iff we have not just modified the object.
     *
     * @return whether or not the object is somehow compatible with an update.
     */
    @Override
    public boolean canTakeUpdate() {
        switch (state) {

            case UNRESOLVED: // first load or we have been told to wipe local changes and reload
            case NOT_IN_SYNC: // must be repeated to get over the timing glitch
            case IN_SYNC: // never had any local modifications.
                return true;

            case MODIFIED: // don't know what the server is telling us we have, vs what we think we have
            case HARD_DELETED: // regardless of whether the updated object is deleted, we might need to confirm the deletion
                return false; // we can't take the update without errors

            default:
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[]{"unrecognised object state"});
        }
    }


    // -----------------------------------------------------------------------------------------------------------------
    /**
     * Purge all local data, for use after invalidation
     */
    @Override
    public void resetLocalData() {
        // Clears extra information only; the state, Guid and partial flag are left as they are.
        additionalInformation = null;
    }


    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public boolean isEqualId(final RemoteObject remoteObject) {
        if (remoteObject == null) {
            return false;
        }
        // Compares against the other object's Guid; a local TempGuid never matches, because
        // TempGuid.isEqualId always returns false.
        return remoteObject.getGuid().isEqualId(guid);
    }


    // -----------------------------------------------------------------------------------------------------------------
    public void setPartial(final boolean partial_) {
        this.partial = partial_;
    }


    /**
     * A "partial" HierarchyObject only has those properties instantiated which were loaded
     * by the original operation.
     *
     * @return True iff the object is partial.
     */
    @Override
    public boolean isPartial() {
        return partial;
    }


    // -----------------------------------------------------------------------------------------------------------------
    public void addAdditionalInformation(final String key, final Object value) {
        if (null == additionalInformation) {
            // Created lazily, so objects without extra information hold no map; getters treat null
            // as empty.
            additionalInformation = new HashMap<>();
        }
        additionalInformation.put(key, value);
    }


    public Object getAdditionalInformation(final String key) {
        Object extraValue = null;
        if (null != additionalInformation) {
            extraValue = additionalInformation.get(key);
        }
        return extraValue;
    }


    public Map<String, Object> getAdditionalInformation() {
        if (null == additionalInformation) {
            // Returns a fresh empty map rather than the null field, so callers never get null.
            return new HashMap<>();
        }
        return new HashMap<>(additionalInformation); // a snapshot such that our internal state can't be modified by the caller
    }
}
