package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

public interface RemoteObject 
extends 
Identifiable
{   

    public static enum State {
        /**
         * Entered initially and again after a failed bind.
         */
        UNRESOLVED,                                 // Initial state only (and after a failed bind operation)
        IN_SYNC,                                    // Everything is in sync
        /**
         * May still match the server, but is no longer guaranteed to.
         */
        NOT_IN_SYNC,                                // Invalidated due to external changes
        MODIFIED,                                   // Modified locally
        HARD_DELETED;                               // Physically deleted in database
    };

    /**
     * Inputs to notifyEvent; isValidEvent and assertValidEvent decide which are allowed in the
     * current state.
     */
    public static enum Event {
        UPDATED_FROM_SERVER,                        // Local data updated from server   
        MODIFIED_LOCALLY,                           // Local data updated locally
        ALL_MODIFICATIONS_WRITTEN,                  // All local modifications applied to server
        FOUND_NEWER_ON_SERVER,                      // Out-of-sync detected
        NOT_FOUND_ON_SERVER,                        // Not found by GUID during update from server
        HARD_DELETE_WRITTEN;                        // Deleted in database
    }

    /**
     * Update the state.
     * @param event The event that leads into the new state
     */
    State notifyEvent(Event event);


    /**
     * Called with the target state before a state transition is applied.
     */
    void notifyBeforeStateChangeInternal(RemoteObject.State state);

    /**
     * Supplies the guid assigned by the server for this object.
     */
    void notifyServerGuid(Guid serverGuid);

    /**
     * Enforce that an event is valid in the current state
     * @param event
     */
    void assertValidEvent(RemoteObject.Event event);

    /**
     * Check if an event is valid in the current state
     * @param event
     * @return True if the event is valid, false otherwise
     */
    boolean isValidEvent(RemoteObject.Event event);

    /**
     * Setter for GUID.
     * Called if object gets resolved after construction.
     * 
     * @param guid
     */
    void setGuid(Guid guid);

    /**
     * Invalidate local data
     */
    void invalidate(long sequenceNumber);

    /**
     * Getter for sequence no
     * @return The sequence number
     */
    long getSequenceNo();

    /**
     * Is this a new object?
     * @return True if new, false if not
     */
    boolean isNew();

    /**
     * Getter for state
     * @return The state
     */
    RemoteObject.State getState();

    /**
     * Check if the local instance data is in the expected state
     * @return True if in the expected state, false otherwise
     */
    boolean isState(RemoteObject.State expectedState);

    /**
     * Is object resolved, e.g, GUID is known?
     * @return True if resolved, false otherwise
     */
    boolean isResolved();

    /**
     * Is data guaranteed to be in sync with server? 
     * o An instance in state UNRESOLVED is not in sync
     * o An instance in state IN_SYNC is guaranteed to be in sync with the server
     * o An instance in state NOT_IN_SYNCED may or may not be in sync with the server
     * @return True if data is guaranteed to be in sync with the server, false otherwise.
     */
    boolean isInSync();
    
    /**
     * Does it look like we need to an update from server operation? 
     * This method returns true if an instance is either not resolved 
     * or marked not in sync.
     * @return True if instance data most probably should be updated, false otherwise.
     */
    boolean needsUpdate();
    
    /**
     * Is it safe to update local data from server? Returns a boolean indicating
     * whether it is safe to update local instance data from the server. An instance
     * is considered safe to update if all local changes, if any, have been written.
     * @return True if the caller can take responsibility for updating local instance data
     * from the server.
     */
    boolean canTakeUpdate();
    
    /**
     * Reset local data.
     */
    void resetLocalData();

    /**
     * Compares the Guid of two input {@link RemoteObject} instances.
     * 
     * @param remoteObj another {@link RemoteObject} instances.
     * @return flag to indicate whether the ID's are the same or not.
     */
    boolean isEqualId(RemoteObject remoteObj);
    
    /**
     * Checks if this is a partial remote object. Partial remote objects
     * are created to represent GUIDs.
     * 
     * @return False this object is a full remote object, otherwise true
     * if it is partial.
     */
    boolean isPartial();
}
