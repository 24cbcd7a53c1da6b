package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Common part of kinds, attribute definitions and attribute types. A type object is global, or
 * specialized for the container (module) given by its container guid.
 */
public interface TypeObject extends RemoteObject
{
    String getDisplayName();

    void setDisplayName(String displayName);

    String getDescription();

    void setDescription(String description);

    /**
     * @return true when the object has no container guid.
     */
    boolean isGlobal();

    Guid getContainerGuid();

    /**
     * A null container guid makes the object global; any other value ties it to that container,
     * which invalidateAllInDoc matches by object id.
     */
    void setContainerGuid(Guid containerGuid);

    /**
     * @return true when the object is to be deleted from the server at its next write.
     */
    boolean isPendingHardDelete();
}
