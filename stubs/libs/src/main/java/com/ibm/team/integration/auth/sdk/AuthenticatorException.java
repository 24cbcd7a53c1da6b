// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raised when a request cannot be authenticated by single sign-on.
 */
public class AuthenticatorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public AuthenticatorException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Answers the request as unauthorised.
	 */
	public void serializeResponse(HttpServletRequest request, HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
