package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.torlavex.dwa.web.mvc.controller.RmController;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmREST;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * An abstract class for processing HTTP requests made to the
 * {@code calm/linkrendering} context. Request processors can be extended for
 * different levels of requests (1, 1.2, and 2/3).
 * 
 */
public abstract class AbstractLinkRenderingLevel1Processor
	extends AbstractOslcRequestProcessor
	implements LinkRenderingProcessor {

	private final RmREST rmRest;

	/**
	 * Constructor for the level 1 link rendering request processor.
	 * 
	 * @param rmRest a facade for the REST-based methods of the DWA core
	 *        libraries
	 */
	public AbstractLinkRenderingLevel1Processor(RmREST rmRest) {
		this.rmRest = rmRest;
	}

	/**
	 * A utility method to make the level 1 request method less cluttered.
	 * 
	 * @param linkRenderingContentUrl the base Url to the link rendering content
	 * @return the Url for the link rendering content reference.
	 */
	protected String getLinkRenderingContentUrl(String linkRenderingContentUrl) {
		final String LINK_RENDERING_CONTENT_URI = "/calm/linkrenderingcontent";

		// When the concept or versioned URI carries an encoded query marker, it is turned into the
		// content path plus a real query and the whole URL is decoded; otherwise the "/rm/"
		// segment is rewritten to the content path with the URN as a query parameter.
		if (linkRenderingContentUrl.contains("/%3F")) // encoded query marker: rewrite and decode
		{
			linkRenderingContentUrl =
				StringUtils.replace(linkRenderingContentUrl, "/%3F",
					LINK_RENDERING_CONTENT_URI + "?");

			try {
				// Decoding happens after the rewrite, so any other percent-escapes in the URL are
				// decoded too, not only the query marker.
				linkRenderingContentUrl =
					URLDecoder.decode(linkRenderingContentUrl, "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				LogSystem
					.warn(
						RmController.class,
						"Unable to decode the doors resource uri fragment for uri: <{0}>",
						linkRenderingContentUrl);
				// UTF-8 is always supported by the JVM, so this branch is reached only if the
				// runtime lacks it; the caller then gets an HTTP error rather than a half-built
				// URL.
				throw new HttpException(
					HttpException.Reason.URL_HANDLING_EXCEPTION);
			}
		}
		else {
			linkRenderingContentUrl =
				StringUtils.replace(linkRenderingContentUrl, "/rm/",
					"/rm" + LINK_RENDERING_CONTENT_URI + "?urn=");
		}

		// Applied on both branches, so a view suffix becomes a query parameter; for example
		// ".../rm/X/view:V" turns into ".../rm/calm/linkrenderingcontent?urn=X&view=V".
		linkRenderingContentUrl =
			StringUtils.replace(linkRenderingContentUrl, "/view:", "&view=");

		return linkRenderingContentUrl;
	}

	protected void setCommonProperties(ModelAndView modelAndView,
		TorlavexUrn urn, String view, Address.DestinationType addressType) {
		final DatabaseConfiguration databaseConfiguration =
			DatabaseConfigurationImpl.getInstance();

		final String baseUri = databaseConfiguration.getDwaUri();
		String configurationContext = null;
		String linkRenderingUri;

		// The icon URL is built from this base, so a blank DWA URI is treated as a configuration
		// error before any link is resolved.
		if (!StringUtils.hasText(baseUri)) {
			LogSystem.error(getClass(), "The Database Configuration values are "
				+ "either invalid or have not been set.");
			throw new OslcException(
				OslcException.Reason.INVALID_CONFIGURATION);
		}

		configurationContext =
			(String) modelAndView.getModel().get("configContext");

		// A non-empty configuration context set by the controller selects a versioned URL; null or
		// empty falls back to the unversioned concept URI.
		if ((configurationContext != null) && !configurationContext.isEmpty()) {
			linkRenderingUri =
				rmRest.getVersionedUrl(urn, view, configurationContext);
		}
		else {
			linkRenderingUri = rmRest.getConceptUri(urn, view);
		}

		final String linkRenderingContentUrl =
			getLinkRenderingContentUrl(linkRenderingUri);

		// The content URL already holds a query string from the rewrite above, so the hover and
		// version parameters are appended with "&".
		final String smallLinkRenderingContentUrl =
			linkRenderingContentUrl + "&hover=small&" + "version" + "="
				+ getVersion();

		final String largeLinkRenderingContentUrl =
			linkRenderingContentUrl + "&hover=large&" + "version" + "="
				+ getVersion();

		// These model keys and preview sizes are read by the rendering view, so renaming a key
		// breaks the page.
		modelAndView.addObject("RDF_ABOUT_URL", linkRenderingUri);
		modelAndView.addObject("ICON_URL", baseUri + "/images/doc-doors.gif");
		modelAndView.addObject("SMALL_PREVIEW_URL",
			smallLinkRenderingContentUrl);
		modelAndView.addObject("LARGE_PREVIEW_URL",
			largeLinkRenderingContentUrl);
		modelAndView.addObject("LARGE_PREVIEW_HEIGHT", Integer.valueOf(500));
		modelAndView.addObject("LARGE_PREVIEW_WIDTH", Integer.valueOf(600));
		modelAndView.addObject("SMALL_PREVIEW_HEIGHT", Integer.valueOf(350));
		modelAndView.addObject("SMALL_PREVIEW_WIDTH", Integer.valueOf(600));
	}

} // end class AbstractLinkRenderingLevel1Processor
