package com.torlavex.festival.generalservices.authentication;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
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

public class DWASSOAuthenticationProvider implements AuthenticationProvider,
		InitializingBean, Ordered {
	// ~ Static fields/initializers
	// =====================================================================================

	private static final Log logger = LogFactory
			.getLog(DWASSOAuthenticationProvider.class);
	private DWAAuthenticationHandler dwaAuthenticationHandler;

	// ~ Instance fields
	// ================================================================================================

	private AuthenticationUserDetailsService ssoAuthenticatedUserDetailsService = null;

	/**
	 * Default order -1; Spring sorts lower values first.
	 */
	private int order = -1;

	// ~ Methods
	// ========================================================================================================

	public void setAuthenticationHandler(DWAAuthenticationHandler authenticationHandler){
		// Rejects null so authenticate() never reaches a null handler.
		if(authenticationHandler ==  null){
			LogSystem.error(DWASSOAuthenticationProvider.class, "The DWA Authentication handler can not be null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The DWA Authentication handler can not be null.");
		}
		this.dwaAuthenticationHandler = authenticationHandler;
	}
	
	public void afterPropertiesSet() {
		Assert.notNull(ssoAuthenticatedUserDetailsService,
				"An AuthenticationUserDetailsService must be set");
	}

	/**
	 * Perform authentication with the given token and return a fully populated
	 * authentication token. An exception should be thrown if authentication
	 * fails. Returns null if the authentication token passed in did not support
	 * (was not a DWASSOAuthenticationToken implementation).
	 * 
	 * @param authentication
	 *            authentication token with a DWA SSO token and
	 *            credentials.
	 * 
	 * @return the authentication token.
	 * 
	 * @exception AuthenticationException
	 *                if authentication fails.
	 */
	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		if (!supports(authentication.getClass())) {
			return null;
		}

		if (logger.isDebugEnabled()) {
			logger
					.debug("Authenticationg SSO authentication request: "
							+ authentication);
		}
		
		// This cast is sound only because supports() passed, so authentication is
		// DWASSOAuthenticationToken or a subtype of it.
		DWASSOAuthenticationToken ssoAuthenticationToken = (DWASSOAuthenticationToken)authentication ;

		// Unlike the pre-authenticated provider, missing SSO credentials always throw; there is no
		// option to return null.
		if (ssoAuthenticationToken.getCredentials() == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No SSO credentials found in request: "
						+ authentication);
			}

			throw new BadCredentialsException(
					"No SSO credentials found in request.");
		}



		// User details are loaded before the handler runs; the null check on them happens later in
		// createSuccessAuthentication.
		UserDetails userDetails = ssoAuthenticatedUserDetailsService.loadUserDetails(authentication);
		
		if (!(authentication instanceof DWAAuthenticationToken)) {
			return null;
		}
		
	   	
	   	// The handler must complete before the result is built; its exceptions end authentication.
	   	dwaAuthenticationHandler.doAuthentication(userDetails, (DWAAuthenticationToken)authentication);
				
		Authentication authenticationResult = createSuccessAuthentication(authentication, userDetails);
		
		return authenticationResult;
	}

    /**
     * Creates a successful {@link Authentication} object.<p>Protected so subclasses can override.</p>
     */
    protected Authentication createSuccessAuthentication(Authentication authentication, UserDetails userDetails) {

        // The type and credentials checks repeat those in authenticate() because subclasses or
        // other callers may reach this method directly.
        if (!supports(authentication.getClass())) {
            return null;
        }
        
        if (authentication.getCredentials() == null) {
        	throw new BadCredentialsException("Expecting the credentials to be populated with the sso user user details.");
        }
        
        // A null UserDetails means no account is linked to the SSO user and is rejected as bad
        // credentials.
        if( userDetails == null){
        	if (LogSystem.isDebugEnabled(getClass())) {
        		DWASSOAuthenticationToken ssoAuthenticationToken = (DWASSOAuthenticationToken)authentication ;
        		LogSystem.debug(getClass(), "Expecting the user details to be populated with the Doors account linked to the sso user id [" + ssoAuthenticationToken.getCredentials() + "] is linked to.");
        	}
        	throw new BadCredentialsException("Expecting the user details to be populated with the Doors account linked to the SSO user id");
        }
        // Return the original SSO credentials and details the user supplied.
        DWAAuthenticationToken result = 	new DWASSOAuthenticationToken(userDetails,
                (IJsaPrincipal)authentication.getCredentials(), userDetails.getAuthorities());
        
        // The result's principal is the UserDetails; the original SSO principal stays as
        // credentials, and request details are copied.
        result.setDetails(authentication.getDetails());

        return result;
    }

	public boolean supports(Class authentication) {
		return DWASSOAuthenticationToken.class.isAssignableFrom(authentication);
	}

	/**
	 * The AuthenticatedUserDetailsService which is used to load the
	 * <tt>UserDetails</tt> object based on the information in an
	 * SSO authentication token.
	 */
	@SuppressWarnings("unchecked")
	public void setSsoAuthenticatedUserDetailsService(AuthenticationUserDetailsService ssoAuthenticatedUserDetailsService) {
		this.ssoAuthenticatedUserDetailsService = ssoAuthenticatedUserDetailsService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.core.Ordered#getOrder()
	 */
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

}
