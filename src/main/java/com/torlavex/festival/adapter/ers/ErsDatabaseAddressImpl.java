/*
 * An ERS database address that holds the database's Guid, with the destination type fixed to
 * DATABASE through AbstractErsAddress. The Guid is set once at construction and never changes.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DatabaseAddress;
import com.torlavex.festival.generalservices.identity.Guid;

public class ErsDatabaseAddressImpl extends AbstractErsAddress implements DatabaseAddress {

    private final Guid databaseGuid;

    public ErsDatabaseAddressImpl(Guid databaseGuid) {
        super(Address.DestinationType.DATABASE);
        this.databaseGuid = databaseGuid;
    }

    public Guid getDatabaseGuid() {
        return databaseGuid;
    }
}
