// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.ServletContext;

/**
 * Hands out the single sign-on authenticator. The stand-in has no sign-in service, so none is
 * available.
 */
public final class AuthenticatorFactory {

	private AuthenticatorFactory() {
	}

	/**
	 * Collects protection settings; the stand-in keeps none, as nothing is authenticated.
	 */
	public static class AuthenticatorConfigurationBuilder {

		public AuthenticatorConfigurationBuilder protectWeb(boolean protect) {
			return this;
		}

		public AuthenticatorConfigurationBuilder protectLtpa(String[] tokenNames) {
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBasic(boolean protect) {
			return this;
		}

		public AuthenticatorConfigurationBuilder protectBearer(boolean protect) {
			return this;
		}

		public AuthenticatorConfigurationBuilder setScopes(String[] scopes) throws AuthenticatorException {
			return this;
		}

		public AuthenticatorConfigurationBuilder setupUserId(String userId) {
			return this;
		}

		public AuthenticatorConfigurationBuilder setupUserRoles(String[] roles) {
			return this;
		}

		public AuthenticatorConfigurationBuilder permitImpersonation(boolean permit) {
			return this;
		}

		public AuthenticatorConfigurationBuilder jsaServiceName(String name) {
			return this;
		}

		public IAuthenticator.IAuthenticationConfiguration build() {
			return new IAuthenticator.IAuthenticationConfiguration() {
			};
		}
	}

	/**
	 * @throws AuthenticatorException always: single sign-on is not available
	 */
	public static IAuthenticator getAuthenticator(ServletContext servletContext) throws AuthenticatorException {
		throw new AuthenticatorException("sso_not_available", "Single sign-on is not available");
	}
}
