package com.torlavex.festival.datamodel.impl.data;

import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.festival.datamodel.api.ConfigurationAccessor;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcV2ResourceType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class implements the life cycle contract, so that an instance of an
 * implementation can be obtained through the getPlugin() method in class
 * com.torlavex.festival.datamodel.impl.base.DataRuntime.
 */
public class ConfigurationAccessorImp implements ConfigurationAccessor {
	/**
	 * Constructor.
	 * 
	 * @param serverInterface
	 *            Current server interface.
	 */
	public ConfigurationAccessorImp(ServerInterface serverInterface) {
		// The instance registers itself with the server interface during construction, so the
		// server interface can see it before any provider or link configuration has been added.
		serverInterface.setConfigurationManager(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearOSLCConfiguration() {
		// All four configuration maps are emptied together, so a reload never mixes old providers
		// or link entries with new ones. The global configuration server map is not cleared here.
		serviceProviderSet.clear();
		linkTypes.clear();
		dxlServices.clear();
		link2ServiceTypes.clear();
	}

	/**
	 * Get a map of providers which can service an entry with the link type.
	 * 
	 * @param linkType
	 *            link type to search for
	 * @return The list of providers which can service the link.
	 */
	@Override
	public Map<String, String> getServicesForLinkType(String linkType) {
		Map<String, String> services = new HashMap<String, String>();
		List<CalmLinkConfigImpl> linkInfo = linkTypes.get(linkType);
		if (null != linkInfo) {
			for (CalmLinkConfigImpl c : linkInfo) {
				String key = c.getProviderKey();
				// The provider is looked up by the entry's provider key. The key must match a
				// service document URL passed to addProvider, or provider is null and getTitle
				// throws.
				Provider provider = serviceProviderSet.get(c.getProviderKey());
				services.put(key, provider.getTitle());
			}
		}
		return services;
	}

	/**
	 * Gets a map of link types and their corresponding calm link configuration
	 * name for the various configuration entries.
	 * 
	 * @return Map of link type to the name of its first configuration entry.
	 */
	@Override
	public Map<String, String> getCalmLinkTypes() {
		Map<String, String> linkTypeAndNameMap = new HashMap<String, String>();

		for (String linkType : linkTypes.keySet()) {
			List<CalmLinkConfigImpl> linkInfo = linkTypes.get(linkType);
			if (null != linkInfo && !linkInfo.isEmpty()) {
				// Only the first entry registered for a link type supplies the name. Later entries
				// for the same type never change the result.
				linkTypeAndNameMap.put(linkType, linkInfo.get(0).getName());
			}
		}
		return linkTypeAndNameMap;
	}

	/**
	 * Add a provider.
	 * 
	 * @param provider_
	 *            The provider to be added.
	 */
	@Override
	public void addProvider(final ProviderImpl provider_) {
		// Providers are keyed by service document URL. Adding a second provider with the same URL
		// replaces the first.
		serviceProviderSet.put(provider_.getServiceDocumentURL(), provider_);

	}

	/**
	 * Returns the name of the first entry for the link type. It returns an empty string, never
	 * null, when the type is unknown or has no entries.
	 */
	@Override
	public String getDislayString(String linkType) {
		List<CalmLinkConfigImpl> linkInfo = linkTypes.get(linkType);
		String displayString = null;
		if (null != linkInfo && !linkInfo.isEmpty()) {
			displayString = linkInfo.get(0).getName();
		}

		return (null == displayString) ? "" : displayString;
	}

	/**
	 * Gets the title of the provider whose service document URL is a strict
	 * prefix of the given URL.
	 * 
	 * @param providerURL
	 *            EndPoint URL to check
	 * 
	 * @return The title of the matching provider, or an empty string if none
	 *         matches.
	 * 
	 */
	@Override
	public String getProviderName(String providerURL) {
		Provider provider = null;
		String providerName = "";

		// Providers are visited in TreeMap key order, so when several service documents are
		// prefixes of the URL, the lexically smallest URL wins, not the longest.
		for (String key : serviceProviderSet.keySet()) {
			provider = serviceProviderSet.get(key);
			String serviceDocumentURL = provider.getServiceDocumentURL();
			int serviceDocumentURLLength = serviceDocumentURL.length();

			if (providerURL.length() > serviceDocumentURLLength
					&& providerURL.substring(0, serviceDocumentURLLength).equals(serviceDocumentURL)) {
				providerName = provider.getTitle();
				break;
			}
		}

		return providerName;
	}

	/**
	 * Checks to see if this resource is in a domain where some other service is
	 * listening which it might want to access.
	 * 
	 * This check compares a resources URL and compares it to the service
	 * documents which are registered. If the authority and the first path
	 * segment are the same, then consider this the same domain & the resource
	 * may point somewhere we have oauth access to.
	 * 
	 * Please note: This method does not check to see if the resource being
	 * accessed actually exists. Also it does not check to see whether the
	 * provider specified can actually access this resource.
	 * 
	 * @param resourceUrl
	 *            Resource URL to check
	 * 
	 * @return If resourceURL could be serviced by a provider we know about.
	 * 
	 */
	@Override
	public boolean linkPointsToKnowRemoteService(String resourceUrl) {
		Provider provider = null;
		boolean isInOAuthDomain = false;
		URI resourceUri = null;

		try {
			resourceUri = new URI(resourceUrl);
		} catch (URISyntaxException e) {
			return false;
		}

		String authority = resourceUri.getAuthority();
		String path = resourceUri.getPath();
		// A URL with no path cannot share a first path segment with any service document, so it is
		// rejected early.
		if (null == path || path.length() == 0) {
			return false;
		}

		// A leading slash makes the first element empty, so "/ctx/x" splits to ["", "ctx", "x"].
		// Index 1 is the first real segment, and fewer than two elements means there is none.
		String[] pathSplit = path.split("/");
		if (pathSplit.length < 2) {

			return false;
		}
		for (String key : serviceProviderSet.keySet()) {
			provider = serviceProviderSet.get(key);
			URI uri;
			try {
				uri = new URI(provider.getServiceDocumentURL());
			} catch (URISyntaxException e) {
				continue;
			}
			// An authority-less resource URI matches no provider. Providers whose URL has no path
			// are skipped before the path is split.
			if (null == authority || 0 != authority.compareToIgnoreCase(uri.getAuthority())
					|| uri.getPath().isEmpty()) {
				continue;
			}

			String[] servicePathSplit = uri.getPath().split("/");
			// The service path needs at least two real segments, such as "/ctx/services", before
			// its first segment is compared. Comparing the segment is case sensitive, while
			// comparing the authority is not.
			if (servicePathSplit.length > 2 && servicePathSplit[1].compareTo(pathSplit[1]) == 0) {

				isInOAuthDomain = true;
				break;
			}
		}

		return isInOAuthDomain;

	}

	/**
	 * Add a config entry link type.
	 * 
	 * @param linkType
	 *            link type to add
	 * @param calmLinkConfig
	 *            calm config info
	 */
	@Override
	public void addCalmLinkConfig(String linkType, CalmLinkConfigImpl calmLinkConfig) {

		// Entries for one link type accumulate in insertion order. Duplicates are kept, and the
		// first entry supplies the display name.
		List<CalmLinkConfigImpl> configList = linkTypes.get(linkType);
		if (null == configList) {
			configList = new ArrayList<CalmLinkConfigImpl>();
			linkTypes.put(linkType, configList);
		}

		configList.add(calmLinkConfig);

	}

	/**
	 * Get the provider with the service document URL.
	 * 
	 * @param serviceDocumentURL
	 *            URL
	 * @return The specified Provider, null if not found.
	 */
	@Override
	public Provider getProvider(String serviceDocumentURL) {
		Provider provider = null;
		for (String key : serviceProviderSet.keySet()) {
			Provider candidate = serviceProviderSet.get(key);
			// The length check does not narrow equals, so this finds the provider whose service
			// document URL equals the argument exactly.
			if (serviceDocumentURL.length() >= candidate.getServiceDocumentURL().length()
					&& serviceDocumentURL.equals(candidate.getServiceDocumentURL())) {
				provider = candidate;
				break;
			}
		}

		return provider;

	}

	/**
	 * Return list of valid resources. Based on the type and resource type
	 * return resources which can be created
	 * 
	 * @param serviceProviderUri
	 *            uri of the service provider
	 * @param sourceType
	 *            type of the resource this link is being created for.
	 * @return list of target types
	 */
	private List<String> getValidResources(String serviceProviderUri, Resource sourceType) {
		// Each service type yields at most two target types, and the result is empty when nothing
		// applies.
		List<String> result = new ArrayList<String>(2);

		// Service types which services will accept certain kind of resource
		// types, if there are no service providers listed.
		if (serviceProviderUri.equals(OslcServiceType.OSLC_CM_2_0.getType())) {
			// if you are asked for a CM project then that should only be
			// referencable by change
			// requests.
			result.add(OslcV2ResourceType.OSLC_V2_CM_CHANGE_REQUEST.getType());
		} else if (serviceProviderUri.equals(OslcServiceType.OSLC_QM_2_0.getType())) {
			// In QM, a requirement source offers test cases and test script steps, a collection
			// source offers test plans, and any other source, including null, offers nothing.
			if (null != sourceType && OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT.getType().equals(sourceType.getURI())) {
				// You are just allowed to create test cases and test steps from
				// within the requirement.
				result.add(OslcV2ResourceType.OSLC_V2_QM_TEST_CASE.getType());
				result.add(OslcV2ResourceType.OSLC_V2_QM_TEST_SCRIPT_STEP.getType());
			} else if (null != sourceType
					&& OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT_COLLECTION.getType().equals(sourceType.getURI())) {
				// Test plans can be created from within a collection
				result.add(OslcV2ResourceType.OSLC_V2_QM_TEST_PLAN.getType());
			}
		} else if (serviceProviderUri.equals(OslcServiceType.OSLC_RM_2_0.getType())) {
			if (null != sourceType && OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT.getType().equals(sourceType.getURI())) {
				// You are allowed to create reqs from within the requirement.
				result.add(OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT.getType());
			} else if (null != sourceType
					&& OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT_COLLECTION.getType().equals(sourceType.getURI())) {
				// You are allowed to create collections from within a
				// collection
				result.add(OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT_COLLECTION.getType());
			}
		} else if (serviceProviderUri.equals(OslcServiceType.OSLC_AM_2_0.getType())) {
			result.add(OslcV2ResourceType.OSLC_V2_AM_RESOURCE.getType());
		} else if (serviceProviderUri.equals(OslcServiceType.OSLC_ASSET_2_0.getType())
				|| serviceProviderUri.equals(OslcServiceType.OSLC_CM_1_0.getType())
				|| serviceProviderUri.equals(OslcServiceType.OSLC_QM_1_0.getType())
				|| serviceProviderUri.equals(OslcServiceType.OSLC_RM_1_0.getType())
				|| serviceProviderUri.equals(OslcServiceType.OSLC_AM_1_0.getType())
				|| serviceProviderUri.equals(OslcServiceType.OSLC_ASSET_1_0.getType())
				|| serviceProviderUri.equals(OslcServiceType.OSLC_SCM_1_0.getType())) {

			// No target resource types are offered for these service types.
		} else {
			// This branch handles unlisted service types, including the empty string passed when a
			// link type has no service restriction. It follows the same rules as the RM branch.
			if (null != sourceType && OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT.getType().equals(sourceType.getURI())) {
				// You are allowed to create reqs from within the requirement.
				result.add(OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT.getType());
			} else if (null != sourceType
					&& OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT_COLLECTION.getType().equals(sourceType.getURI())) {
				// You are allowed to create collections from within a
				// collection
				result.add(OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT_COLLECTION.getType());
			}
		}
		return result;
	}

	/**
	 * The annotation appears before the Javadoc comment, so tools may not attach the inherited
	 * documentation to this method.
	 */
	@Override
	/**
	 * {@inheritDoc}
	 */
	public List<String> getTargetReources(String linkType, Resource sourceType) {
		List<String> targetResources = new ArrayList<String>();

		// The list stored by addLinkToServicesEntry is used as given. An empty list yields no
		// targets, while a missing entry falls back to the empty service type.
		List<String> serviceProviderUris = link2ServiceTypes.get(linkType);
		if (null != serviceProviderUris) {
			for (String sp : serviceProviderUris) {
				// Results from several providers are concatenated without removing duplicates.
				targetResources.addAll(getValidResources(sp, sourceType));
			}

		} else {
			// No service providers are listed for this link type, so make a
			// best guess based on the source type alone.
			targetResources.addAll(getValidResources("", sourceType));
		}

		return targetResources;
	}

	/**
	 * Add a DXL services configuration.
	 * 
	 * @param dxlServicesConfig
	 *            DXL services configuration to be added.
	 */
	@Override
	public void addDXLServicesConfig(DXLServicesConfigImpl dxlServicesConfig) {

		// DXL configs are keyed by name, so a later config with the same name replaces the earlier
		// one.
		dxlServices.put(dxlServicesConfig.getName(), dxlServicesConfig);
	}

	/**
	 * Adds a mapping for restricting a set of servers from a link type.
	 * 
	 * @param linkType
	 *            link type to add
	 * @param sps
	 *            serverURI which can service the link.
	 */
	@Override
	public void addLinkToServicesEntry(String linkType, List<String> sps) {
		// The caller's list is stored by reference, and changes the caller makes afterwards affect
		// getTargetReources.
		this.link2ServiceTypes.put(linkType, sps);
	}

	/**
	 * Get list of DXL services configuration.
	 * 
	 * @return list of DXL services configuration.
	 */
	@Override
	public Map<String, DXLServicesConfigImpl> getDXLServices() {
		// The live internal map is returned, so callers' changes alter this configuration.
		return dxlServices;
	}

	@Override
	public Map<String, String> getAllGCServers() {
		// The live map is returned. clearOSLCConfiguration never empties it.
		return globalConfigurationServers;
	}

	@Override
	public void addGCServersToConfig(String gcServerTitle, String gcConfigurationPickerURL) {
		// Servers are keyed by title, so a repeated title replaces the picker URL.
		globalConfigurationServers.put(gcServerTitle, gcConfigurationPickerURL);
	}

	/**
	 * Set of service providers.
	 */
	private Map<String, Provider> serviceProviderSet = new TreeMap<String, Provider>();

	/**
	 * Map of link types.
	 */
	private Map<String, List<CalmLinkConfigImpl>> linkTypes = new TreeMap<String, List<CalmLinkConfigImpl>>();

	/**
	 * Map of DXL Services.
	 */
	private Map<String, DXLServicesConfigImpl> dxlServices = new TreeMap<String, DXLServicesConfigImpl>();

	/**
	 * link types to providers which can service these. This serves to restrict
	 * the scope to which the specified link types can be created.
	 */
	private Map<String, List<String>> link2ServiceTypes = new TreeMap<String, List<String>>();

	/**
	 * Mapping between streams/baselines serverTitle and GC Config Picker URL.
	 */
	private Map<String, String> globalConfigurationServers = new HashMap<String, String>();

}
