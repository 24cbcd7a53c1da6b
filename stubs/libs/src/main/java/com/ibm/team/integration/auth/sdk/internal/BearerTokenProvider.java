// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.BearerException;
import com.ibm.team.integration.auth.sdk.IBearerTokenProvider;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

import javax.servlet.ServletContext;

/**
 * Supplies bearer tokens for a single sign-on user. The stand-in has no sign-in service to ask.
 */
public class BearerTokenProvider implements IBearerTokenProvider {

	/**
	 * All arguments are ignored; no principal is kept.
	 */
	public BearerTokenProvider(ServletContext servletContext, IJsaPrincipal principal, String userId) {
	}

	/**
	 * @throws BearerException always: single sign-on is not available
	 */
	public String provideBearerToken(boolean renew) throws BearerException {
		throw new BearerException("Single sign-on is not available");
	}
}
