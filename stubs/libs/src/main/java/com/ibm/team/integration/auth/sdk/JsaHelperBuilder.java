// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.ServletContext;

/**
 * Builds the helper behind the single sign-on servlet.
 */
public class JsaHelperBuilder {

	public JsaHelperBuilder(ServletContext servletContext) {
	}

	/**
	 * Ignored: no sign-out action runs.
	 */
	public JsaHelperBuilder setSignoutAction(ISignoutAction signoutAction) {
		return this;
	}

	public JsaHelperBuilder setAuthenticatorExceptionHandler(IAuthenticatorExceptionHandler handler) {
		return this;
	}

	public IJsaHelper build() {
		return new IJsaHelper() {
		};
	}
}
