package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datamodel.api.Database;

/**
 * Contract for data changes that touch configuration: one hook per user session and one for the
 * shared system state.
 */
public interface ConfigurationDataChange {

    /**
     * Update a user session by invalidating the data cache.
     */
    public void performUpdateToUsers(final String userSessionId, final Database userSession);

    /**
     * Update the data system by reloading the schema information on a per-configuration basis if applicable
     */
    public void performUpdateToSystem();

}
