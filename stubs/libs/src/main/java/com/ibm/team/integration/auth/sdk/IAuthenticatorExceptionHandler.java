// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a request whose single sign-on failed.
 */
public interface IAuthenticatorExceptionHandler {

	void handleAuthenticatorException(AuthenticatorException e, HttpServletRequest request, HttpServletResponse response);
}
