// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import org.apache.http.HttpResponse;

/**
 * Checks responses to bearer-token requests.
 */
public final class AuthenticatorUtil {

	private AuthenticatorUtil() {
	}

	/**
	 * @throws BearerException always: without single sign-on no bearer token was sent
	 */
	public static void verifyBearerResponse(HttpResponse response) throws BearerException {
		throw new BearerException("Single sign-on is not available");
	}
}
