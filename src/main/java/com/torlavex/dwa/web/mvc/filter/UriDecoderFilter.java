/*
 * Maps the incoming request path to an internal location and forwards the request there, so this
 * filter does not call the next filter in the chain. A path holding an escaped "/%3F" must carry
 * exactly one urn parameter, which becomes "/rm/" plus the urn; any other path has its "/rdm/"
 * segments rewritten to "/rm/". When the REDIRECT_RDM_REQUESTS property is false, the request goes
 * instead to movedPermanentlyUrl, with the absolute location stored as a request attribute. If
 * building the location throws an UncheckedException, the exception is stored as an attribute and
 * the request is forwarded to errorUrl.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.widget.WebConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.ui.SpringSecurityFilter;

public class UriDecoderFilter extends SpringSecurityFilter {

	// "/rdm/" prefix constant
	private static final String RDM_PREFIX = "/rdm/";
	// "/rm/" prefix constant
	private static final String RM_PREFIX = "/rm/";
	// URN parameter constant
	private static final String URN_PARAM = "urn";

	protected static final Logger logger = LogManager.getLogger(UriDecoderFilter.class);

	/**
	 * Forward target used when building the location throws an UncheckedException; set through
	 * setErrorUrl.
	 */
	private String errorUrl;
	/**
	 * Forward target used when RDM redirection is disabled; the page reads the location request
	 * attribute.
	 */
	private String movedPermanentlyUrl;

    /**
     * @param errorUrl          the errorUrl to set
     */
    public void setErrorUrl(String errorUrl) {
    	this.errorUrl = errorUrl;
    }

    public void setMovedPermanentlyUrl(String movedPermanentlyUrl) {
    	this.movedPermanentlyUrl = movedPermanentlyUrl;
    }

	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			// The servlet API applies the encoding only if it is set before the body or parameters
			// are first read, so this runs ahead of logging, which reads parameters.
			request.setCharacterEncoding("UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			LogSystem.error(this.getClass(), "Invalid Encoding from Http Request", new Object[0]);
		}

		String uri = request.getRequestURI();
		
		try {
			logRequest(request);
			// Built before the property check because both branches need it.
			String locationUrl = createLocationUrl(uri, request.getContextPath());

			// move permanently when redirecting is disabled
			if(!isRedirectRdmRequestsEnabled()){
				String urlPrefix = RequestUtils.getContextUrl(request);

				// Makes the relative location absolute, e.g. a context URL plus "/rm/urn:x" gives
				// that URL ending in "/rm/urn:x".
				locationUrl = urlPrefix + locationUrl;
				request.setAttribute(WebConstants.HttpParameter.location.name(), locationUrl);
				response.addHeader("accept", WebConstants.MimeType.TEXT_HTML.name());
				RequestDispatcher dispatcher = request.getRequestDispatcher(movedPermanentlyUrl);
				dispatcher.forward(request, response);
				return;
			}

			// continue with redirect request
			RequestDispatcher dispatcher = request.getRequestDispatcher(locationUrl);
			dispatcher.forward(request, response);
			return;
		} catch (UncheckedException ex) {

			// The error page reads the exception from this attribute.
			request.setAttribute(WebConstants.HttpParameter.exception.name(), ex);
			RequestDispatcher dispatcher = request.getRequestDispatcher(errorUrl);
			dispatcher.forward(request, response);
			return;
		}
	}

	/**
	 * Create the internal <code>ReqM</code> location URL.
	 * @param uri The request URI.
	 * @param contextPath The request context path.
	 * @return The location URL.
	 */
	private String createLocationUrl(String uri, String contextPath) {

		// Overwritten on both branches; a failing urn check throws instead of returning this.
		String locationUrl = "";
		// "/%3F" denotes a url that has parameters
		if(uri.contains("/%3F")) {

			// Only accept parameters when there is a "doors resource uri" (ie: ?/urn:torlavex....)
			String doorsResourceUriFragment =  UriUtils.getEscapedUriFragment(uri);

			// Split out the parameters key/value pairs
			KeyValueStore<String, String> doorsResourceUriParameters =
				(KeyValueStore<String, String>) new KeyValueStringStore();
			// Splits pairs on "&" and each pair on "=", e.g. "urn=a&v=b" gives urn to [a] and v to
			// [b].
			doorsResourceUriParameters.parseKeyValue(doorsResourceUriFragment,
					"&", "=");

			// Fetch the "urn" parameter
			Collection<String> urnParamValues = doorsResourceUriParameters.getValues(URN_PARAM);

			// there should be one (and only one) urn parameter
			if (urnParamValues == null) {
				LogSystem.debug(this.getClass(),
						"Error creating the internal url for <{0}> because the urn parameter is missing.",
						new Object[] { uri });
				// Reached when the fragment has no urn key at all.
				throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY,
						new Object[] { URN_PARAM });
			}
			else if (urnParamValues.size() != 1) {
				// Rejects repeated keys, e.g. "urn=a&urn=b" gives two values and is refused.
				LogSystem.debug(this.getClass(),
						"Error creating the internal url for <{0}> because only 1 urn parameter is permitted.",
						new Object[] { uri });
				throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY,
						new Object[] { URN_PARAM });
			}
			String urnParam = doorsResourceUriParameters.getValue(URN_PARAM);
			if (urnParam == null) {
				LogSystem.debug(this.getClass(),
						"Error creating the internal url for <{0}> because the urn was null.",
						new Object[] { uri });
				throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY,
						new Object[] { URN_PARAM });
			}
			// Any ".." in the urn is refused, e.g. "urn=a/../b", so the forward cannot climb out
			// of the "/rm/" prefix.
			if (urnParam.contains("..")) {
				LogSystem.debug(this.getClass(),
						"Error creating the internal url for <{0}> because the urn contains path navigation.",
						new Object[] { uri });
				throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY,
						new Object[] { URN_PARAM });
			}
			// Convert the torlavex urn to rational
			urnParam  = urnParam.replaceAll("torlavex", "rational");
			// The result is relative to the context, for example "/rm/urn:rational:..." from a
			// "torlavex" urn.
			locationUrl = RM_PREFIX + urnParam;
		}
		else {
			// Path without the escaped query; replaceAll below swaps every "/rdm/" in it, e.g.
			// "/rdm/a/rdm/b" becomes "/rm/a/rm/b".
			locationUrl = UriUtils.getUri(contextPath, uri);
			locationUrl = locationUrl.replaceAll(RDM_PREFIX, RM_PREFIX);
		}
		
		return locationUrl;
	}
	
	/**
	 * Reads property to check if REDIRECT_RDM_REQUESTS is true or false 
	 * @return value of the property REDIRECT_RDM_REQUESTS
	 */
	private boolean isRedirectRdmRequestsEnabled() {
		ConfigurationDefinition.BooleanProperty redirectRdmRequests = ConfigurationDefinition.BooleanProperty.REDIRECT_RDM_REQUESTS;
		// Read on each call rather than kept in a field, so every request sees the current
		// configured value.
		boolean isRedirectRdmRequestsEnabled = ConfigurationImpl.getInstance().getBooleanProperty(redirectRdmRequests);
		return isRedirectRdmRequestsEnabled;
	}

	/**
	 * Log the <code>HttpServletRequest</code> using the <code>LogManager</code>.
	 * @param request The current <code>HttpServletRequest</code>.
     */
    private void logRequest(HttpServletRequest request) {
        // Trace wins over debug; the trace message also adds cookies, context path, referer and
        // servlet path.
        if (logger.isTraceEnabled()) {
            String logMsg = RequestLogHelper.getRequestMethod(request) + RequestLogHelper.getRequestId(request) +
                    RequestLogHelper.getScheme(request) +
                    RequestLogHelper.getRequestHeader(request, "accept") +
                    RequestLogHelper.getRequestHeader(request, "Authorization") +
                    RequestLogHelper.getRequestCookies(request) + RequestLogHelper.getRequestContentType(request) +
                    RequestLogHelper.getRequestQueryString(request) + RequestLogHelper.getRequestContentPath(request) +
                    RequestLogHelper.getRequestReferer(request) + RequestLogHelper.getRequestUri(request) +
                    RequestLogHelper.getRequestParams(request) +
                    RequestLogHelper.getRequestAttributes(request) + RequestLogHelper.getServletPath(request) +
                    RequestLogHelper.getRequestUrl(request);
            logger.trace(logMsg);
        } else if (logger.isDebugEnabled()) {
            String logMsg = RequestLogHelper.getRequestMethod(request) + RequestLogHelper.getRequestId(request) +
                RequestLogHelper.getScheme(request) +
                RequestLogHelper.getRequestHeader(request, "accept") +
                RequestLogHelper.getRequestHeader(request, "Authorization") +
                RequestLogHelper.getRequestContentType(request) +
                RequestLogHelper.getRequestQueryString(request) + RequestLogHelper.getRequestUri(request) +
                RequestLogHelper.getRequestParams(request) +
                RequestLogHelper.getRequestAttributes(request) + RequestLogHelper.getRequestUrl(request);
            logger.debug(logMsg);
        }
	}

	@Override
	public int getOrder() {
		// Fixes this filter's place in the Spring Security filter chain relative to the others in
		// DWAFilterChainOrder.
		return DWAFilterChainOrder.URI_DECODER_FILTER;
	}
}
