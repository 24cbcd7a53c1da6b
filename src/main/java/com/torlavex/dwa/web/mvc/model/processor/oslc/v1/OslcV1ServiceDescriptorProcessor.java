/*
 * Answers GET requests for an OSLC V1 service description of one module, or of the default
 * repository when the request names no urn, as a Spring ModelAndView of named entries for a fixed
 * view. The constructor reads the base URI from the database configuration singleton and refuses
 * to build the processor if it is blank, because every URI in the model starts with it. get
 * resolves and checks the optional urn, chooses a title, derives one rdf:about URL and four
 * operation URIs, and fills the model. Any UncheckedException raised on that path is turned into
 * an error model instead of propagating.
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
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * 
 * A OSLC V1 Processor to handle requests for the OSLC V1
 * Service Descriptor Processor.
 * 
 *
 */
public class OslcV1ServiceDescriptorProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {
	/**
	 * Used to check that a requested urn is an existing module and to read the title shown in the
	 * description.
	 */
	private final RmREST rmRest;
	/**
	 * Set once in the constructor and never blank afterwards; it is the prefix of every URI this
	 * processor writes into the model.
	 */
	private final String baseUri;
	
	/**
	 * The urn is appended to this path after a "/", so each module gets its own rdf:about URL.
	 */
	private static final String SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI = "/rm/discovery/service";
	
	private static final String CALM_URI = "/rm/calm/v1";
	private static final String REST_URI = "/rm/rest";
	
	/**
	 * These three operation URIs carry the urn as a "?urn=" query parameter, while the factory URI
	 * below takes it as a "/" path segment.
	 */
	private static final String SELECT_REQUIREMENT_URI = CALM_URI + "/selectRequirement";
	private static final String CREATE_REQUIREMENT_URI = CALM_URI + "/createRequirement";
	private static final String SELECT_REQUIREMENT_COLLECTION_URI = CALM_URI + "/selectRequirementCollection";
	
	private static final String CREATE_REQUIREMENT_FACTORY_URI = REST_URI + "/requirementFactory";
	
	public OslcV1ServiceDescriptorProcessor(final RmREST rmRest) {
		this.rmRest = rmRest;
		
		final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		this.baseUri = databaseConfiguration.getDwaUri();
		
		// hasText rejects null, empty and whitespace-only values, so the processor never exists
		// with a base URI that would produce relative or "null"-prefixed links.
		if(!StringUtils.hasText(this.baseUri)) {
			LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
			
			throw (new OslcException(OslcException.Reason.INVALID_CONFIGURATION));
		}
	}
	
	@Override
	public Set<String> getSupportedRequestMethods() {
		// A new set is built on each call and wrapped unmodifiable, so callers cannot change what
		// this processor advertises; GET is the only method listed.
		final Set<String> supportedMethods = new HashSet<String>();
		
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
		
		final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
		return(unmodifiedMethods);
	}
	
	@Override
	public Set<String> getSupportedMimeTypes() {
		final Set<String> supportedMimeTypes = new TreeSet<String>();
		
		supportedMimeTypes.add(WebConstants.MimeType.XML_OSLC_1_SERVICE_DESCRIPTION.getIdentifier());

		final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
		return(unmodifiedMimeTypes);
	}
	
	@Override
	public String getVersion() {
		final String version = OslcVersion.V1.getVersion();
		return(version);
	}
	
	/**
	 * This method handles GET requests for the OSLC V1 Service Descriptor.
	 * The Spring Web MVC framework contains a model and view for the
	 * processed domain objects.
	 *
	 * @param	requestDetails 	A KeyValueStore representing some details
	 * 							about the request.
	 * @param	requestHeaders 	A KeyValueStore representing the request
	 * 							headers.
	 * @param	requestParams 	A KeyValuestore representing the request
	 * 							parameters.
	 * @return	A a Spring Web MVC model and view representing the OSLC V1
	 * 			Service Descriptor.
	 */
	@Override
	public ModelAndView get(final KeyValueStore<String, String> requestDetails, final KeyValueStore<String, String> requestHeaders, final KeyValueStore<String, String> requestParams) {
		// Two ways of attaching the urn: URN_PARAM makes a query string and URI_PARAM makes a path
		// segment.
		final String URN_PARAM = "?urn=";
		final String URI_PARAM = "/";
		
		// Passed unchanged into the model as WIDTH and HEIGHT.
		final String WIDTH = "600px";
		final String HEIGHT = "500px";
		
		ModelAndView modelAndView = null;
		
		try {
			// The urn may be null, which selects the default repository instead of a single
			// module.
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);
			
			String title = "";
			
			if(urn != null) {
				// The module type and its existence are checked before its title is read; an
				// UncheckedException from any call in this block is caught below.
				RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.MODULE, urn, "urn", "");
				RequestUtils.verifyResourceExists(this.rmRest, Address.DestinationType.MODULE, urn);
				
				title = rmRest.getTitle(urn);
			} else {
				title = rmRest.getDefaultRepositoryName();
			}
			
			// Both suffixes are empty without a urn; with urn U, rdfAboutUrl is base +
			// "/rm/discovery/service/" + U and selectRequirementUri is base +
			// "/rm/calm/v1/selectRequirement?urn=" + U.
			final String uriQueryStringParam = urn == null ? "" : (URI_PARAM + urn.toUrnString());
			final String urnQueryStringParam = urn == null ? "" : (URN_PARAM + urn.toUrnString());
			
			final String rdfAboutUrl = (this.baseUri + SERVICE_DISCOVERY_SERVICE_DESCRIPTOR_URI + uriQueryStringParam);
			
			final String selectRequirementUri = (this.baseUri + SELECT_REQUIREMENT_URI + urnQueryStringParam);
			final String createRequirementUri = (this.baseUri + CREATE_REQUIREMENT_URI + urnQueryStringParam);
			final String selectRequirementCollectionUri = (this.baseUri + SELECT_REQUIREMENT_COLLECTION_URI + urnQueryStringParam);
			final String requirementFactoryUri = (this.baseUri + CREATE_REQUIREMENT_FACTORY_URI + uriQueryStringParam);
			
			modelAndView = new ModelAndView(WebConstants.GetOslcV1ServiceDescriptorViewDefinition.VIEW_NAME);
			
			// The content type matches the only type returned by getSupportedMimeTypes.
			modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_OSLC_1_SERVICE_DESCRIPTION.getIdentifier());
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			
			modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
			
			modelAndView.addObject("TITLE", title);
			
			modelAndView.addObject("SELECT_REQUIREMENT_URI", selectRequirementUri);
			modelAndView.addObject("CREATE_REQUIREMENT_URI", createRequirementUri);
			modelAndView.addObject("SELECT_REQUIREMENT_COLLECTION_URI", selectRequirementCollectionUri);
			modelAndView.addObject("REQUIREMENT_FACTORY_URI", requirementFactoryUri);
			
			modelAndView.addObject("WIDTH", WIDTH);
			modelAndView.addObject("HEIGHT", HEIGHT);
		} catch(final UncheckedException ue) {
			// On failure, the response type switches to plain RDF XML, and the same additional
			// headers are still attached.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
		}
		
		return(modelAndView);
	}
}
