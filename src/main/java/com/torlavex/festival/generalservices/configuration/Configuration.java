/*
 * Declares the access points to Festival configuration: typed property lookups keyed by
 * ConfigurationDefinition property constants, lists of property definitions, endpoint and
 * repository details looked up by name or URN, broker names, and operations to reload the
 * configuration and to store and load database configuration properties.
 */
package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.generalservices.identity.InstanceIdentifier;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.util.List;
import java.util.Map;

/**
 * Configuration defines a Read Only view over the valid Festival configuration.
 */
public interface Configuration {
    boolean isInitialised();

    InstanceIdentifier getInstanceIdentifier();

    public void reloadFestivalConfiguration();

    public void storeDatabaseConfigurationProperties( Map<String, String> configurationProperties );

    public void loadDatabaseConfigurationProperties();

    /**
     * Each typed getter takes a key of its own property kind, so asking for a boolean with a
     * string property key is rejected at compile time rather than at run time.
     */
    public String getStringProperty( ConfigurationDefinition.StringProperty property );

    public boolean getBooleanProperty( ConfigurationDefinition.BooleanProperty property );

    public int getIntegerProperty( ConfigurationDefinition.IntegerProperty property );

    public long getLongProperty( ConfigurationDefinition.LongProperty property );

    List<ConfigurationDefinition.ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> viewOverridableProperties();
    
    List<ConfigurationDefinition.ConfigurationProperty<? extends ConfigurationPropertyDescriptor<?>>> viewAllProperties();
    
    /**
     * Two overloads: one takes a BrokerName such as BrokerName.GENERALSERVICES, the other a raw
     * endpoint name string.
     */
    public Map<String, String> getEndpointDetails( BrokerName endpointName );

    public Map<String, String> getEndpointDetails( String endpointName );

    public Map<String, String> getRepositoryUrnDetails( Urn repositoryId );

    public List<Urn> visibleRepositoryUrns();

    public List<String> getAllBrokerNames();

    public List<Map<String, String>> getRepositoryDetailsForEndpointName( String endpointName );

    public RepositoryType getRepositoryType( String endpoint );

    public KeyValueStore<String, String> getTrsCompactBaseSetSchedule();
    
    /**
     * Gets the integer value for DEFAULT_CHANGELOG_ENTRY_MIN_AGE.
     */
    public Integer getTrsChangeLogEventMinAge();

    /**
     * Kind of repository behind an endpoint.
     */
    public static enum RepositoryType {
        UNKNOWN, DOORS_ERS
    }
}
