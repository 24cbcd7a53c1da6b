package com.torlavex.festival.generalservices.authentication;

import org.springframework.security.AuthenticationException;

/**
 * A login refused by the repository, with the reason it gave.
 */
public class LoginFailedException extends AuthenticationException {

	private static final long serialVersionUID = 1L;

	/**
	 * The handler throws this only for statuses other than SUCCESS, so the reason is never SUCCESS
	 * there.
	 */
	private final CredentialVerifier.Result.Status reason;

	public LoginFailedException(String message, CredentialVerifier.Result.Status reason) {
		super(message);
		this.reason = reason;
	}

	public CredentialVerifier.Result.Status getReason() {
		return reason;
	}
}
