/*
 * Bundles the identity of one repository (name, URN, repository and database ids) with the broker
 * it is reached through; every field is set once in the constructor and then only read through
 * getters.
 */
package com.torlavex.festival.generalservices.integration;

import com.torlavex.festival.generalservices.identity.TorlavexUrn;

public class RepositoryInfo {

    private final String name;
    /**
     * Held by reference, so the broker's name, URL and credentials are those of the very
     * BrokerInfo the caller passed in.
     */
    private final BrokerInfo broker;
    private final TorlavexUrn urn;
    private final String repositoryId;
    private final String databaseId;

    public RepositoryInfo(String name, BrokerInfo broker,
            TorlavexUrn urn, String repositoryId, String databaseId) {
        this.name = name;
        this.broker = broker;
        this.urn = urn;
        this.repositoryId = repositoryId;
        this.databaseId = databaseId;
    }

    public BrokerInfo getBroker() {
        return broker;
    }

    public String getName() {
        return name;
    }

    public TorlavexUrn getUrn() {
        return urn;
    }
    
    public String getRepositoryId() {
        return repositoryId;
    }

    public String getDatabaseId() {
        return databaseId;
    }
}
