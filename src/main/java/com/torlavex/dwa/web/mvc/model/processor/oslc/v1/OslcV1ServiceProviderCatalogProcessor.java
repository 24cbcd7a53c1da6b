/*
 * Answers GET requests for an OSLC V1 service provider catalog, rooted at one container or, when
 * no urn is given, at the root of the default repository. get resolves and checks the optional
 * urn, finds the parent GUID and title, then populate walks the parent's direct children. Folders
 * and projects go into one map as nested catalogs, and documents go into another as service
 * providers, each keyed by a URI built from the shared base URI. Both maps and the URIs go into a
 * Spring ModelAndView. An UncheckedException from any step becomes an error model.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 *
 * Processor to handle requests for OSLC V1 Service Provider Catalogs.
 *
 *
 */
public class OslcV1ServiceProviderCatalogProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {
	/**
	 * Resolves GUIDs and URNs and lists child nodes; rmRest below validates the urn and supplies
	 * titles.
	 */
	private final RmCore rmCore;
	
	private final RmREST rmRest;
	
	/**
	 * The service path is the same one the service descriptor processor uses for rdf:about, so
	 * provider entries point at those descriptions.
	 */
	private final String SERVICE_DISCOVERY_CATALOG_URI = "/rm/discovery/catalog";
	private final String SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI = "/rm/discovery/service";
	
	/**
	 * The urn is appended to a path as a segment after this "/", never as a query parameter.
	 */
	private final String URN_PARAM = "/";
	
	private final String baseUri;
	
	public OslcV1ServiceProviderCatalogProcessor(final RmCore rmCore, final RmREST rmRest) {
		this.rmCore = rmCore;
		
		this.rmRest = rmRest;
		
		final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		this.baseUri = databaseConfiguration.getDwaUri();
		
		// Same check as the descriptor processor: a blank base URI stops construction, so URIs are
		// never built without a prefix.
		if(!StringUtils.hasText(this.baseUri)) {
			LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
			
			throw (new OslcException(OslcException.Reason.INVALID_CONFIGURATION));
		}
	}
	
	@Override
	public Set<String> getSupportedRequestMethods() {
		final Set<String> supportedMethods = new HashSet<String>();
		
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
		
		final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
		return(unmodifiedMethods);
	}
	
	@Override
	public Set<String> getSupportedMimeTypes() {
		// Whichever listed type the request matched, a successful get always sets CONTENT_TYPE to
		// the service provider catalog type.
		final Set<String> supportedMimeTypes = new TreeSet<String>();
		
		supportedMimeTypes.add("");
		supportedMimeTypes.add(WebConstants.MimeType.XML_SERVICE_PROVIDER_CATALOG.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());

		final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
		return(unmodifiedMimeTypes);
	}
	
	@Override
	public String getVersion() {
		final String version = OslcVersion.V1.getVersion();
		return(version);
	}
	
	@Override
	public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
		ModelAndView modelAndView = null;
		
		try {
			final TorlavexUrn parentUrn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);
			
			// isTopLevel controls where the walk starts and whether populate adds a provider entry
			// for the repository itself.
			final boolean isTopLevel = (parentUrn == null);
			
			if(!isTopLevel) {
				RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.CONTAINER, parentUrn, "urn", "");
				RequestUtils.verifyResourceExists(this.rmRest, Address.DestinationType.CONTAINER, parentUrn);
			}
			
			final Map<String, String> rmServiceProviderCatalogs = new HashMap<String, String>();
			final Map<String, String> rmServiceProviders = new HashMap<String, String>();

			// With no urn, the walk starts at the root GUID of the default repository; otherwise
			// it starts at the container's own GUID, which was checked to exist above.
			final Guid parentGuid = (parentUrn == null) ? this.rmCore.getRootGuid(this.rmRest.getDefaultRepositoryUrn()) : this.rmCore.getGuid(parentUrn);
			
			final String parentTitle = this.rmRest.getTitle(parentGuid);
			
			populate(parentTitle, parentGuid, rmServiceProviderCatalogs, rmServiceProviders, isTopLevel);
			
			// With urn U this gives base + "/rm/discovery/catalog/" + U; without a urn it is the
			// bare catalog path.
			final String urnQueryStringParam = (parentUrn == null) ? "" : (this.URN_PARAM + parentUrn.toUrnString());
	        final String rdfAboutUrl = (this.baseUri + this.SERVICE_DISCOVERY_CATALOG_URI + urnQueryStringParam);
			
			// Creates the model and view.
			modelAndView = new ModelAndView(WebConstants.GetOslcV1ServiceProviderCatalogViewDefinition.VIEW_NAME);
			
			// Puts content items that should be added to the HTTP response in the data model.
			modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_SERVICE_PROVIDER_CATALOG.getIdentifier());
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
	        modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
			
	        modelAndView.addObject("TITLE", parentTitle);
	        
	        modelAndView.addObject("SERVICE_PROVIDER_CATALOGS", rmServiceProviderCatalogs);
	        modelAndView.addObject("SERVICE_PROVIDERS", rmServiceProviders);
	        
	        // The bare base URI, with no path or urn added.
	        modelAndView.addObject("DETAILS_URI", this.baseUri);
		} catch(final UncheckedException ue) {
			// The error model uses the RDF XML type, not the catalog type set on success.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
		}
		
		return(modelAndView);
	}
	
	/**
	 * Fills the two maps in place with URI-to-title pairs for the parent's direct children only,
	 * without recursing. Because the maps are keyed by URI, a repeated URN overwrites the earlier
	 * title, and HashMap gives no iteration order. The first argument to getChildren is null and
	 * the third is false.
	 */
	private void populate(final String parentTitle, final Guid parentGuid, final Map<String, String> rmServiceProviderCatalogs, final Map<String, String> rmServiceProviders, final boolean isTopLevel) {
		final NodeResults<TreeNode> children = this.rmCore.getChildren(null, parentGuid, false);

		final Iterator<TreeNode> childrenItr = children.getNodes().iterator();

		while(childrenItr.hasNext()) {
			final TreeNode node = childrenItr.next();

			// Nodes that are neither folders nor projects are skipped by the continue, except
			// documents, which become service providers; folders and projects fall through and
			// become catalogs.
			if(!node.getType().equals(Node.Type.FOLDER) && !node.getType().equals(Node.Type.PROJECT)) {
				if(node.getType().equals(Node.Type.DOCUMENT)) {
					final Urn serviceUrn = this.rmCore.getUrn(node.getGuid());
					
					final String serviceTitle = node.getPrimaryAttributeValue();
					
					// For example, a document with URN D maps base + "/rm/discovery/service/" + D
					// to its primary attribute value.
					rmServiceProviders.put((this.baseUri + this.SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI + this.URN_PARAM + serviceUrn.toUrnString()), serviceTitle);
				}
				
				continue;
			}

			final Urn catalogUrn = this.rmCore.getUrn(node.getGuid());
			
			final String catalogTitle = node.getPrimaryAttributeValue();
			
			// A folder or project with URN C maps base + "/rm/discovery/catalog/" + C, which is
			// this processor's own URI for C, so following it lists the next level down.
			rmServiceProviderCatalogs.put((this.baseUri + this.SERVICE_DISCOVERY_CATALOG_URI + this.URN_PARAM + catalogUrn.toUrnString()), catalogTitle);
		}
		
		// Only at the top level, one more provider is added: the descriptor URI with no urn
		// suffix, which the descriptor processor answers for the default repository, titled with
		// the root's title.
		if(isTopLevel) {
			rmServiceProviders.put(this.baseUri + this.SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI, parentTitle);
		}
	}
}
