/*
 * Answers the OSLC v2 root services discovery request with a document of fixed endpoint URLs for
 * this server. get() reads the server's base URI from the database configuration singleton and
 * fails with an invalid configuration error if it is blank. It then appends constant paths to it
 * and adds OAuth details and the default repository name as the title. Both the normal and the
 * error response use XML RDF as the content type, whatever the Accept header asks for.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.exception.UncheckedException;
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
 * The only state is the injected RmREST, used to read the repository name for the title.
 */
public class OslcV2RootServicesProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {

    //Private data members
    private final RmREST rmRest;
    
    public OslcV2RootServicesProcessor(RmREST rmRest) {
        this.rmRest = rmRest;
    }

    /**
     * Only GET is reported. A new unmodifiable set is built on each call, so callers cannot change
     * what later calls return.
     */
    @Override
    public Set<String> getSupportedRequestMethods() {
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    /**
     * A TreeSet keeps the entries sorted. The set holds an empty string alongside the listed media
     * types, and it is wrapped so callers cannot add to it.
     */
    @Override
    public Set<String> getSupportedMimeTypes() {
        Set<String> supportedMimeTypes = new TreeSet<String>();
        supportedMimeTypes.add("");
        supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML.getIdentifier());
        supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());
        Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
        return unmodifiedMimeTypes;

    }

    @Override
    public String getVersion() {
        return OslcVersion.V2.getVersion();
    }
    
    @Override
    public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders,
            KeyValueStore<String, String> requestParams) {
        
        // These relative paths are joined to the base URI as they stand, with no separator
        // handling. A base of X gives X + "/rm/trs", and a base that ends in a slash gives a
        // double slash.
        final String SERVICE_DISCOVERY_ROOTSERVICES_URI = "/public/rootservices";
        final String SERVICE_DISCOVERY_CATALOG_URI = "/rm/discovery/catalog";
        final String TRACKED_RESOURCE_SET_URI = "/rm/trs";
        final String TRACKED_RESOURCE_SET_V2_URI = "/rm/trs2";
        final String JAZZ_REGISTRATION_URI = "/public/registration";
        
        ModelAndView modelAndView = null;
        
        try {
            // Retrieve the base uri for fetching request
            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            // The base URI comes from the configuration singleton rather than the request, so
            // every client sees the same URLs whichever host name it used.
            String baseUri = databaseConfiguration.getDwaUri();
            
            // hasText rejects null, empty and whitespace-only values. The error is logged before
            // the exception is thrown, so a blank configuration never yields URLs built on a
            // missing base.
            if(!StringUtils.hasText(baseUri)){
                LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
                throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
            }
            
           //Create the OAuth configuration details
            OAuthV1ConfigurationDetails oauthConfigurationDetails = new OAuthV1ConfigurationDetails(baseUri);
          
            //Build other aspects of the RDF header
            String rdfAboutUrl  = baseUri + SERVICE_DISCOVERY_ROOTSERVICES_URI;
            // The title is the repository name from rmRest, not a value derived from the request.
            String title        = rmRest.getDefaultRepositoryName();
            String serviceProviderCatalogUrl = baseUri + SERVICE_DISCOVERY_CATALOG_URI;
            String trackedResourceSetUrl = baseUri + TRACKED_RESOURCE_SET_URI;
            String trackedResourceSetV2Url = baseUri + TRACKED_RESOURCE_SET_V2_URI;
            String jazzRegistrationUrl = baseUri + JAZZ_REGISTRATION_URI;
            
            modelAndView = new ModelAndView(WebConstants.GetOslcV2RootServicesViewDefinition.VIEW_NAME);
            // The content type is fixed to XML RDF here, unlike the resource shape processors,
            // which choose it from the Accept header.
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
            modelAndView.addObject("OAUTH_CONFIGURATION_DETAILS", oauthConfigurationDetails);
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("TITLE", title);
            modelAndView.addObject("SERVICE_PROVIDER_CATALOG_URL", serviceProviderCatalogUrl);
            modelAndView.addObject("TRACKED_RESOURCE_SET_URL", trackedResourceSetUrl);
            modelAndView.addObject("TRACKED_RESOURCE_SET_V2_URL", trackedResourceSetV2Url);
            modelAndView.addObject("JAZZ_REGISTRATION_URL", jazzRegistrationUrl);
            
        }
        catch (UncheckedException ue) {
            // The error model also uses XML RDF, so clients always receive one format from this
            // endpoint.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
                    WebConstants.MimeType.XML_RDF.getIdentifier(), getAdditionalHeaders());
        }
        
        return modelAndView;
    }
    

}
