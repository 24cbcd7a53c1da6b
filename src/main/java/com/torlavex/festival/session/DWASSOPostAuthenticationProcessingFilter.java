/*
 * Logs requests in through SSO when SSO is enabled, the current security context is not
 * authenticated, and `SSOUtils` does not skip the URI. The token is a `DWASSOAuthenticationToken`
 * built from the request's JSA principal and passed to the inherited `attemptAuthentication`. On
 * success the JSA user id loses any sign-out mark and is mapped to the current HTTP session id in
 * `SSOUtils`, which is the mapping the sign-out servlet later reads to close that session.
 * Failures go to `unsuccessfulAuthentication`, except that a `BadCredentialsException` may instead
 * continue the chain when the filter is configured to allow it.
 */
package com.torlavex.festival.session;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.torlavex.dwa.web.mvc.filter.DWAFilterChainOrder;
import com.torlavex.festival.generalservices.authentication.DWAAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.DWASSOAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.BadCredentialsException;
import org.springframework.security.context.SecurityContextHolder;

/**
 * Authenticates requests through SSO when SSO is enabled and the session is not
 * yet authenticated, using the JSA principal of the request.
 */
public class DWASSOPostAuthenticationProcessingFilter extends DWAAuthenticationProcessingFilter{

    /**
     * `doFilterHttp` dereferences this on every request, so a non-null value must be set before
     * the first request.
     */
    private SSOUtils ssoUtils = null;

    /**
     * When true, a `BadCredentialsException` lets the request continue down the chain
     * unauthenticated instead of failing.
     */
    private boolean continueAuthenticationIfSSOTokenNotFound = false;

    public DWASSOPostAuthenticationProcessingFilter() {
        super();
    }

    /**
     * Unboxed on assignment, so passing null throws `NullPointerException`.
     */
    public void setContinueAuthenticationIfSSOTokenNotFound(Boolean continueAuthenticationIfSSOTokenNotFound) {
        this.continueAuthenticationIfSSOTokenNotFound = continueAuthenticationIfSSOTokenNotFound;
    }

    public void setSsoUtils(SSOUtils ssoUtils)
    {
        // A null argument keeps the previous value.
        if (ssoUtils != null)
            this.ssoUtils = ssoUtils;
    }

    @Override
    public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        // With SSO disabled, the request passes through untouched.
        if (!ssoUtils.isSSOEnabled()) {
            chain.doFilter(request, response);
            return;
        }
        // Authenticated sessions and skipped URIs fall straight through to the final
        // `chain.doFilter`.
        if (!isSessionAuthenticated() && !ssoUtils.skipSSO(request.getRequestURI())) {


            if (LogSystem.isTraceEnabled(this.getClass())) {
                LogSystem.trace(this.getClass(), "Request requires SSO authentication for uri <{0}>", request.getRequestURI());
            }

            Authentication authResult = null;

            try {
                onPreAuthentication(request, response);
                authResult = attemptAuthentication(request);

            } catch (BadCredentialsException ex) {
                // This catch precedes the broader `AuthenticationException` one, since
                // `BadCredentialsException` is a subclass that would otherwise be taken there.
                if (continueAuthenticationIfSSOTokenNotFound) {
                    chain.doFilter(request, response);
                    return;
                } else {
                    // Returning leaves the response to `unsuccessfulAuthentication`; the chain is
                    // not continued.
                    unsuccessfulAuthentication(request, response, ex);
                    return;
                }
            }

            catch (AuthenticationException failed) {
                // Authentication failed
                unsuccessfulAuthentication(request, response, failed);
                return;
            }
            // Authentication success
            DWASSOAuthenticationToken dwaAuthenticationToken = (DWASSOAuthenticationToken) authResult;
            // The casts require the result to be a `DWASSOAuthenticationToken` whose credentials
            // are an `IJsaPrincipal`.
            Object obj = dwaAuthenticationToken.getCredentials();
            IJsaPrincipal jsaPrincipal = (IJsaPrincipal) obj;
            String jsaId = jsaPrincipal.getUserId();

            // Clears the mark the sign-out servlet set with `addSignOutId`, so the user is no
            // longer treated as signed out.
            ssoUtils.removeSignOutId(jsaId);

            // `getSession()` creates a session if none exists, so a mapping always has an id to
            // record.
            String sessionId = request.getSession().getId();

            // The sign-out servlet later reads this mapping to close the session for this JSA
            // user.
            ssoUtils.setUserIdToSessionId(jsaId, sessionId);

            successfulAuthentication(request, response, authResult);
        }

        // Reached after a successful authentication as well; success does not stop the chain.
        chain.doFilter(request, response);

    }

    private boolean isSessionAuthenticated() {
        boolean isAuthenticated = false;
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Both conditions are needed, so the unauthenticated token placed by the sign-out servlet
        // still counts as not authenticated.
        if (auth != null && auth.isAuthenticated())
            isAuthenticated = true;

        return isAuthenticated;
    }

    @Override
    public DWAAuthenticationToken createAuthenticationToken(HttpServletRequest request) {

        DWAAuthenticationToken dwaAuthenticationToken = null;
        String repository = getRepositoryUrn(request);
        // The cast requires the container to supply a JSA principal as the request's user
        // principal.
        IJsaPrincipal jsaPrincipal = (IJsaPrincipal) request.getUserPrincipal();

        // A license is required unless the session states otherwise
        Boolean isLicenseRequired = (Boolean) request.getSession().getAttribute("LICENSE_REQUIRED_ATTRIBUTE");
        // A missing attribute means true; an explicit false in the session is kept.
        isLicenseRequired = isLicenseRequired == null ? true : isLicenseRequired;
        
        // The first argument is null because no session context exists yet for this login.
        DWASSOAuthenticationToken token = new DWASSOAuthenticationToken(null, jsaPrincipal, repository, isLicenseRequired);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to authenticate with preauthenticated token: " + token);
        }
        // `getSession()` creates a session if none exists, so the token always carries a session
        // id.
        token.setSessionId(request.getSession().getId());
        token.setDetails(this.authenticationDetailsSource.buildDetails(request));
        
        String pkg = request.getParameter("package");
        // The `package` parameter is passed as-is, including null when absent.
        setSelectedPackage(token, pkg);
        
        return token;
    }

    public int getOrder() {
        return DWAFilterChainOrder.SSO_POST_AUTHENTICATION_FILTER;
    }

    @Override
    public String toString() {
        // Yields, for example, the class name followed by "[ order=" plus the value of
        // `SSO_POST_AUTHENTICATION_FILTER` and "; ]".
        return this.getClass().getName() + "[ order=" + getOrder() + "; ]";
    }
}
