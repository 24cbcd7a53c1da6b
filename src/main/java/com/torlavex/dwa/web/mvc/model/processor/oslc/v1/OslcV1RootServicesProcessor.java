/*
 * Answers OSLC V1 root services discovery, accepting only GET requests. Each call reads the DWA
 * base URI from the singleton database configuration and derives the rootservices about URL, the
 * service provider catalog URL and the OAuth configuration details from it. The title comes from
 * the default repository name in rmRest. All of these go into one model for the rootservices view.
 * A blank base URI is logged and raises an OslcException, and any UncheckedException becomes an
 * error view typed as RDF XML.
 */
package com.torlavex.dwa.web.mvc.model.processor.oslc.v1;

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
 * OSLC V1 Service Discovery processor.
 */
public class OslcV1RootServicesProcessor extends
		AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {

	/*
	 * Member
	 */
	private final RmREST rmRest;

	public OslcV1RootServicesProcessor(final RmREST rmRest) {
		this.rmRest = rmRest;
	}

	@Override
	public Set<String> getSupportedRequestMethods() {

		final Set<String> supportedMethods = new HashSet<String>();
		// GET is the only method listed, the same read-only pattern as the requirement processor.
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

		final Set<String> unmodifiedMethods = Collections
				.unmodifiableSet(supportedMethods);

		return unmodifiedMethods;
	}

	@Override
	public Set<String> getSupportedMimeTypes() {

		// The sorted set accepts RDF XML, XML, HTML, XHTML and the wildcard type, so one handler
		// serves several kinds of Accept header.
		final Set<String> supportedMimeTypes = new TreeSet<String>();

		supportedMimeTypes.add("");
		supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.TEXT_HTML.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.APPLICATION_XHTML
				.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.WILDCARD.getIdentifier());

		final Set<String> unmodifiedMimeTypes = Collections
				.unmodifiableSet(supportedMimeTypes);

		return unmodifiedMimeTypes;
	}

	@Override
	public String getVersion() {
		return OslcVersion.V1.getVersion();
	}

	@Override
	public ModelAndView get(final KeyValueStore<String, String> requestDetails,
			final KeyValueStore<String, String> requestHeaders,
			final KeyValueStore<String, String> requestParams) {

		// base URI = Configured DWA domain name + service discovery root
		// service.
		final String SERVICE_DISCOVERY_ROOTSERVICES_URI = "/public/rootservices";
		// Both constants are appended directly to the configured base URI. For a base B, the about
		// URL is B + "/public/rootservices" and the catalog URL is B + "/rm/discovery/catalog", so
		// B must not end in a slash or the result will hold two.
		final String SERVICE_DISCOVERY_CATALOG_URI = "/rm/discovery/catalog";

		ModelAndView modelAndView = null;

		try {
			// Retrieve the DWA Uri from the database configuration
			DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl
					.getInstance();
			// The base URI is read on every request, so changes to the database configuration show
			// up without rebuilding this processor.
			final String baseUri = databaseConfiguration.getDwaUri();
			// hasText rejects null, empty and whitespace-only values alike, so each of them leads
			// to the logged configuration error.
			if (!StringUtils.hasText(baseUri)) {
				LogSystem
						.error(this.getClass(),
								"The Database Configuration values are either invalid or have not been set.",
								new Object[0]);
				// This is thrown after the error is logged, and it stops the model from being
				// built with an unusable base URI.
				throw new OslcException(
						OslcException.Reason.INVALID_CONFIGURATION, new Object[0]);
			}
			// The OAuth details are built from the same base URI as the discovery URLs, so all
			// advertised endpoints share one host and prefix.
			OAuthV1ConfigurationDetails oauthConfigurationDetails = new OAuthV1ConfigurationDetails(
					baseUri);

			final String rdfAboutUrl = baseUri + SERVICE_DISCOVERY_ROOTSERVICES_URI;

			// The title is whatever rmRest reports as the default repository name.
			final String title = this.rmRest.getDefaultRepositoryName();

			final String serviceProviderCatalogUrl = baseUri
					+ SERVICE_DISCOVERY_CATALOG_URI;

			// The view reads these keys by name. CONTENT_TYPE is always RDF XML, whatever the
			// request asked for.
			modelAndView = new ModelAndView(
					WebConstants.GetOslcV1RootServicesViewDefinition.VIEW_NAME);

			modelAndView.addObject("CONTENT_TYPE",
					WebConstants.MimeType.XML_RDF.getIdentifier());
			modelAndView.addObject("ADDITIONAL_HEADERS",
					this.getAdditionalHeaders());
			modelAndView
					.addObject(
							"OAUTH_CONFIGURATION_DETAILS",
							oauthConfigurationDetails);
			modelAndView
					.addObject(
							"RDF_ABOUT_URL",
							rdfAboutUrl);

			modelAndView.addObject(
					"TITLE", title);
			modelAndView
					.addObject(
							"SERVICE_PROVIDER_CATALOG_URL",
							serviceProviderCatalogUrl);

		} catch (final UncheckedException ue) {

			// The error view keeps RDF XML and the additional headers, the same as in the
			// requirement handlers.
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue,
					WebConstants.MimeType.XML_RDF.getIdentifier(),
					this.getAdditionalHeaders());
		}

		return modelAndView;
	}
}
