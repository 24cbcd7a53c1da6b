/*
 * Builds the Jazz SCR document, which points a Jazz server at this server's discovery endpoints.
 * get checks the configured base URI and appends a fixed relative path for each endpoint. It then
 * puts the resulting URLs, plus the default repository name as the title, into a view model. The
 * repository client is injected through the constructor and is used only for that title. Only GET
 * is advertised, the response is XML RDF, and an UncheckedException becomes an error view.
 */
package com.torlavex.dwa.web.mvc.model.processor.jazz;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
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
 * Processor for the Jazz public SCR document, which lists the DWA discovery URLs.
 */
public class JazzScrProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {

    /**
     * Set once in the constructor. get calls it on each request to fetch the repository name used
     * as the document title.
     */
    private final RmREST rmRest;

    public JazzScrProcessor( RmREST rmRest) {
        this.rmRest = rmRest;
    }

    @Override
    public Set<String> getSupportedRequestMethods() {
        // Only GET is advertised. The set is rebuilt and wrapped read-only on each call.
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    @Override
    public Set<String> getSupportedMimeTypes() {
        // TreeSet keeps the advertised mime types sorted. The set is rebuilt and wrapped read-only
        // on each call.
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
    public ModelAndView get(KeyValueStore<String, String> requestDetails,
            KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {

        // These relative paths are joined to the base URI. The application-about and registration
        // paths match the ones the publisher and registration processors use to build their own
        // about URLs.
        String JAZZ_SCR_URI = "/public/scr";
        String ROOTSERVICES_URI = "/public/rootservices";
        String APPLICATION_ABOUT_URI = "/public/application-about";
        String JAZZ_REGISTRATION_URI = "/public/registration";
        String SERVICE_PROVIDER_URI = "/rm/discovery/catalog";
        String TRACKED_RESOURCE_SET_URI = "/rm/trs";
        String TRACKED_RESOURCE_SET_V2_URI = "/rm/trs2";

        ModelAndView modelAndView = null;
        try {
            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            String baseUri = databaseConfiguration.getDwaUri();

            // This check runs before any URL is built or the repository is queried. A blank base
            // would otherwise leave bare paths such as /public/scr in the document.
            if ( !StringUtils.hasText(baseUri) ) {
                LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
                throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
            }

            // The repository name is fetched only after the URI check passes, so a misconfigured
            // base never triggers a repository call. For base B the about URL is B/public/scr and
            // the context root is B itself.
            String title = rmRest.getDefaultRepositoryName();
            String rdfAboutUrl =  baseUri + JAZZ_SCR_URI;
            String contextRootUrl = baseUri;
            String rootservicesUrl = baseUri + ROOTSERVICES_URI;
            String jazzRegistrationUrl = baseUri + JAZZ_REGISTRATION_URI;
            String serviceProviderUrl =  baseUri + SERVICE_PROVIDER_URI;
            String applicationAboutUrl = baseUri + APPLICATION_ABOUT_URI;
            String trackedResourceSetUrl = baseUri + TRACKED_RESOURCE_SET_URI;
            String trackedResourceSetV2Url = baseUri + TRACKED_RESOURCE_SET_V2_URI;

            modelAndView = new ModelAndView(WebConstants.GetJazzScrViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("CONTEXT_ROOT_URL", contextRootUrl);
            modelAndView.addObject("ROOTSERVICES_URL", rootservicesUrl);
            modelAndView.addObject("JAZZ_REGISTRATION_URL", jazzRegistrationUrl);
            modelAndView.addObject("SERVICE_PROVIDER_URL", serviceProviderUrl);
            modelAndView.addObject("APPLICATION_ABOUT_URL", applicationAboutUrl);
            modelAndView.addObject("TRACKED_RESOURCE_SET_URL", trackedResourceSetUrl);
            modelAndView.addObject("TRACKED_RESOURCE_SET_V2_URL", trackedResourceSetV2Url);
            modelAndView.addObject("TITLE", title);

        } catch (UncheckedException ue) {
            // An UncheckedException from the block, including one from the repository lookup,
            // becomes an error view that keeps the XML RDF content type and additional headers.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), this.getAdditionalHeaders());
        }
        return modelAndView;
    }
}
