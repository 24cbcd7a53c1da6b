package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.DWAPreAuthenticatedAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.DWASessionRegistry;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.FilterChainOrder;

/**
 * Authenticates with the X.509 client certificate; its subject DN is used as the token's password.
 */
public class DWAX509PreAuthenticatedProcessingFilter extends DWAAuthenticationProcessingFilter implements ApplicationListener<ApplicationEvent> {

	
	/**
	 * This is a local copy of the superclass setting, because doFilterHttp is overridden here and
	 * reads it; the setter keeps both in step.
	 */
	private boolean continueChainBeforeSuccessfulAuthentication = false;
	
	// Whether the filter can continue the filter chain when no client certificate is found
	private boolean continueAuthenticationIfCertificateNotFound = true;
	
	
	
	/**
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	public void onApplicationEvent(ApplicationEvent event){
		// The flag is re-read on both initial load and reload, and it is logged only when its
		// value changes.
		if(event instanceof InitialConfigurationEvent || event instanceof ReloadConfigurationEvent){
			Configuration configuration = ConfigurationImpl.getInstance();
			boolean newContinueAuthenticationIfCertificateNotFound = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.CONTINUE_AUTHENTICATION_IF_CERTIFICATE_NOT_FOUND);
			if(newContinueAuthenticationIfCertificateNotFound != continueAuthenticationIfCertificateNotFound){
				continueAuthenticationIfCertificateNotFound = newContinueAuthenticationIfCertificateNotFound;
				LogSystem.info(DWAX509PreAuthenticatedProcessingFilter.class, "Continue authentication if certificate is not found is set to: " + continueAuthenticationIfCertificateNotFound, new Object[0]);
			}
		}
	}
	
	
	/*
	 * When the session has expired but a valid token is present in the registry, the login is made
	 * seamless for the client. The new session is made authenticated and the token is refreshed 
	 * so that it carries the new session id. The new session is also registered with the token.  
	 * 
	 */
	private void updateSecurityContextIfValidTokenInRegistry(HttpServletRequest request) {
		SecurityContext securityContext = SecurityContextHolder.getContext();
		String reqSessionId = request.getRequestedSessionId(); 
		// Passing false does not create a session, so requests without one skip the token restore.
		HttpSession session = request.getSession(Boolean.FALSE);
		String sessionId = session == null ? null : session.getId();
		
		if(reqSessionId != null && sessionId != null) {
			// A restore only runs when the client sent an old session id that differs from its
			// current one and nothing has authenticated this request yet.
			if(!reqSessionId.equals(sessionId) && securityContext.getAuthentication() == null) {
				DWASessionRegistry sessionRegistry = getSessionRegistry();
				Authentication tokenAuthentication = sessionRegistry.getTokenForExpiredSession(reqSessionId);
				if(tokenAuthentication != null) {
					Object principal = tokenAuthentication.getPrincipal() ;
					// Only UserSessionContext principals can be moved to the new session id;
					// others leave the user to log in again.
					if(principal instanceof UserSessionContext) {
						((UserSessionContext)principal).setUniversalSessionIdentifier(sessionId);
						// Any existing entry for the new id is removed first, so after these calls
						// the new id maps only to the restored token.
						getSessionRegistry().removeSession(sessionId);
						getSessionRegistry().setSession(sessionId, request.getSession(Boolean.FALSE));
						getSessionRegistry().registerNewSession(sessionId, tokenAuthentication);
						securityContext.setAuthentication(tokenAuthentication);
						logger.debug("The session id "+ reqSessionId +" has expired but there was a valid token present. So the new session "+sessionId+" is automatically authenticated and registered");
					}
				}
				else {
					logger.trace("The session id "+ reqSessionId +" has expired but no valid token is present in registry. So the new session "+sessionId+" cannot be authenticated. User will be asked to login");
				}
			}
		}
	}


	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// This must run before requiresAuthentication so that a restored authentication is already
		// in the context it checks.
		updateSecurityContextIfValidTokenInRegistry(request);
		
		if (!requiresAuthentication(request, response)) {
			chain.doFilter(request, response);
			return;
		}

		logger.debug("Request requires authentication");

		Authentication authResult = null;

		try {
			onPreAuthentication(request, response);
			// A missing certificate makes getDistinguishedName throw BadCredentialsException. Any
			// BadCredentialsException from the authentication manager takes the same path.
			authResult = attemptAuthentication(request);
		} catch (BadCredentialsException ex) {
			
			// ignore and carry forwards if a certificate is not required
			if(continueAuthenticationIfCertificateNotFound){
				// The chain continues unauthenticated, so a later filter or login page can handle
				// the request.
				chain.doFilter(request, response);
				return;
			}else{
				unsuccessfulAuthentication(request, response, ex);
				return;
			}
			
		} catch (AuthenticationException failed) {
			// BadCredentialsException is a subclass of AuthenticationException and is caught
			// above, so this handles only the other failures.
			unsuccessfulAuthentication(request, response, failed);

			return;
		}

		// Authentication success
		if (continueChainBeforeSuccessfulAuthentication) {
			// When set, downstream filters run before successfulAuthentication stores the result.
			chain.doFilter(request, response);
		}

		successfulAuthentication(request, response, authResult);
	}
	
	
	/**
	 * Creates an <code>{@link DWAAuthenticationToken}</code> containing request parameters
	 * (such as username and password). The token may contain parameters
	 * that are specific to authentication mechanisms such as pre-authentication.
	 * 
	 * @param request the HTTP request.
	 * @return the token containing relevant information that can be passed to 
	 * the authentication manager.
	 */
	@Override
	public DWAAuthenticationToken createAuthenticationToken(HttpServletRequest request) {
		
		DWAAuthenticationToken dwaAuthenticationToken = null;
		
		// Obtain the repository from the request.
		String repository = getRepositoryUrn( request );

		X509Certificate x509Certificate = extractClientCertificate( request );

		String username = obtainUsername(request);
		
		// This throws before the token is built when no client certificate is present.
		String password = getDistinguishedName( x509Certificate );
		
		// Std null checks (maybe not required if the X509 certificate/DN get tested).
		username = username == null ? "" : username;
		password = password == null ? "" : password;
		repository = repository == null ? "" : repository;
		
		//Determine if the license is required by the session
		Boolean isLicenseRequired = (Boolean) request.getSession().getAttribute("LICENSE_REQUIRED_ATTRIBUTE");
		isLicenseRequired = isLicenseRequired == null ? true : isLicenseRequired;
		
		// An empty username clears the last-username attribute instead of storing an empty string.
		if (username.length() > 0) {
			request.getSession().setAttribute("SPRING_SECURITY_LAST_USERNAME", username );
		} else {
			request.getSession().setAttribute("SPRING_SECURITY_LAST_USERNAME", null );
		}

		//Instantiate the token.
		DWAPreAuthenticatedAuthenticationToken token = new DWAPreAuthenticatedAuthenticationToken(username, password, repository, x509Certificate, isLicenseRequired);
		
		//Log the token creation.
    	if (logger.isDebugEnabled()) {
    		logger.debug("Trying to authenticate with preauthenticated token: " + token);
    	}
    	
		//Set the session id
		token.setSessionId(request.getSession().getId());
		token.setDetails(this.authenticationDetailsSource.buildDetails(request));

		String pkg = request.getParameter("package");
		//If we have found a valid package
		setSelectedPackage(token, pkg);

		return token;
		
	}
	
	/**
	 * Attempt to obtain the X509 client certificate from the HTTP request. Returns null if
	 * one cannot be retrieved.
	 * 
	 * @param request the HTTP request.
	 * @return the X509 client certificate.
	 */
    private X509Certificate extractClientCertificate(HttpServletRequest request) {
    	
    	// The servlet container puts the client certificate chain here; index 0 is the client's
    	// own certificate.
    	X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");

        if (certs != null && certs.length > 0) {
            if (logger.isTraceEnabled()) {
                logger.trace("X.509 client authentication certificate: " + certs[0]);
            }
            return certs[0];
        } else {
            logger.debug("No client certificate found in request.");
        }

        // Null means no usable certificate, either because the attribute is absent or because the
        // array is empty.
        return null;
    }

    /**
     * Gets the distinguished name from the X509 certificate.
     *
     * @param x509Certificate the client X509 certificate.
     * @return the distinguished name.
     * */
    private String getDistinguishedName(X509Certificate x509Certificate) {
    	
    	if (x509Certificate == null){
    		logger.debug("No pre-authenticated credentials found in request");
    		// doFilterHttp relies on this exception type to apply the
    		// continue-if-certificate-not-found setting.
    		throw new BadCredentialsException("No pre-authenticated credentials found in request");
    	}

    	String subjectDN = x509Certificate.getSubjectDN().getName();

		if (logger.isDebugEnabled()) {
			logger.debug("The X509 certificate subject DN is [" + subjectDN + "]");
		}

		return subjectDN;
    }
	
	/**
	 * Sets whether the filter chain should be continued before the successful
	 * authentication is processed. The value is also passed to the superclass.
	 * 
	 * @param continueChainBeforeSuccessfulAuthentication <tt>true</tt> to continue the chain first
	 */
	@Override
	public void setContinueChainBeforeSuccessfulAuthentication(boolean continueChainBeforeSuccessfulAuthentication) {
		// Both copies must change together, because the superclass and doFilterHttp each read
		// their own copy.
		super.setContinueChainBeforeSuccessfulAuthentication(continueChainBeforeSuccessfulAuthentication);
		this.continueChainBeforeSuccessfulAuthentication = continueChainBeforeSuccessfulAuthentication;
	}
	
	
	/**
	 * Returns the order to be used with the filter.
	 */
	@Override
	public int getOrder() {
		// This fixes the filter's position at the standard X.509 slot in the security filter
		// chain.
		return FilterChainOrder.X509_FILTER;
	}
}
