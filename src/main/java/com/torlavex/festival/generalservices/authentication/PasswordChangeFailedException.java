package com.torlavex.festival.generalservices.authentication;

import org.springframework.security.AuthenticationException;

/**
 * A password change that was refused, with the reason. It is not a login failure: the login page
 * reports it separately.
 */
public class PasswordChangeFailedException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	private final CredentialVerifier.Result.Status reason;

	public PasswordChangeFailedException(CredentialVerifier.Result.Status reason) {
		// The reason is put into the message as well, so logs show it even where getReason is
		// never read.
		super("Password change failed: " + reason);
		this.reason = reason;
	}

	public CredentialVerifier.Result.Status getReason() {
		return reason;
	}
}
