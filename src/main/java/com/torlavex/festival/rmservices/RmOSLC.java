package com.torlavex.festival.rmservices;

import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * An interface for the OSLC configuration of RM: link types, link providers and DXL services.
 */
public interface RmOSLC
{
	/**
	 * Reloads the OSLC configuration.
	 */
	public void updateOSLCConfiguration();

	/**
	 * @return the display string of the OSLC link type
	 */
	public String getCalmLinkTypeDisplayString(String linkURI);

	/**
	 * @return the services (by name) offered for the OSLC link type
	 */
	public Map<String, String> getServicesForLinkType(String linkURI);

	/**
	 * @return the link provider with the service document, or null
	 */
	public Provider getProvider(String serviceDocumentURL);

	/**
	 * @return the DXL service of that name, or null
	 */
	public DXLServicesConfigImpl getDXLService(String serviceName);

	/**
	 * The names of the configured DXL services.
	 */
	public Collection<String> getDXLServiceNames();

	/**
	 * Runs a DXL service.
	 * @return the service's result
	 */
	public String runOSCLDXLService(String serviceName, String argList);

	/**
	 * All DXL service configurations, each under a String key; getDXLService returns one of them,
	 * or null when there is no service of that name.
	 */
	public Map<String, DXLServicesConfigImpl> getDXLServices();

	/**
	 * @return the user's link discovery settings; empty when the server does not support them
	 */
	public Map<String, Boolean> getLinkDiscoveryUserSettings();

	/**
	 * @return the OSLC link types (uri to display string)
	 */
	public Map<String, String> getCalmLinkTypes();

	/**
	 * @return the resource types a link of the type may point to from the source type
	 */
	public List<String> getTargetReources(String linkTypeUri, Resource sourceType);
}
