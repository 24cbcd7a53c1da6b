/*
 * Extends the Spring OAuth user-authorization filter with two changes. A NullPointerException from
 * the superclass authentication attempt becomes an InsufficientAuthenticationException, and token
 * or parameter failures are answered with 400 and a plain text body. Every other failure keeps the
 * default handling.
 */
package com.torlavex.dwa.web.mvc.filter.oauth.provider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.InsufficientAuthenticationException;
import org.springframework.security.oauth.provider.InvalidOAuthParametersException;
import org.springframework.security.oauth.provider.UserAuthorizationProcessingFilter;
import org.springframework.security.oauth.provider.token.InvalidOAuthTokenException;

public class DWAOAuthUserAuthorizationProcessingFilter extends UserAuthorizationProcessingFilter {

    protected static final Logger logger = LogManager.getLogger(DWAOAuthUserAuthorizationProcessingFilter.class);
    
    @Override
    public Authentication attemptAuthentication(HttpServletRequest request) throws AuthenticationException {
        // Wrap so we can throw appropriate HTTP response
        Authentication authentication = null;
        try {
            // A NullPointerException raised here is rethrown as an authentication failure with the
            // original exception as its cause, so it goes through unsuccessfulAuthentication.
            authentication = super.attemptAuthentication(request);
        }
        catch (NullPointerException ex) {
            throw new InsufficientAuthenticationException("User must be authenticated before authorizing a request token.", ex);
        }
        return authentication;
    }
    
    /*
     * An invalid token or invalid parameters are answered with a 'Bad Request' response;
     * any other failure goes to the default handling.
     */
    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException failure) throws IOException, ServletException {
        if (failure instanceof InvalidOAuthTokenException || failure instanceof InvalidOAuthParametersException) {
            if (logger.isDebugEnabled()) {
                logger.debug("Invalid Oauth Token or Parameters, responding with 'Bad Request': " + failure.getMessage());
            }
            // The body reads "Bad Request: " followed by the failure message, for example "Bad
            // Request: Invalid token".
            response.getWriter().append("Bad Request: " + failure.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
       } else {
            // Any other failure, including the InsufficientAuthenticationException built above,
            // goes to the superclass handling.
            super.unsuccessfulAuthentication(request, response, failure);
        }
    }

    public String toString() {
        // The order comes from the superclass.
        return this.getClass().getName() + "[ order=" + this.getOrder() + "; ]";
    }

}
