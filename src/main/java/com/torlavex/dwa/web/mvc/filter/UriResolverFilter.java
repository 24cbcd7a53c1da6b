/*
 * Servlet filter that rewrites external URN-style request URIs into internal ones by forwarding,
 * before the rest of the security filter chain runs. Each request first gets UTF-8 decoding. Its
 * context-relative URI is then matched by substring against two groups of patterns. For resource
 * and project-area URNs, the internal prefix comes from the Accept header through the injected
 * mapping. For requirement factory and requirement select/create UI URNs, the prefix is fixed per
 * pattern. A match that yields a prefix is logged and forwarded through forwardInternalUri, which
 * ends the filter; anything else continues down the chain, and an UncheckedException while
 * resolving is forwarded to the configured error URL.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.impl.util.RmEscapeUtils;
import com.torlavex.festival.widget.WebConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.ui.SpringSecurityFilter;

public class UriResolverFilter extends SpringSecurityFilter
{
    protected static final Logger logger = LogManager.getLogger(UriResolverFilter.class);
    private String                errorUrl;
    /**
     * Matching uses contains rather than startsWith, so these fragments may appear anywhere in the
     * context-relative URI.
     */
    private static final String         RESOURCE_URI_WITH_URN_PATTERN = "/rm/urn:";
    private static final String         PROJECT_AREA_URI_WITH_URN_PATTERN = "/process/project-areas/urn:";
    private static final String REQUIREMENT_FACTORY_URI_WITH_URN_PATTERN  = "/rm/rest/requirementFactory/urn:";
    private static final String REQUIREMENT_FACTORY_INTERNAL_URI = "/rm/rest/requirementFactory";
    
    private static final String SELECT_REQUIREMENT_UI_URI_V1 = "/rm/calm/v1/selectRequirement";
    private static final String SELECT_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V1 = "/rm/calm/v1/selectRequirement/";
    private static final String SELECT_REQUIREMENT_UI_URI_V2 = "/rm/calm/v2/selectRequirement";
    private static final String SELECT_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V2 = "/rm/calm/v2/selectRequirement/";
    
    private static final String CREATE_REQUIREMENT_UI_URI_V1 = "/rm/calm/v1/createRequirement";
    private static final String CREATE_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V1 = "/rm/calm/v1/createRequirement/";
    private static final String CREATE_REQUIREMENT_UI_URI_V2 = "/rm/calm/v2/createRequirement";
    private static final String CREATE_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V2 = "/rm/calm/v2/createRequirement/";
    
    private static final String SELECT_REQUIREMENT_COLLECTION_UI_URI_V1 = "/rm/calm/v1/selectRequirementCollection";
    private static final String SELECT_REQUIREMENT_COLLECTION_UI_URI_WITH_URN_PATTERN_V1 = "/rm/calm/v1/selectRequirementCollection/";
    private static final String SELECT_REQUIREMENT_COLLECTION_UI_URI_V2 = "/rm/calm/v2/selectRequirementCollection";
    private static final String SELECT_REQUIREMENT_COLLECTION_UI_URI_WITH_URN_PATTERN_V2 = "/rm/calm/v2/selectRequirementCollection/";

    
    /**
     * Two-level mapping handed unchanged to RequestUtils.getUrlForMimeTypeAndPrefix together with
     * the Accept media types and the request URI; it is injected through the setter and read only
     * in the resource and project-area branch.
     */
    private Map<String, Map<String, String>> mimeTypeToUriPrefixMapping;

    public void setMimeTypeToUriPrefixMapping(Map<String, Map<String, String>> mimeTypeToUriPrefixMapping)
    {
        this.mimeTypeToUriPrefixMapping = mimeTypeToUriPrefixMapping;
    }

    /**
     * Must be set before any request can raise an UncheckedException, because the catch block
     * builds its dispatcher from this value.
     */
    public void setErrorUrl(String errUrl)
    {
        this.errorUrl = errUrl;
    }

    @Override
    public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException
    {
        try
        {
            // Has to run before any parameter or body is read, otherwise the container's default
            // decoding applies; an unsupported encoding is only logged and the request still
            // proceeds.
            request.setCharacterEncoding("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogSystem.error(this.getClass(), "Invalid Encoding from Http Request", new Object[0]);
        }

        String requestUri = UriUtils.getUriPrefix(request.getContextPath(), request.getRequestURI());
        try
        {
            /**
             * Can be a request for:
             * - a resource e.g. http://host/rm/urn:com.ibm.rational.rrm:def:r1965f4bf9b394466833dc1296c38f75c
             * - a project area e.g. http://host/process/project-areas/urn:com.ibm.rational.rrm:projectarea:9b0ab71d8d2b4d9aa7b6c366b1583c71
             * If so forward to the internal form of the URI
             */
            if (requestUri.contains(RESOURCE_URI_WITH_URN_PATTERN) || requestUri.contains(PROJECT_AREA_URI_WITH_URN_PATTERN))
            {
            	logRequest(request);
            	// The same URN can be forwarded to different internal URIs depending on what the
            	// client accepts; a null prefix means no mapping fits, and the request then falls
            	// through to the chain untouched.
            	String acceptHeader = request.getHeader("accept");
                Set<String> requestMimeTypes = RequestUtils.getMediaTypes(acceptHeader);
                // Request for DWA Only resource
                String uriPrefix = RequestUtils.getUrlForMimeTypeAndPrefix(requestMimeTypes, requestUri, mimeTypeToUriPrefixMapping);
                if (uriPrefix != null) {
                    forwardInternalUri(request, response, requestUri, uriPrefix);
                    return; // skip remaining if forwarded
                }
            }
            /**
             * Requirement factory and requirement selection/creation UI requests
             * are forwarded to their internal form.
             */
            else if (requestUri.contains(REQUIREMENT_FACTORY_URI_WITH_URN_PATTERN) || requestUri.contains(SELECT_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V1) 
            		|| requestUri.contains(CREATE_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V1) || requestUri.contains(SELECT_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V2) 
            		|| requestUri.contains(CREATE_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V2)
            		|| requestUri.contains(SELECT_REQUIREMENT_COLLECTION_UI_URI_WITH_URN_PATTERN_V1)
            		|| requestUri.contains(SELECT_REQUIREMENT_COLLECTION_UI_URI_WITH_URN_PATTERN_V2))
            {
            	logRequest(request);
            	// Checks run in a fixed order and the first hit wins; the patterns do not overlap,
            	// since the select pattern has a slash where the collection pattern continues with
            	// "Collection". For example, /rm/calm/v2/createRequirement/urn:x misses the first
            	// five tests and gets /rm/calm/v2/createRequirement.
            	String uriPrefix=null;
            	if (requestUri.contains(REQUIREMENT_FACTORY_URI_WITH_URN_PATTERN)) {
            		uriPrefix = REQUIREMENT_FACTORY_INTERNAL_URI;
            	} else if (requestUri.contains(SELECT_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V1)) {
            		uriPrefix = SELECT_REQUIREMENT_UI_URI_V1;
            	} else if (requestUri.contains(CREATE_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V1)) {
            		uriPrefix = CREATE_REQUIREMENT_UI_URI_V1;
            	} else if (requestUri.contains(SELECT_REQUIREMENT_COLLECTION_UI_URI_WITH_URN_PATTERN_V1)) {
            		uriPrefix = SELECT_REQUIREMENT_COLLECTION_UI_URI_V1;
            	} else if (requestUri.contains(SELECT_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V2)) {
            		uriPrefix = SELECT_REQUIREMENT_UI_URI_V2;
            	} else if (requestUri.contains(CREATE_REQUIREMENT_UI_URI_WITH_URN_PATTERN_V2)) {
            		uriPrefix = CREATE_REQUIREMENT_UI_URI_V2;
            	} else if (requestUri.contains(SELECT_REQUIREMENT_COLLECTION_UI_URI_WITH_URN_PATTERN_V2)) {
            		uriPrefix = SELECT_REQUIREMENT_COLLECTION_UI_URI_V2;
            	}
	 	       // The outer condition guarantees one of the tests above matched, so this branch
	 	       // always forwards.
	 	       if (uriPrefix!=null) {
                	forwardInternalUri(request, response, requestUri, uriPrefix);
	                return; // skip remaining if forwarded
	 	       }
            }
        }
        catch(UncheckedException ex)
        {
            // The exception is stored under the HttpParameter.exception name so the error page can
            // read it, and the chain is not continued.
            request.setAttribute(WebConstants.HttpParameter.exception.name(), ex);
            RequestDispatcher dispatcher = request.getRequestDispatcher(errorUrl);
            dispatcher.forward(request, response);
            return;
        }
       
        // Reached only when no pattern matched or when the Accept-based lookup returned no prefix.
        chain.doFilter(request, response);
    }

    /**
     * Builds the internal URI from the external URI and the chosen prefix. It records what the
     * client originally sent, then forwards. Callers return right after, so the remaining chain
     * never sees a forwarded request.
     */
    private void forwardInternalUri(HttpServletRequest request, HttpServletResponse response, String requestUri, String uriPrefix) throws ServletException, IOException {
        String internalUri = UriUtils.createInteralResourceUri(requestUri, uriPrefix);
        // The decoded original query string is kept as an attribute so the internal target can
        // read the client's query alongside the rewritten path.
        String decodedQueryString = RmEscapeUtils.decodeQuery(request.getQueryString());
        request.setAttribute(WebConstants.HttpParameter.originalQueryString.name(), decodedQueryString);
        // Captured before the forward, while getRequestURL still reflects the external URL the
        // client called.
        request.setAttribute(WebConstants.HttpParameter.originalRequestUrl.name(), request.getRequestURL());
        RequestDispatcher dispatcher = request.getRequestDispatcher(internalUri);
        dispatcher.forward(request, response);
    }
    
    /**
     * Builds the message only when trace or debug is enabled, so normal requests pay no
     * string-building cost.
     */
    private void logRequest(HttpServletRequest request) {
        if (logger.isTraceEnabled()) {
            // Trace adds cookies, context path, referer and servlet path to the debug set.
            String logMsg = RequestLogHelper.getRequestMethod(request) +
                RequestLogHelper.getRequestId(request) +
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
        else if(logger.isDebugEnabled()) {
            // Debug logs a subset of the trace fields.
            String logMsg = RequestLogHelper.getRequestMethod(request) +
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
    
    public int getOrder() {
        // Fixes this filter's position in the Spring Security filter chain.
        return DWAFilterChainOrder.URI_RESOLVER_FILTER;
    }
}
