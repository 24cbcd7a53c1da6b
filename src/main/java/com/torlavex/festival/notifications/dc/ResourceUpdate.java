/*
 * Lets a resource notification apply itself to a database.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datamodel.api.Database;

public interface ResourceUpdate {
    void performUpdate(Database database);

    String getUri();
}
