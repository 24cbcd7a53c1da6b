/*
 * Runs the JSA servlet with a sign-out action that also frees this application's resources for the
 * user. On sign-out, `SSOUtils` records the JSA user id as signed out and maps it to a session id.
 * If a security context has no authentication, one is placed there bound to that session id.
 * `rmSession` then closes that session, and finally the HTTP session of the sign-out request is
 * invalidated. `rmSession` is a static field shared by every instance, and it must be set before
 * any sign-out reaches a mapped session id.
 */
package com.torlavex.festival.session;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IJsaHelper;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.auth.sdk.ISignoutAction;
import com.ibm.team.integration.auth.sdk.JsaHelperBuilder;
import com.ibm.team.integration.auth.sdk.service.JsaServlet;
import com.torlavex.festival.generalservices.authentication.DWASSOAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.rmservices.RmSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextHolder;

public class DWASSOJsaServlet extends JsaServlet {

    private static final long serialVersionUID = -7736825990970085941L;

    /**
     * Static, so a value set through any instance is seen by every instance, including one the
     * container creates itself.
     */
    private static RmSession rmSession = null;

    public void setRmSession(RmSession rmSession) {
        DWASSOJsaServlet.rmSession = rmSession;
    }

    @Override
    protected IJsaHelper getJsaHelper() throws AuthenticatorException {
        // Each call builds a fresh helper carrying the sign-out action and
        // `SSOJsaAuthenticatorException` as its authenticator exception handler.
        return new JsaHelperBuilder(this.getServletContext()).setSignoutAction(new ISignoutAction() {
            @Override
            public void signoutAction(IJsaPrincipal jsaPrincipal, HttpServletRequest request) {
                // Resources are released first and even when no request is supplied; only the
                // session invalidation below depends on the request.
                releaseDWAResources(jsaPrincipal);

                if (request != null) {
                    HttpSession session = request.getSession(false);
                    if (session != null) {
                        session.invalidate();
                    }
                }

                if (LogSystem.isDebugEnabled(this.getClass())) {
                    LogSystem.debug(this.getClass(), "A signout action is being performed for user " + jsaPrincipal.getName());
                }

            }

            private void releaseDWAResources(IJsaPrincipal jsaPrincipal) {
                String jsaId = jsaPrincipal.getUserId();
                // The sign-out mark is recorded even when no session mapping exists; the SSO
                // post-authentication filter removes it on the user's next successful SSO login.
                SSOUtils.getInstance().addSignOutId(jsaId);
                String sessionId = SSOUtils.getInstance().getUserIdToSessionId(jsaId);

                // A null or empty mapping ends here, leaving the security context untouched and
                // skipping `closeSession`.
                if (sessionId == null || sessionId.length() == 0) {
                    if (LogSystem.isTraceEnabled(this.getClass())) {
                        LogSystem.trace(this.getClass(), "Skipping releasing DWA resources for SSO id <{0}> because the mapped session id is invalid.", jsaId);
                    }
                    return;
                }
                // Without an authentication in the context, set an unauthenticated one bound to the mapped session
                Authentication actualAuthentication = SecurityContextHolder.getContext().getAuthentication();
                // An existing authentication is left as it is, even if it belongs to a different
                // session.
                if (actualAuthentication == null) {
                    SecurityContext securityContext = SecurityContextHolder.getContext();
                    UserSessionContext sessionContext = new UserSessionContext();
                    sessionContext.setUniversalSessionIdentifier(sessionId);
                    // The token wraps a `UserSessionContext` holding only the session id, with
                    // null as the third argument.
                    DWASSOAuthenticationToken fakeAuthentication = new DWASSOAuthenticationToken(sessionContext, jsaPrincipal, (String) null);
                    // It is marked unauthenticated, so `isSessionAuthenticated` in the
                    // post-authentication filter treats a context holding it as not logged in.
                    fakeAuthentication.setAuthenticated(false);
                    fakeAuthentication.setSessionId(sessionId);
                    securityContext.setAuthentication(fakeAuthentication);
                    SecurityContextHolder.setContext(securityContext);
                }
                if (LogSystem.isTraceEnabled(this.getClass())) {
                    LogSystem.trace(this.getClass(), "Releasing DWA resources for SSO id <{0}> mapped to session id <{1]>", jsaId, sessionId);
                }
                // Closes by the mapped session id, not by the id of the request's session.
                rmSession.closeSession(sessionId);
            }

        }).setAuthenticatorExceptionHandler(new SSOJsaAuthenticatorException()).build();
    }
}
