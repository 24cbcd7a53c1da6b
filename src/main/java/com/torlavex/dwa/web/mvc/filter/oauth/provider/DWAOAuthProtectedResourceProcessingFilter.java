/*
 * Decides for each request whether OAuth protected-resource processing applies, and otherwise
 * passes the request straight down the chain. doFilter asks isOAuthRequiredForRequest, which
 * checks the protected prefixes first and then matches the Accept header media types against the
 * included, excluded and starts-with maps. Only a true result hands the request to the Spring
 * OAuth superclass, whose signature handling then calls onValidSignature. That method either flags
 * a functional-user request that has an empty token, or checks the access token, installs the user
 * authentication, records it in the session registry and copies the CSRF token into the HTTP
 * session. Configuration events switch mandatory credentials off or back on, and fail turns
 * invalid OAuth parameters into a 401 with a WWW-Authenticate header.
 */
package com.torlavex.dwa.web.mvc.filter.oauth.provider;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.authentication.DWASessionRegistry;
import com.torlavex.festival.generalservices.authentication.FunctionalUserConsumerDetails;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.oauth.provider.ConsumerAuthentication;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.ExtraTrustConsumerDetails;
import org.springframework.security.oauth.provider.InvalidOAuthParametersException;
import org.springframework.security.oauth.provider.ProtectedResourceProcessingFilter;
import org.springframework.security.oauth.provider.token.OAuthAccessProviderToken;
import org.springframework.security.oauth.provider.token.OAuthProviderToken;

/**
 * Implements ApplicationListener so that configuration load and reload events reach
 * onApplicationEvent.
 */
public class DWAOAuthProtectedResourceProcessingFilter extends ProtectedResourceProcessingFilter implements ApplicationListener<ApplicationEvent> {
    /**
     * Compared with map sizes. An empty included or excluded map makes every non-null internal URI
     * require OAuth, while an empty starts-with map requires it for none.
     */
    private static final int EMPTY = 0;

	protected final Logger logger = LogManager.getLogger(DWAOAuthProtectedResourceProcessingFilter.class);
    
    /**
     * Each map goes from a URL prefix to a set of media types. The included and excluded maps are
     * read by exact key on the internal URI, and the starts-with map by prefix match on the
     * external URI. They start empty until their setters replace them.
     */
    private Map<String, Set<String>> excludedUrlPrefixesAndMimeTypes = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> includedUrlPrefixesAndMimeTypes = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> startsWithUrlPrefixesAndMimeTypes = new HashMap<String, Set<String>>();

    /**
     * Any URI that starts with one of these prefixes needs OAuth, whatever its Accept header says.
     */
    private Set<String> protectedUrlPrefixes = new HashSet<String>();
    
    /**
     * Injected through setSessionRegistry. It must be set before an authenticated request whose
     * principal is a UserSessionContext reaches updateRegistryIfTokenSessionExpired.
     */
    private DWASessionRegistry dwaSessionRegistry;
    
    /**
     * Has no default. It is handed as is to RequestUtils.getUrlForMimeTypeAndPrefix when the
     * internal URI is worked out.
     */
    private Map<String, Map<String, String>> mimeTypeToUriPrefixMapping;
    
    /**
     * Records that the last event turned OAuth off. A later enabling event then resets
     * ignoreMissingCredentials only after such a disable, and otherwise leaves an injected value
     * as it was.
     */
    private volatile boolean oAuthDisabledByConfiguration = false;
    
    //setter to allow the injection of the internal mapping of mime type to url prefix ( mimeTypeToUriPrefixMapping )
    public void setMimeTypeToUriPrefixMapping (Map<String, Map<String, String>> mimeTypeToUriPrefixMapping) {
        this.mimeTypeToUriPrefixMapping = mimeTypeToUriPrefixMapping;
    }

	/**
    * Use the disableOAuth property to turn off mandatory OAuth authentication.
    */
	public void onApplicationEvent(ApplicationEvent event) {
		// for both initial loading and reloading configuration event;
		if (event instanceof InitialConfigurationEvent
				|| event instanceof ReloadConfigurationEvent) {

			// The configuration singleton is read afresh on every event, so a reload sees the
			// current DISABLE_OAUTH value.
			Configuration configuration = ConfigurationImpl.getInstance();
			boolean disableOAuth = configuration
					.getBooleanProperty(ConfigurationDefinition.BooleanProperty.DISABLE_OAUTH);

			if (disableOAuth) {
				LogSystem
						.info(getClass(),
								"Disabling mandatory OAuth "
										+ "authentication for OAuth protected resources.");
				// A later reload with OAuth enabled again restores mandatory credentials.
				this.setIgnoreMissingCredentials(true);
				oAuthDisabledByConfiguration = true;
			} else if (oAuthDisabledByConfiguration) {
				this.setIgnoreMissingCredentials(false);
				oAuthDisabledByConfiguration = false;
			}

		}
	}
	
    
    
    public void setProtectedUrlPrefixes( Set<String> protectedUrlPrefixes){
        this.protectedUrlPrefixes = protectedUrlPrefixes;
    }
    
	public void setStartsWithUrlPrefixesAndMimeTypes(
			Map<String, Set<String>> startsWithUrlPrefixesAndMimeTypes) {
		this.startsWithUrlPrefixesAndMimeTypes = startsWithUrlPrefixesAndMimeTypes;
	}

    public void setIncludedUrlPrefixesAndMimeTypes(Map<String, Set<String>> includedUrlPrefixesAndMimeTypes) {
        this.includedUrlPrefixesAndMimeTypes = includedUrlPrefixesAndMimeTypes;
    }
    
    public void setExcludedUrlPrefixesAndMimeTypes(Map<String, Set<String>> excludedUrlPrefixesAndMimeTypes) {
        this.excludedUrlPrefixesAndMimeTypes = excludedUrlPrefixesAndMimeTypes;
    }
    
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Only delegates, so all filter setup comes from the superclass.
        super.init(filterConfig);  
    }    

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) 
                         throws IOException, ServletException {
        
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // The decision is made before any logging or OAuth work, so requests that need no OAuth
        // pay for neither.
        boolean isOAuthRequired = isOAuthRequiredForRequest(request);
        
        if (isOAuthRequired) {
        	String logMsg = RequestLogHelper.getRequestMethod(servletRequest) + 
        	                RequestLogHelper.getRequestId(servletRequest) + 
        	                RequestLogHelper.getSessionId(request) +
        	                RequestLogHelper.getElapsedTotalTime(servletRequest) + 
        	                RequestLogHelper.getRequestHeader(servletRequest, "accept") + 
        	                RequestLogHelper.getRequestHeader(request, "Referer") + 
        	                RequestLogHelper.getScheme(servletRequest) + 
        	                RequestLogHelper.getRequestCookies(request) + 
        	                RequestLogHelper.getRequestContentType(servletRequest) + 
        	                RequestLogHelper.getRequestQueryString(servletRequest) + 
		                    RequestLogHelper.getRequestParams(servletRequest) +
		                    RequestLogHelper.getRequestAttributes(servletRequest) +
		                    RequestLogHelper.getRequestContentPath(servletRequest) + 
		                    RequestLogHelper.getServletPath(servletRequest) + 
		                    RequestLogHelper.getRequestUri(servletRequest);
            logger.debug(logMsg);
        	
	        // Runs the superclass OAuth processing, which reaches onValidSignature or fail.
	        super.doFilter(servletRequest, servletResponse, chain);
        } else {
            // Requests that need no OAuth skip OAuth processing entirely and go straight down the
            // chain.
            chain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Only principals that are a UserSessionContext are recorded. The registry receives the
     * universal session id together with the new authentication.
     */
    private void updateRegistryIfTokenSessionExpired(Authentication userAuthentication) {
     	Object principal = userAuthentication.getPrincipal();
     	if (principal instanceof  UserSessionContext) {
     		String sessionId = ((UserSessionContext)principal).getUniversalSessionIdentifier();
    		dwaSessionRegistry.setTokenForExpiredSession(sessionId, userAuthentication);     		
     	}
    }

	protected void onValidSignature(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {

	    // Assumes the superclass has already put a ConsumerAuthentication into the security
	    // context. Any other type would fail this cast.
	    ConsumerAuthentication authentication = (ConsumerAuthentication) SecurityContextHolder.getContext().getAuthentication();
	    String token = authentication.getConsumerCredentials().getToken();
	    OAuthAccessProviderToken accessToken = null;
	    
	    Credentials functionalUserCredentials = getFunctionalUser(authentication);
	    // Set attribute only if empty token and functional user
        if (token != null && token.equals("") && functionalUserCredentials != null) { 
            request.setAttribute("FUNCTIONAL_USER_AUTHENTICATION_REQUIRED", Boolean.TRUE);
            request.setAttribute("FUNCTIONAL_USER_CREDENTIALS", functionalUserCredentials);
            chain.doFilter(request, response);
            return;
        }
        
	    if (token != null) {
	        // An unknown token or a request token is rejected with AccessDeniedException before
	        // any user authentication is built.
	        OAuthProviderToken authToken = getTokenServices().getToken(token);
	        if (authToken == null) {
	            throw new AccessDeniedException("Invalid access token.");
	        }
	        if (!authToken.isAccessToken()) {
	            throw new AccessDeniedException("Token should be an access token.");
	        }
	        
	        // A valid token that is not an OAuthAccessProviderToken leaves accessToken null when
	        // it is passed to createAuthentication.
	        if (authToken instanceof OAuthAccessProviderToken) { 
	      		accessToken = (OAuthAccessProviderToken) authToken;
	        }
	        
  
	    }
	    else if (!(authentication.getConsumerDetails() instanceof ExtraTrustConsumerDetails)
	            || ((ExtraTrustConsumerDetails) authentication.getConsumerDetails()).isRequiredToObtainAuthenticatedToken()) {
	        // A null token is allowed only for an ExtraTrustConsumerDetails consumer that is not
	        // required to obtain an authenticated token. Every other consumer ends here, and fail
	        // turns this into a 401.
	        throw new InvalidOAuthParametersException(messages.getMessage("ProtectedResourceProcessingFilter.missingToken", "Missing auth token."));
	    }

	   // accessToken is still null in the extra-trust case with no token.
	   Authentication userAuthentication = getAuthHandler().createAuthentication (request, authentication, accessToken);
	   SecurityContextHolder.getContext().setAuthentication(userAuthentication);
	   // Runs after the context is updated, so the registry is given the same user authentication
	   // that now sits in the context.
	   updateRegistryIfTokenSessionExpired(userAuthentication);
       // Store the user's CSRF token in the HTTP session
       UserSessionContext userSessionContext = UserSession.getUserSessionContext();
       String csrfToken = userSessionContext.getCsrfToken();
       // getSession() creates an HTTP session if none exists yet, so the CSRF token is always
       // stored.
       request.getSession().setAttribute("DWA_TOKEN", csrfToken);
	   chain.doFilter(request, response);
       
	}

	/**
	 * Returns null when there is no authentication or when the consumer details are not
	 * FunctionalUserConsumerDetails.
	 */
	private Credentials getFunctionalUser(ConsumerAuthentication authentication) {
	    Credentials credentials = null;

	    if (authentication != null) {
	       ConsumerDetails consumerDetails = authentication.getConsumerDetails();
	       if (consumerDetails != null && consumerDetails instanceof FunctionalUserConsumerDetails) {
	           FunctionalUserConsumerDetails functionalUserCnsumerDetails = (FunctionalUserConsumerDetails) consumerDetails; 
	           credentials = functionalUserCnsumerDetails.getCredentials();
	       }
	    }
        
	    return credentials;
	}
	
    /**
     * The checks run in order and stop at the first true: protected prefixes, then included, then
     * excluded, then starts-with. For example, with protected prefix "/api" the URI "/api/items"
     * returns true before the Accept header is read.
     */
    private boolean isOAuthRequiredForRequest(HttpServletRequest httpServletRequest) {
        boolean isOAuthRequired = false;

        String uri = UriUtils.getUriPrefix(httpServletRequest.getContextPath(),
                httpServletRequest.getRequestURI()); 
        for (String prefix : protectedUrlPrefixes) {
            if (uri.startsWith(prefix)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("OAuth authentication is required for uri [" + uri + "]");
                }
                return true;
            }
        }
        
        // Accept values are split on commas and trimmed, so "text/html, application/json" becomes
        // two entries.
        Set<String> acceptHeader = getRequestHeaderByKey(httpServletRequest, "accept");
        // get media types from acceptHeader
        Set<String> requestMediaTypes = RequestUtils.getMediaTypes(acceptHeader);
        // The included and excluded checks use this internal URI, and both give false when it is
        // null. The starts-with check uses the original uri.
        String internalUri = RequestUtils.getUrlForMimeTypeAndPrefix(requestMediaTypes, uri, mimeTypeToUriPrefixMapping);
        
        isOAuthRequired = isIncludedUrlPrefixAndMimeType(internalUri, includedUrlPrefixesAndMimeTypes, requestMediaTypes);

        if (!isOAuthRequired) {
            isOAuthRequired = isOAuthRequiredByExcludedPrefixes(internalUri, excludedUrlPrefixesAndMimeTypes, requestMediaTypes);
        }
        if (!isOAuthRequired) {
            isOAuthRequired = isStartsWithUrlPrefixAndMimeType(uri, startsWithUrlPrefixesAndMimeTypes, requestMediaTypes);
        }
        
        if (isOAuthRequired&&logger.isDebugEnabled()) {
            logger.debug("OAuth authentication is required for uri [" + uri + "]");
        }
        
        return isOAuthRequired;
    }
    
    /**
     * Matches by exact key, not by prefix. For example, with {"/x": {application/json}}, an Accept
     * of application/json on "/x" gives true, and an absent key gives false.
     */
    private boolean isIncludedUrlPrefixAndMimeType(String urlPrefix, Map<String, Set<String>> urlPrefixesAndMimeTypes, Set<String> requestMimeTypes) {
        boolean isFound = false;
        
        if (urlPrefix == null) {
            return isFound;
        }
        
        Set<String> mimeTypes = urlPrefixesAndMimeTypes.get(urlPrefix);
        // An empty map counts as a match for every media type.
        if (urlPrefixesAndMimeTypes.size()==EMPTY) {
            
            isFound = true; 
            if (logger.isDebugEnabled()) {
                logger.debug("Included url prefix and mime type is matched for all mime types on url prefix [" + urlPrefix + "]");
            }
            
        } else if (urlPrefixesAndMimeTypes.containsKey(urlPrefix) && mimeTypes != null) {
            for (String mimeType : mimeTypes) {
                if (requestMimeTypes.contains(mimeType)){
                    isFound = true; 
                    if (logger.isDebugEnabled()) {
                        logger.debug("Included url prefix and mime type is matched for mime type [" + 
                    		     mimeType + "] on url prefix [" + urlPrefix + "]");
                    }
                    break;
                }
            }
        }
        return isFound;
    }

    /**
     * A configured prefix requires OAuth unless the
     * request accepts one of its excluded types. For example, if the key maps to {text/html},
     * Accept text/html gives false and Accept application/json gives true. An empty map again
     * means true for every non-null URI.
     */
    private boolean isOAuthRequiredByExcludedPrefixes(String urlPrefix, Map<String, Set<String>> urlPrefixesAndMimeTypes, Set<String> requestMimeTypes) {
        boolean oAuthRequired = false;
        
        if (urlPrefix == null) {
            return oAuthRequired;
        }
        
        // An absent key or a null set gives false, as does an empty set, because the loop below
        // never runs.
        Set<String> mimeTypes = urlPrefixesAndMimeTypes.get(urlPrefix);
        if (urlPrefixesAndMimeTypes.size()==EMPTY) {
            
            oAuthRequired = true;
            if (logger.isDebugEnabled()) {
                logger.debug("Excluded url prefix and mime type is matched for all mime types on url prefix [" + urlPrefix + "]");
            }
            
        } else if (urlPrefixesAndMimeTypes.containsKey(urlPrefix) && mimeTypes != null) {

            for (String mimeType : mimeTypes) {
                // Set on each pass, so a non-empty set with no excluded type in the request ends
                // as true.
                oAuthRequired = true;
                
                // an excluded mime type in the request means no OAuth
                if (requestMimeTypes.contains(mimeType)){
                    oAuthRequired = false;
                    if (logger.isDebugEnabled()) {
                        logger.debug("Excluded url prefix and mime type is matched for mime type [" + 
                        			 mimeType + "] on url prefix [" + urlPrefix + "]");
                    }
                    break;
                }
            }
        }
        return oAuthRequired;
    }

    /**
     * Unlike the other two checks, an empty map gives false here. Every entry whose prefix starts
     * the URI is tried, and any media type match among them gives true.
     */
    private boolean isStartsWithUrlPrefixAndMimeType(String uri, Map<String, Set<String>> urlPrefixesAndMimeTypes, Set<String> requestMimeTypes) {
        boolean isFound = false;
        if (uri == null) {
            return false;
        }       
        
        if (urlPrefixesAndMimeTypes.size()==EMPTY) {
            	return false;
        }
        for (Map.Entry<String, Set<String>> entry : urlPrefixesAndMimeTypes.entrySet()) { 
        	
        	String urlPrefix = entry.getKey();
        	Set<String> mimeTypes = entry.getValue();
        	
        	// Entries with a null media type set are skipped, not treated as a match.
        	if (uri.startsWith(urlPrefix) && mimeTypes != null) {

        		for (String mimeType : mimeTypes) {
        			if (requestMimeTypes.contains(mimeType)) {         
        				isFound = true; 
        				if (logger.isDebugEnabled()) {
        					logger.debug("Starts with url prefix and mime type is matched for mime type [" + 
        								 mimeType + "] on url prefix [" + urlPrefix + "]");
        				} 
        				break;
        			}
        		}
        	}          	
        }

        return isFound;
    }    
    
    /**
     * Reads only the first header of that name through getHeader. An absent, blank or null-keyed
     * header gives an empty set, and parameters such as ";q=0.9" stay attached to their value.
     */
    private Set<String> getRequestHeaderByKey(HttpServletRequest request, String key) {
        final String TOKEN = ",";
        Set<String> valueSet = new HashSet<String>();
        if (key != null){
	        String headerValue = request.getHeader(key);

	        if (headerValue != null && headerValue.trim().length() > 0){
	            String[] values = headerValue.split(TOKEN);
	            for (String value : values){
	                valueSet.add(value.trim());
	            }
	        }
        }
        return valueSet;
    }
    
    public String toString() {
        // The order comes from the superclass.
        return this.getClass().getName() + "[ order=" + this.getOrder() + "; ]";
    }
    
    @Override
    protected void fail(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException failure) throws IOException, ServletException {

    	// Clear any authentication from the security context.
    	SecurityContextHolder.getContext().setAuthentication(null);
    	
        // Only invalid OAuth parameters get the custom 401. All other failures use the default
        // handling.
        if (failure instanceof InvalidOAuthParametersException) {
            if (logger.isDebugEnabled()) {
                logger.debug(failure);
            }
            
            // The realm is optional. If the property is "api" the header is OAuth realm="api", and
            // if it is null the header is just OAuth.
            String oauthRealmName = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.DWA_OAUTH_REALM);
            StringBuilder headerValue = new StringBuilder("OAuth");
            if (oauthRealmName != null) {
                headerValue.append(" realm=\"")
                           .append(oauthRealmName)
                           .append('"');
            }
            response.addHeader("WWW-Authenticate", headerValue.toString());
            // The failure message becomes the 401 error message.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, failure.getMessage());
        } else {
            super.fail(request, response, failure);
        }
    }    
    
    public void setSessionRegistry(DWASessionRegistry dwaSessionRegistry) {
		this.dwaSessionRegistry = dwaSessionRegistry;
	}

	/**
	 * Protected, so subclasses can reach the registry used by updateRegistryIfTokenSessionExpired.
	 */
	protected DWASessionRegistry getSessionRegistry() {
		return dwaSessionRegistry;
	}

}
