package com.torlavex.festival.session;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IAuthenticatorExceptionHandler;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.logging.LogSystem;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * Handles {@link AuthenticatorException} that are thrown after successful SSO.
 *
 * This extends the handler to handle specific error codes:
 * If the error code is "_invalid_client_credentials" then redirect user to the logout page
 * If the error code is "unknown_or_missing_jsa_service_parameter" then redirects user to the landing page
 * else use the default implementation.
 *
 */
public class SSOJsaAuthenticatorException implements IAuthenticatorExceptionHandler {
	/**
	 * If the error code is "_invalid_client_credentials" then redirect user to the logout page
	 * If the error code is "unknown_or_missing_jsa_service_parameter" then redirects user to the landing page
	 * else use the default implementation.
	 */
	public void handleAuthenticatorException(AuthenticatorException e, HttpServletRequest request, HttpServletResponse response) {
		boolean isDefaultBehaviour = false;

		// The error code is compared first as the receiver, so a null error code throws
		// NullPointerException.
		if (e.getErrorCode().equals("_invalid_client_credentials")) {
			SSOUtils ssoUtils = SSOUtils.getInstance();

			//Return status 302 redirect and go to logged out page
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			// Builds a context-relative location, for example "/ctx" plus "/" plus the logout
			// page.
			String location = request.getContextPath() + "/" + ssoUtils.getLogoutPage(request.getRequestURI());
			response.setHeader("Location", location);

			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Encountered SSO Authentication Exception <{0}>, redirecting user to <{1}> with status code <{2}>",
						new Object[] { "_invalid_client_credentials", ssoUtils.getLogoutPage(request.getRequestURI()),
								HttpServletResponse.SC_MOVED_TEMPORARILY });
			}
		} else if (e.getErrorCode().equals("unknown_or_missing_jsa_service_parameter")) {
			SSOUtils ssoUtils = SSOUtils.getInstance();

			//Return status 302 redirect and go to landing page
			response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			String location = request.getContextPath() + "/" + ssoUtils.getLandingPage(request.getRequestURI());
			response.setHeader("Location", location);

			if (LogSystem.isTraceEnabled(this.getClass())) {
				LogSystem.trace(this.getClass(), "Encountered SSO Authentication Exception <{0}>, redirecting user to <{1}> with status code <{2}>",
							new Object[] {"unknown_or_missing_jsa_service_parameter", ssoUtils.getLandingPage(request.getRequestURI()),
									HttpServletResponse.SC_MOVED_TEMPORARILY });
			}
		} else {
			isDefaultBehaviour = true;
		}

		// Only codes that are not handled above fall back to the exception's own response
		// serialisation; the two redirects never write a body.
		if (isDefaultBehaviour) {
			e.serializeResponse(request, response);
		}
	}
}
