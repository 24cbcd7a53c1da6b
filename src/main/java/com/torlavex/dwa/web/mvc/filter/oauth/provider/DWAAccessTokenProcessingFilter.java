/*
 * Replaces the access-token filter's failure handling. It clears the security context, answers two
 * OAuth error types directly with a status code and the exception message, and hands every other
 * authentication failure to the configured entry point.
 */
package com.torlavex.dwa.web.mvc.filter.oauth.provider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.AuthenticationException;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.oauth.common.signature.UnsupportedSignatureMethodException;
import org.springframework.security.oauth.provider.AccessTokenProcessingFilter;
import org.springframework.security.oauth.provider.InvalidOAuthParametersException;

/**
 * Extends Spring classes to provide:
 * <li>Enhanced message handling</li>
 */
public class DWAAccessTokenProcessingFilter extends AccessTokenProcessingFilter {
    /** Logger */
    protected final static Logger logger = LogManager.getLogger(DWAAccessTokenProcessingFilter.class);


    @Override
    protected void fail(HttpServletRequest request, HttpServletResponse response, AuthenticationException failure) throws IOException, ServletException {

        // Cleared first so a failed request leaves no authentication on the current thread's
        // context.
        SecurityContextHolder.getContext().setAuthentication(null);
        
        if (logger.isDebugEnabled()) {
            logger.debug(failure);
        }

        // Malformed or missing OAuth parameters get a 401 with the failure message, without the
        // entry point's challenge header.
        if (failure instanceof InvalidOAuthParametersException) {            
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, failure.getMessage());
        }
        else if (failure instanceof UnsupportedSignatureMethodException) {            
            // An unsupported signature method is treated as a client error (400), not an
            // authentication failure.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, failure.getMessage());
        }
        else {
            // Authentication failed
            getAuthenticationEntryPoint().commence(request, response, failure);
        }
    }
}
