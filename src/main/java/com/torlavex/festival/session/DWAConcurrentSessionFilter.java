/*
 * Stops a second user from logging in over a session that already belongs to someone else. On a
 * request to the login URL with a live, unexpired session, `force_login=true` throws that session
 * away and starts a new one. Then, for any request that names a user in `j_username` or `dwaUser`,
 * the filter looks up the session's recorded principal in the shared `DWASessionController`. If
 * that principal's licensed username differs, it flags the session and redirects to the login form
 * instead of continuing the chain.
 */
package com.torlavex.festival.session;

import com.torlavex.festival.generalservices.user.UserSessionContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.concurrent.SessionInformation;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.SpringSecurityFilter;

public class DWAConcurrentSessionFilter extends SpringSecurityFilter {

	/**
	 * Stored as `Boolean` true in the current session just before the mismatch redirect.
	 */
	final static public String ACTIVE_CONCURRENT_SESSION_ERROR = "ACTIVE_CONCURRENT_SESSION_ERROR";
	/**
	 * Read with `Boolean.parseBoolean`, so only "true" in any letter case forces the login; an
	 * empty or other value is ignored.
	 */
	public final static String FORCE_LOGIN_PARAMETER_NAME = "force_login";
	/**
	 * Consulted only when `j_username` is absent.
	 */
	public final static String DWA_USER_REQUEST_PARAMETER = "dwaUser";
    private final DWASessionController dwaSessionController;
	/**
	 * Appended to the context path and compared with the request URI by exact string equality, so
	 * only that precise path counts as a login request.
	 */
	private final String filterProcessesUrl;
	private final String loginFormUrl;

	public DWAConcurrentSessionFilter(DWASessionController dwaSessionController, String filterProcessesUrl, String loginFormUrl) {
		this.dwaSessionController = dwaSessionController;
		this.filterProcessesUrl = filterProcessesUrl;
		this.loginFormUrl = loginFormUrl;
	}

	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		String requestURI = request.getRequestURI();
		// Passing false means no session is created here for requests that arrive without one.
		HttpSession session = request.getSession(false);

        // If the session exists and it is a login request
		if (session != null && requestURI.equals(request.getContextPath() + filterProcessesUrl)) {
            // Retrieve the session information based on the session ID
			SessionInformation sessionInformation = dwaSessionController.getSessionInformation(session.getId());
			// Unknown or expired sessions are left alone, so a forced login only discards a live
			// session.
			if (null != sessionInformation && !sessionInformation.isExpired()) {
                // If the force_login parameter is present and has true for the current session
				if (null != request.getParameter(FORCE_LOGIN_PARAMETER_NAME)) {
					if (Boolean.parseBoolean(request.getParameter(FORCE_LOGIN_PARAMETER_NAME))) {
                        // Invalidate the session and create a new one
						session.invalidate();
						// The check below then looks up this new session's id instead of the
						// discarded one.
						session = request.getSession(true);
					}
				}
			}
		}

		if (session != null) {
            // Retrieve the authentication based on the session
			SessionInformation sessionInformation = dwaSessionController.getSessionInformation(session.getId());
			if (null != sessionInformation) {
				// The cast requires the principal recorded for the session to be an
				// `Authentication`.
				Authentication authentication = (Authentication) sessionInformation.getPrincipal();
				String loginUsername = request.getParameter("j_username");
				String requestUsername = request.getParameter(DWA_USER_REQUEST_PARAMETER);
				// `j_username` wins over `dwaUser`: with `j_username=alice` and `dwaUser=bob`,
				// "alice" is compared.
				String dwaUser = null != loginUsername ? loginUsername : requestUsername;
				// Requests naming no user, and principals of other types, pass through without a
				// comparison.
				if (null != dwaUser && authentication.getPrincipal() instanceof UserSessionContext) {
                    // Check if the user trying to login is not the currently logged in one
					String authenticatedUsername = ((UserSessionContext) authentication.getPrincipal()).getLicensedUsername();
					// Plain `equals`, so the match is case-sensitive: "Alice" against "alice"
					// triggers the redirect.
					if (!dwaUser.equals(authenticatedUsername)) {
						request.getSession().setAttribute(ACTIVE_CONCURRENT_SESSION_ERROR, true);
						String redirectUrl = request.getContextPath() + loginFormUrl;
						// Returning here skips the rest of the chain, so the login request is
						// never processed.
						response.sendRedirect(response.encodeRedirectURL(redirectUrl));
						return;
					}
				}
			}
		}
		filterChain.doFilter(request, response);

	}

	public int getOrder() {
		return FilterChainOrder.CONCURRENT_SESSION_FILTER;
	}

}
