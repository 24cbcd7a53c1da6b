// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.ServletContext;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Wraps an HTTP client so that it sends a user's bearer token. The stand-in has none to send.
 */
public class AuthorizingHttpClientFactory {

	public AuthorizingHttpClientFactory(ServletContext servletContext) {
	}

	/**
	 * @throws AuthenticatorException always: single sign-on is not available
	 */
	public HttpClient createAuthorizingHttpClient(IJsaPrincipal principal, CloseableHttpClient httpClient)
			throws AuthenticatorException {
		throw new AuthenticatorException("sso_not_available", "Single sign-on is not available");
	}
}
