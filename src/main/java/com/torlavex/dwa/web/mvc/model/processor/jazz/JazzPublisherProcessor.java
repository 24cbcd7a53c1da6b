/*
 * Builds the publisher description that Jazz discovery reads. get reads the configured base URI
 * and stops with an error view when it is blank. Otherwise it derives the about URL and icon URL
 * from that URI and fills a view model with them, a fixed identifier and description, and a title
 * that carries the configured version. The other overrides tell callers which request method, mime
 * types and version this processor answers to. Both configuration singletons are read again on
 * every call, so a changed base URI or version shows up on the next request.
 */
package com.torlavex.dwa.web.mvc.model.processor.jazz;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Processor for the Jazz public publisher response.
 */
public class JazzPublisherProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {

    @Override
    public Set<String> getSupportedRequestMethods() {
        // A new set is built on each call and wrapped read-only, so callers cannot alter what the
        // processor advertises. GET is the only entry.
        Set<String> supportedMethods = new HashSet<String>();
        supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());
        Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
        return unmodifiedMethods;
    }

    @Override
    public Set<String> getSupportedMimeTypes() {
        // TreeSet keeps the advertised mime types in sorted order. The set is rebuilt and wrapped
        // read-only on each call.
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
                            KeyValueStore<String, String> requestHeaders,
                            KeyValueStore<String, String> requestParams) {

        // This relative path is appended to the base URI. For base B the about URL becomes
        // B/public/application-about, which is the same path the SCR processor publishes as its
        // application-about link.
        String PUBLISHER_URI = "/public/application-about";
        ModelAndView modelAndView = null;
        try {
            DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
            String baseUri = databaseConfiguration.getDwaUri();
            // hasText rejects null, empty and whitespace-only values. The check is needed because
            // every URL built below is a plain concatenation with this base.
            if ( !StringUtils.hasText(baseUri) ) {
                LogSystem.error(getClass(), "The Database Configuration values are either invalid or have not been set.");
                throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION);
            }

            String rdfAboutUrl = baseUri + PUBLISHER_URI;
            String icon = baseUri + "/images/RDOORS.gif";
            String version = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.DWA_VERSION);
            // With version X configured, a space and X are appended to the title. With no version
            // set, the title stays the bare name and VERSION in the model is null.
            String title = "IBM Rational DOORS" + (version == null ? "" : " "+version);
            String description = "Requirements Management";
            String identifier = "http://jazz.net/application/rm";

            // The content type is set to XML RDF whichever of the advertised mime types the
            // request asked for.
            modelAndView = new ModelAndView(WebConstants.GetJazzPublisherViewDefinition.VIEW_NAME);
            modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.XML_RDF.getIdentifier());
            modelAndView.addObject("ADDITIONAL_HEADERS", this.getAdditionalHeaders());
            modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
            modelAndView.addObject("ICON", icon);
            modelAndView.addObject("IDENTIFIER", identifier);
            modelAndView.addObject("VERSION", version);
            modelAndView.addObject("TITLE", title);
            modelAndView.addObject("DESCRIPTION", description);

        } catch (UncheckedException ue) {
            // Any UncheckedException raised in the block, including one from configuration lookup,
            // becomes an error view. That view keeps the XML RDF content type and the same
            // additional headers.
            modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.MimeType.XML_RDF.getIdentifier(), this.getAdditionalHeaders());
        }
        return modelAndView;
    }
}
