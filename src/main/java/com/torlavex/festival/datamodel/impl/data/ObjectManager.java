package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.LockInfo;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;

/**
 * What the server interface needs from the manager of hierarchy objects while it reads server
 * replies: look up objects, hand over new ones and report guids and locks the server confirmed.
 */
public interface ObjectManager
{
    /**
     * @return the managed object with this guid, or null.
     */
    HierarchyObject find(Guid guid);

    /**
     * Hands an object loaded from the server to the manager.
     */
    void introduce(HierarchyObject hierarchyObject, Kind.KindType kindType);

    /**
     * The server has confirmed that the object with this guid exists.
     */
    void notifyServerGuid(Guid serverGuid);

    /**
     * Bulk form of notifyServerGuid: one confirmation for each guid in the collection.
     */
    void notifyServerGuids(Collection<Guid> serverGuids);

    /**
     * Reports a lock the server granted on the object, with its type and id.
     */
    void notifyLockAcquired(Guid objectGuid, LockInfo.LockType type, LockId lockId);

    /**
     * Reports that the server released the lock on the object.
     */
    void notifyLockReleased(Guid objectGuid);
}
