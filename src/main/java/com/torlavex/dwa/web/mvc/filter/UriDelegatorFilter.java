/*
 * Sorts each request by path and Accept-header media types into one of three outcomes: serve it
 * locally through the chain, redirect the client to an external redirector, or reject it as not
 * acceptable. The tests run in a fixed order, and the first match wins. First comes an exact local
 * URL, then a media type allowed for the exact path prefix, then one allowed for a starts-with
 * prefix. Next is a redirector media type on a path matching no local URL, and last an OSLC
 * media-type mapping. If nothing matches, an HttpException lists the supported types the client
 * did not ask for. Any UncheckedException is forwarded to errorUrl with the exception set as a
 * request attribute.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.widget.WebConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.ui.SpringSecurityFilter;

public class UriDelegatorFilter extends SpringSecurityFilter
{	
	protected static final Logger logger = LogManager.getLogger(UriDelegatorFilter.class);
	
	// URIs which are handled locally
	private Set<String> localUrls;
	/**
	 * Media types that send non-local paths to the redirector; also part of the fallback list in
	 * the not-acceptable error.
	 */
	private Set<String> redirectorMimeTypes;
	/**
	 * Keyed by media type; each value is a string of URIs that getKnownMimeTypes searches by
	 * substring.
	 */
	private Map<String, String> oslcMimeTypeUrlMapping;
	private Map<String, Set<String>> localUrlToMimeTypeMapping;
	private Map<String, Set<String>> localUrlStartsWithToMimeTypeMapping;
	
	/**
	 * Union of the keys from setLocalUrls and setLocalUrlToMimeTypeMapping; each setter call adds
	 * to it and never removes, so it grows if a setter runs twice.
	 */
	private Set<String> allLocalUrls = new HashSet<>();
	/**
	 * Filled only from the starts-with mapping's keys; used with allLocalUrls to decide whether a
	 * path is local.
	 */
	private Set<String> allLocalUrlsStartsWith = new HashSet<>();
	
	private String errorUrl;
		
	/**
     * @param localUrls          the localUrls to set
     */
    public void setLocalUrls(Set<String> localUrls) {
    	this.localUrls = localUrls;
    	// localUrls keeps only the latest set, while allLocalUrls also keeps earlier ones.
    	allLocalUrls.addAll(localUrls);
    }

    /**
     * @param redirectorMimeTypes          the redirectorMimeTypes to set
     */
    public void setRedirectorMimeTypes(Set<String> redirectorMimeTypes) {
    	this.redirectorMimeTypes = redirectorMimeTypes;
    }

    public void setOslcMimeTypeUrlMapping(Map<String, String> oslcMimeTypeUrlMapping) {
    	this.oslcMimeTypeUrlMapping = oslcMimeTypeUrlMapping;
    }
    
    public void setLocalUrlToMimeTypeMapping(Map<String, Set<String>> localUrlToMimeTypeMapping) {
    	this.localUrlToMimeTypeMapping = localUrlToMimeTypeMapping;
    	allLocalUrls.addAll(localUrlToMimeTypeMapping.keySet());
    }
    public void setLocalUrlStartsWithToMimeTypeMapping(Map<String, Set<String>> localUrlStartsWithToMimeTypeMapping) {
    	this.localUrlStartsWithToMimeTypeMapping = localUrlStartsWithToMimeTypeMapping;
    	allLocalUrlsStartsWith.addAll(localUrlStartsWithToMimeTypeMapping.keySet());
    }

    
    /**
     * @param errorUrl          the errorUrl to set
     */
    public void setErrorUrl(String errorUrl) {
    	this.errorUrl = errorUrl;
    }
	
	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) 
			throws IOException, ServletException {
		
		try {
			// Must come before any parameter is read for the encoding to apply.
			request.setCharacterEncoding("UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			LogSystem.error(this.getClass(), "Invalid Encoding from Http Request", new Object[0]);
		}
		
		try {
			logRequest(request);

		    String acceptHeader = request.getHeader("accept");
            // Parsed once and reused by every media-type check and by the error message.
            Set<String> requestMimeTypes  = RequestUtils.getMediaTypes(acceptHeader);

		    String uriPrefix = UriUtils.getUriPrefix(request.getContextPath(), request.getRequestURI());
		    String uri = UriUtils.getUri(request.getContextPath(), request.getRequestURI());
			// Exact local URLs pass without any media-type check.
			if (localUrls.contains(uri)) {
				chain.doFilter(request, response);
				return;
			}

			if (RequestUtils.isMimeTypeKnown(requestMimeTypes, localUrlToMimeTypeMapping.get(uriPrefix))) {
				// Records on the request which of the allowed media types matched, before handing
				// it on.
				RequestUtils.setRequestTypeDetails(request, requestMimeTypes, localUrlToMimeTypeMapping.get(uriPrefix));
				chain.doFilter(request, response);
				return;
			}

			if (RequestUtils.isMimeTypeKnown(requestMimeTypes,
					RequestUtils.getMimeTypesIfUrlStartsWith(localUrlStartsWithToMimeTypeMapping, uriPrefix))) {
				RequestUtils.setRequestTypeDetails(request, requestMimeTypes,
						RequestUtils.getMimeTypesIfUrlStartsWith(localUrlStartsWithToMimeTypeMapping, uriPrefix));
				chain.doFilter(request, response);
				return;
			}
			
			// non-local urls with a redirector mime type go to the redirector
			if (!RequestUtils.isMatchingUrl(uriPrefix, allLocalUrls, allLocalUrlsStartsWith)) {
				
			    if (RequestUtils.isMimeTypeKnown(requestMimeTypes, redirectorMimeTypes)) {
			        sendToRedirector(request, response);
					return;
			    }
			}
			if (RequestUtils.isKnownMimeTypeToUrlMapping(request, oslcMimeTypeUrlMapping)) {
			    RequestUtils.setRequestTypeDetails(request, requestMimeTypes, oslcMimeTypeUrlMapping.keySet());
			    chain.doFilter(request, response);
				return;
			}
			// Per-path types are tried first; if the path matches nothing, e.g. an unmapped URI,
			// the full list of every supported type is used instead.
			SortedSet<String> knownMimeTypes = getKnownMimeTypes(uri);
			if (knownMimeTypes.size() == 0) {
				knownMimeTypes = getKnownMimeTypes();
			}
			// knownMimeTypes is a new TreeSet, so this changes no configured map; e.g. requested
			// {a} and known {a, b} leaves {b}.
			knownMimeTypes.removeAll(requestMimeTypes);
			throw new HttpException(HttpException.Reason.NOT_ACCEPTABLE_MEDIA_TYPE,
					new Object[] { requestMimeTypes.toString(), knownMimeTypes} );
		}
		catch (UncheckedException ex) {
			request.setAttribute(WebConstants.HttpParameter.exception.name(), ex);
			RequestDispatcher dispatcher = request.getRequestDispatcher(errorUrl);			
			dispatcher.forward(request, response);
			return;
		}		
	}	
	
	/**
	 * Collects the media types for one URI: those of the first localUrlToMimeTypeMapping key equal
	 * to it ignoring case, plus each OSLC media type whose URI string contains it. A null URI
	 * gives an empty set.
	 */
	private SortedSet<String> getKnownMimeTypes(String uri) {
		SortedSet<String> knownMimeTypes = new TreeSet<String>();
		if (uri  == null) {
			return knownMimeTypes;
		}
		if (localUrlToMimeTypeMapping != null) {
		    urlSearch:
		    {
				for (String key : localUrlToMimeTypeMapping.keySet()) {
					if (uri.equalsIgnoreCase(key)) {
						Set<String> mimeTypes = localUrlToMimeTypeMapping.get(key);
						knownMimeTypes.addAll(mimeTypes);
						// The labeled break stops at the first case-insensitive match, so of keys
						// differing only in case, just one contributes.
						break urlSearch;
					}
				}
			}
		}
		if (oslcMimeTypeUrlMapping != null) {
			for (String key : oslcMimeTypeUrlMapping.keySet()) {
				String oslcUris = oslcMimeTypeUrlMapping.get(key);
				// Substring test, so "/a" also matches an entry listing "/a/b".
				if (oslcUris.contains(uri)) {
					knownMimeTypes.add(key);
				}
			}
		}
		
		return knownMimeTypes;
	}
	
	/**
	 * Union of redirector types, OSLC keys and every locally mapped type, sorted by the TreeSet.
	 */
	private SortedSet<String> getKnownMimeTypes() {
		SortedSet<String> knownMimeTypes = new TreeSet<String>();
		// Add redirector mime types to set
		knownMimeTypes.addAll(redirectorMimeTypes);
		
		// Add OSLC mime types to set
		knownMimeTypes.addAll(oslcMimeTypeUrlMapping.keySet() );
		
		// Add locally fulfilled mime types
		if (localUrlToMimeTypeMapping != null) {
			for (String key : localUrlToMimeTypeMapping.keySet()) {
				Set<String> mimeTypes = localUrlToMimeTypeMapping.get(key);
				knownMimeTypes.addAll(mimeTypes);
			}
		}
		return knownMimeTypes;
	}

	/**
	 * Log the <code>HttpServletRequest</code> using the <code>LogManager</code>.
	 * @param request
	 */
	private void logRequest(HttpServletRequest request) {
		// The trace message adds session id, user session context id, cookies, context path,
		// referer and servlet path to the debug fields.
		if (logger.isTraceEnabled()) {
			String logMsg = 
			RequestLogHelper.getRequestMethod(request) +  
			RequestLogHelper.getRequestId(request) + 
			RequestLogHelper.getSessionId(request) + 
			RequestLogHelper.getUserSessionContextId() + 
			RequestLogHelper.getScheme(request) + 
			RequestLogHelper.getRequestHeader(request, "accept") +
			RequestLogHelper.getRequestHeader(request, "Authorization") +
			RequestLogHelper.getRequestCookies(request) + 
			RequestLogHelper.getRequestContentType(request) + 
			RequestLogHelper.getRequestQueryString(request) + 
			RequestLogHelper.getRequestContentPath(request) + 
			RequestLogHelper.getRequestReferer(request) + 
			RequestLogHelper.getRequestUri(request) + 
			RequestLogHelper.getRequestParams(request) + 
			RequestLogHelper.getRequestAttributes(request) +
			RequestLogHelper.getServletPath(request) + 
			RequestLogHelper.getRequestUrl(request);
			logger.trace(logMsg);
		}
		else if (logger.isDebugEnabled()){
			String logMsg = 
			RequestLogHelper.getRequestMethod(request) + 
			RequestLogHelper.getRequestId(request) + 
			RequestLogHelper.getScheme(request) + 
			RequestLogHelper.getRequestHeader(request, "accept") +
			RequestLogHelper.getRequestHeader(request, "Authorization") +
			RequestLogHelper.getRequestContentType(request) + 
			RequestLogHelper.getRequestQueryString(request) + 
			RequestLogHelper.getRequestUri(request) + 
			RequestLogHelper.getRequestParams(request) +
			RequestLogHelper.getRequestAttributes(request) + 
			RequestLogHelper.getRequestUrl(request);
			logger.debug(logMsg);
		}
	}
	
	/**
	 * Builds a query from the urn and view taken from the request URI plus the original query
	 * string. It then redirects the client to the redirector path under the database root URI.
	 */
	private void sendToRedirector(HttpServletRequest request, HttpServletResponse response) 
			throws IOException {

		// Extract urn portion from the uri
		TorlavexUrn urn = UriUtils.extractUrn(request.getRequestURI());
		// No urn in the URI gives an empty fragment, leaving only the view and query parts.
		String urnFragment = urn != null ? "urn=" + urn.toUrnString() : "";

		// Extract view portion from the uri if applies
		String viewId = UriUtils.extractViewFromUri(request.getRequestURI());
		// An empty view id adds no view fragment.
		String viewFragment = viewId.length() > 0 ? "doors.view=" + viewId
				: "";

		// Extract query string if there is one and merge everything together
		String requestQueryString = RequestUtils.getRequestQueryString(request);
		String queryString = RequestUtils.createQueryString(urnFragment, viewFragment, requestQueryString);            		

		// Get the redirector url
		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		String rootUri = databaseConfiguration.getRootUri();
		String redirectorBaseUrl = rootUri + "/doors/redirector/";

		String redirectorUrl = redirectorBaseUrl + queryString;
		logger.debug("Redirecting url: " + redirectorUrl);
		// Unlike the forwards in this class, this tells the client to issue a new request to the
		// redirector URL.
		response.sendRedirect(redirectorUrl);
	}

	@Override
	public int getOrder() {
		// Places this filter in the chain by the value in DWAFilterChainOrder.
		return DWAFilterChainOrder.URI_DELEGATOR_FILTER;
	}
}
