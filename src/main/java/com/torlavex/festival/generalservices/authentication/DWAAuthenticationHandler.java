package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import org.springframework.security.userdetails.UserDetails;

/**
 * The step the DWA authentication providers hand off to. It verifies a DWA token's credentials
 * through the credential verifier and, when the repository accepts them, fills the user's session
 * context: the credentials for the repository (with the user id, full name and licence key), the
 * user name, the session id, the licence need, the package and a new CSRF token.
 */
public class DWAAuthenticationHandler {

	private CredentialVerifier credentialVerifier;

	public void setCredentialVerifier(CredentialVerifier credentialVerifier) {
		this.credentialVerifier = credentialVerifier;
	}

	/**
	 * Authenticates the token and fills the session context.
	 * 
	 * Only SUCCESS lets the user in. SUCCESS_PASSWORD_CHANGE_REQUIRED is refused like a failure,
	 * so that the login page asks for a new password.
	 * 
	 * @param userDetails the user's session context, as loaded by the user details service
	 * @param token the token to authenticate
	 * @throws PasswordChangeFailedException if the token carries a password change that failed
	 * @throws UsernameRequiredException if the repository needs a user name the token lacks
	 * @throws LoginFailedException if the repository refused the login, with its reason
	 */
	public void doAuthentication(UserDetails userDetails, DWAAuthenticationToken token) {
		// The token builds the credentials to verify for its own kind of login.
		CredentialVerifier.Result result = token.doDwaAuthentication(credentialVerifier);
		// A verifier that returns no result is treated as an unexpected failure, so the login is
		// refused rather than failing on a null.
		CredentialVerifier.Result.Status status =
				(null == result) ? CredentialVerifier.Result.Status.FAILED_UNEXPECTED_EXCEPTION : result.getStatus();

		if (CredentialVerifier.Result.Status.SUCCESS != status) {
			LogSystem.debug(getClass(), "Login of <{0}> to <{1}> failed: {2}", token.getName(), token.getRepository(), status);
			// The token reports failures of its own kind (a failed password change) by throwing.
			token.doPostAuthenticationResultChecks(status);
			if (CredentialVerifier.Result.Status.FAILED_USERNAME_REQUIRED == status) {
				throw new UsernameRequiredException(status);
			}
			throw new LoginFailedException("Login failed: " + status, status);
		}

		// This must follow the SUCCESS check because it completes the credentials from the
		// repository's answer.
		Credentials credentials = token.generateCredentials(result);
		// The user details service must hand over a UserSessionContext, or this cast throws
		// ClassCastException.
		UserSessionContext userSessionContext = (UserSessionContext) userDetails;
		userSessionContext.setUsername(credentials.getUsername());
		// The first credentials added also set the licensed user name from their licence key.
		userSessionContext.addOrUpdateCredential(credentials);
		userSessionContext.setUniversalSessionIdentifier(token.getSessionId());
		userSessionContext.isLicenseRequired(token.isLicenseRequired());
		if (null != token.getSelectedPackage()) {
			userSessionContext.setCurrentPackage(token.getSelectedPackage());
		}
		// This comes last, so every login gets a fresh CSRF token bound to the session that has
		// just been filled.
		userSessionContext.generateCsrfToken();
	}
}
