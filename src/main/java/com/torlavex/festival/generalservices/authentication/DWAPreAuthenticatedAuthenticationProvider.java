package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.Ordered;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.util.Assert;

/**
 * 
 * Retrieves user details from AuthenticationUserDetailsService based on pre authentication principal
 * and creates valid authentication token on request.
 *
 */
public class DWAPreAuthenticatedAuthenticationProvider implements AuthenticationProvider, InitializingBean, Ordered {
    //~ Static fields/initializers =====================================================================================

    private static final Log logger = LogFactory.getLog(DWAPreAuthenticatedAuthenticationProvider.class);
    public static final String DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME = "DWA_AUTHENTICATION_LAST_FAILURE_ATTRNAME";
	private DWAAuthenticationHandler dwaAuthenticationHandler;
    //~ Instance fields ================================================================================================

    private AuthenticationUserDetailsService preAuthenticatedUserDetailsService = null;
    /**
     * When false (the default), a missing principal or credentials yields null rather than an
     * exception.
     */
    private boolean throwExceptionWhenTokenRejected = false;
    /**
     * Default order -1; Spring sorts lower values first.
     */
    private int order = -1;
    
    //~ Methods ========================================================================================================

	public void setAuthenticationHandler(DWAAuthenticationHandler authenticationHandler) {
		// Rejects null so authenticate() never reaches a null handler.
		if(authenticationHandler == null){
			LogSystem.error(DWAPreAuthenticatedAuthenticationProvider.class, "The DWA Authentication handler can not be null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The DWA Authentication handler can not be null.");
		}
		this.dwaAuthenticationHandler = authenticationHandler;
	}

	public void afterPropertiesSet() {
        // Checked after bean properties are injected; startup fails when no details service is
        // configured.
        Assert.notNull(preAuthenticatedUserDetailsService, "An AuthenticationUserDetailsService must be set");
    }

    /**
     * Perform authentication with the given token and return a fully populated
     * authentication token. An exception should be thrown if authentication fails. Returns null if the
     * authentication token passed in did not support (was not a
     * DWAPreAuthenticatedAuthenticationToken implementation).
     *
     * @param authentication authentication token with a DWA pre-authentication token and credentials.
     *
     * @return the authentication token.
     *
     * @exception AuthenticationException if authentication fails.
     */
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // supports() is true only when the argument class is a supertype of (or equal to)
        // DWAPreAuthenticatedAuthenticationToken, so other token types return null and later
        // providers may try them.
        if (!supports(authentication.getClass())) {
            return null;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("PreAuthenticated authentication request: " + authentication);
        }

        // A null principal rejects the token; by default null is returned so other providers can
        // try, and only setThrowExceptionWhenTokenRejected(true) turns this into
        // BadCredentialsException.
        if (authentication.getPrincipal() == null) {
            logger.debug("No pre-authenticated principal found in request.");

            if (throwExceptionWhenTokenRejected) {
                throw new BadCredentialsException("No pre-authenticated principal found in request.");
            }

            return null;
        }

        // Credentials are checked with the same rule as the principal: return null by default, or
        // throw when rejection exceptions are enabled.
        if (authentication.getCredentials() == null) {
            logger.debug("No pre-authenticated credentials found in request.");

            if (throwExceptionWhenTokenRejected) {
                throw new BadCredentialsException("No pre-authenticated credentials found in request.");
            }

            return null;
        }

        // User details are loaded before the DWAAuthenticationToken check, so the service is
        // called even when the check below then returns null.
        UserDetails userDetails = preAuthenticatedUserDetailsService.loadUserDetails(authentication);
		if (!(authentication instanceof DWAAuthenticationToken)) {
			return null;
		}
		
		// The handler gets the original token and must succeed before a result token is built; any
		// exception it throws ends the authentication.
		dwaAuthenticationHandler.doAuthentication(userDetails, (DWAAuthenticationToken)authentication);
				
        // The loaded UserDetails is passed as both principal and details source, so the returned
        // token's principal is the UserDetails object, not the original principal.
        Authentication authenticationResult = createSuccessAuthentication(userDetails, authentication, userDetails);
        
        return authenticationResult;
    }

    protected Authentication createSuccessAuthentication(Object principal, Authentication authentication, UserDetails userDetails) {
        // Return the original credentials and details the user supplied.
        
    	DWAAuthenticationToken result = new DWAPreAuthenticatedAuthenticationToken(principal,
                authentication.getCredentials(), userDetails.getAuthorities());
       
        // Copies the request details onto the new token so callers keep the original request
        // context.
        result.setDetails(authentication.getDetails());

        return result;
    }

    /**
     * The check runs from the given class toward the token class, so passing a parent class such
     * as Authentication also returns true.
     */
    public boolean supports(Class authentication) {
        return authentication.isAssignableFrom(DWAPreAuthenticatedAuthenticationToken.class);
    }

    /**
     * The AuthenticatedUserDetailsService which is used to load the <tt>UserDetails</tt>
     * object based on the information in a PreAuthenticatedAuthenticationToken.
     */
    public void setPreAuthenticatedUserDetailsService(AuthenticationUserDetailsService preAuthenticatedUserDetailsService) {
        this.preAuthenticatedUserDetailsService = preAuthenticatedUserDetailsService;
    }

    /* (non-Javadoc)
     * @see org.springframework.core.Ordered#getOrder()
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Whether we want to throw exception in case the token has been recognized as invalid.
     */
    public void setThrowExceptionWhenTokenRejected(boolean throwExceptionWhenTokenRejected) {
        this.throwExceptionWhenTokenRejected = throwExceptionWhenTokenRejected;
    }
}
