/*
 * Base for state-component notifications. Each one is routed to the STATE_COMPONENT_CACHE handler
 * and applies itself through the abstract performUpdate.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Base class for state component DCN events.
 */
public abstract class StateComponentDc extends BaseDataChange implements StateComponentCacheUpdate {
    /**
     * This class never assigns it, so getGuid returns null unless a subclass sets it.
     */
    protected Guid dcGuid;

    @Override
    public abstract void performUpdate();

    @Override
    public CacheHandlerEnum getCacheHandler() {
        return CacheHandlerEnum.STATE_COMPONENT_CACHE;
    }

    public Guid getGuid() {
        return dcGuid;
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        buf.append(", dcGuid=[");
        buf.append(dcGuid == null ? "" : dcGuid);
        buf.append("]");

        return buf.toString();
    }
}
