package com.torlavex.festival.datamodel.api;

import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.datamodel.impl.data.CalmLinkConfigImpl;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.datamodel.impl.data.ProviderImpl;

import java.util.List;
import java.util.Map;

/**
 * Holds the OSLC provider, CALM link and DXL service configuration.
 */
public interface ConfigurationAccessor {

    /**
     * Clear the contents of the configured OSLC providers
     */
    void clearOSLCConfiguration();

    /**
     * Look up the service Uri's -- if any -- for a given link type
     * @param linkType the link type
     * @return Map<String, String> of the service Uri's that were found
     */
    Map<String, String> getServicesForLinkType(String linkType);

    /**
     * Get the set of CALM link types and their labels.
     * @return Map<String, String> of all the CALM link types & labels as the key-value pairs.
     */
    Map<String, String> getCalmLinkTypes();

    /**
     * Add the supplied ProviderImpl to the configuration.
     * @param providerImpl the provider to add.
     */
    void addProvider(ProviderImpl providerImpl);

    /**
     * Get the display string for the supplied i18n key
     * @param displayI18Nkey the i18n key
     * @return the display string corresponding to the i18n key
     */
    String getDislayString(String displayI18Nkey);

    /**
     * Get the name of the provider for the supplied id
     * @param id the id of the provider
     * @return the name of the provider.
     */
    String getProviderName(String id);

    /**
     * Get the provider for the supplied id
     * @param id the id of the provider
     * @return the provider.
     */
    Provider getProvider(String id);

    /**
     * Add the specified CALM link type and its CalmLinkConfigImpl to the configuration.  
     * @param calmLinkType the CALM link type to add
     * @param calmLinkConfigImpl the config for the CALM link type
     */
    void addCalmLinkConfig(String calmLinkType, CalmLinkConfigImpl calmLinkConfigImpl);

    /**
     * Add the supplied DXLServicesConfigImpl to the set of DXL services in the configuration
     * @param dxlServicesConfigImpl the DXL services model to add.
     */
    void addDXLServicesConfig(DXLServicesConfigImpl dxlServicesConfigImpl);

    /**
     * Link CALM link types to specific DXL services 
     * @param calmLinkType
     * @param serviceIds
     */
    void addLinkToServicesEntry(String calmLinkType, List<String> serviceIds);

    /**
     * Get the map of serviceName to DXLServicesConfigImpl.
     */
    Map<String, DXLServicesConfigImpl> getDXLServices();

    /**
     * Is the supplied link type matched to a known server or service?  
     * @param linkURI
     * @return true if the link type is known.  
     */
    boolean linkPointsToKnowRemoteService(String linkURI);

    /**
     * Return the target resources from the link type and associated source resource.
     * @param linkType
     * @param sourceResource
     * @return a list of found target resources for the supplied link type and source resource.
     */
    List<String> getTargetReources(String linkType, Resource sourceResource);

    /**
     * Get the registry of all configured GC servers
     * @return A map of serverId -> GC paths
     */
    Map<String, String> getAllGCServers();

    /**
     * Registers a GC server id with its path; getAllGCServers returns these pairs.
     */
    void addGCServersToConfig(String id, String gcPath);
}
