package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;

/**
 * Does the work of InterfaceBroker: maps public data model objects to their
 * ServerInterface-internal forms.
 */
public interface InterfaceBrokerDelegate
{
    InternalAttributeDefinition getInternalAttributeDefinition(AttributeDefinition ad);

    /**
     * Returns the ServerInterface-internal form of the hierarchy object for the broker.
     */
    RemoteObject getRemoteObject(HierarchyObject h);
}
