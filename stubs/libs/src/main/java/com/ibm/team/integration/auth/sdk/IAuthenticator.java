// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates requests by single sign-on.
 */
public interface IAuthenticator {

	/**
	 * The protection settings the authenticator applies.
	 */
	interface IAuthenticationConfiguration {
	}

	HttpServletRequest authenticate(HttpServletRequest request, HttpServletResponse response,
			IAuthenticationConfiguration configuration) throws AuthenticatorException;
}
