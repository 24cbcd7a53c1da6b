package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.globalisation.GlobalisationKey;

/**
 * Checks a user's credentials against a repository, and changes a user's password there.
 */
public interface CredentialVerifier {

	/**
	 * The outcome of a verification or of a password change.
	 */
	public interface Result {

		/**
		 * Why a verification or password change succeeded or failed. A failure status is kept in the
		 * session for the login page, which shows its message.
		 */
		public enum Status implements GlobalisationKey {
			/**
			 * Two statuses mean success: this one and SUCCESS_PASSWORD_CHANGE_REQUIRED, after
			 * which the user may not log in until the password is changed.
			 */
			SUCCESS,
			/** The credentials are good, but the password must be changed before the user may log in. */
			SUCCESS_PASSWORD_CHANGE_REQUIRED,
			/**
			 * Every status from here on is a failure, so getUserId, getFullName and getUserName
			 * are not set with them.
			 */
			FAILED_BAD_CREDENTIALS,
			FAILED_BAD_USERNAME,
			FAILED_LOGIN_DISABLED,
			FAILED_PASSWORD_EXPIRED_NO_CHANGE,
			FAILED_PASSWORD_REQUIRED,
			FAILED_PASSWORD_POLICY,
			FAILED_PROVIDER_UNAVAILABLE,
			FAILED_ACCOUNT_LOCKED,
			FAILED_USERNAME_REQUIRED,
			FAILED_UNEXPECTED_EXCEPTION,
			FAILED_NEW_PASSWORD_REQUIRED,
			FAILED_NEW_PASSWORD_MISMATCH
		}

		/**
		 * The same statuses serve both verify and changePassword.
		 */
		public Status getStatus();

		/**
		 * @return the repository's id of the user; only set on success
		 */
		public String getUserId();

		/**
		 * @return the user's full name; only set on success, and may be null
		 */
		public String getFullName();

		/**
		 * @return the user's login name as the repository knows it; only set on success
		 */
		public String getUserName();
	}

	/**
	 * Verifies the credentials against the repository.
	 */
	public Result verify(Urn repositoryUrn, Credentials credentials);

	/**
	 * Changes the password of the user the credentials identify; the change itself verifies the
	 * current password.
	 */
	public Result changePassword(Urn repositoryUrn, Credentials credentials, String newPassword);
}
