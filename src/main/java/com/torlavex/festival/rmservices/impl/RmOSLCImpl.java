/*
 * Exposes link and OSLC configuration held by a DataModelFinder: each method forwards to the
 * finder given at construction and returns its result as is. The one method with logic is
 * getLinkDiscoveryUserSettings. It turns a ServerException with reason INVALID_COMMAND into an
 * empty map plus a debug log, and rethrows every other reason.
 */
package com.torlavex.festival.rmservices.impl;

import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmOSLC;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RmOSLCImpl implements RmOSLC
{
	//Attribute
	private final DataModelFinder dataModelFinder;
	
	//Constructor
	public RmOSLCImpl(final DataModelFinder dataModelFinder) {
		this.dataModelFinder = dataModelFinder;
	}
		
	//Operations

		
	public void updateOSLCConfiguration() {
		dataModelFinder.updateOSLCConfiguration();
	}

	public String getCalmLinkTypeDisplayString(final String linkURI) {
		return dataModelFinder.getDisplayString(linkURI);
	}

	public Map<String, String> getServicesForLinkType(final String linkURI) {
		return dataModelFinder.getServicesForLinkType(linkURI);
	}
	
	public Provider getProvider(final String serviceDocumentURL) {
		return dataModelFinder.getProvider(serviceDocumentURL);
	}
	
	public DXLServicesConfigImpl getDXLService(final String serviceName) {
		// Map.get semantics: an unknown service name returns null rather than throwing.
		return dataModelFinder.getDXLServices().get(serviceName);
	}
	
	public Collection<String> getDXLServiceNames() {
		// Returns the key set of the map that getDXLServices hands back; no copy is made here.
		return dataModelFinder.getDXLServices().keySet();
	}
	
	public String runOSCLDXLService(final String serviceName, final String argList) {
		return dataModelFinder.runOSCLDXLService(serviceName, argList);
	}
	
	public Map<String, DXLServicesConfigImpl> getDXLServices()
	{
		return dataModelFinder.getDXLServices();
	}
	
	public Map<String, Boolean> getLinkDiscoveryUserSettings()
	{
		// Starts as an empty map so that the INVALID_COMMAND path still returns a non-null result.
		Map<String, Boolean> linkDiscoveryUserSettings = new HashMap<String, Boolean>();
		
		try
		{
			linkDiscoveryUserSettings = dataModelFinder.getLinkDiscoveryUserSettings();
		}
		catch(ServerException ex)
		{
			// Only INVALID_COMMAND is tolerated; any other reason reaches the caller unchanged.
			if(ex.getReason() != ServerException.Reason.INVALID_COMMAND)
			{
				throw ex;
			}
			
			LogSystem.debug(this.getClass(), "Unable to retrieve link discovery user settings because Interop did not recognise the command.");
		}
		
		return linkDiscoveryUserSettings;
	}
	
	public Map<String, String> getCalmLinkTypes()
	{
		final Map<String, String> linkTypes = dataModelFinder.getCalmLinkTypes();
		return linkTypes;
	}
	
	public List<String> getTargetReources(String linkTypeUri, Resource sourceType){
		final List<String> targetResources = dataModelFinder.getTargetResources(linkTypeUri, sourceType);
		return targetResources;
	}
}
