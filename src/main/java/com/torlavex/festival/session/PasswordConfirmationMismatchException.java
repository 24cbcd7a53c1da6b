package com.torlavex.festival.session;

import org.springframework.security.AuthenticationException;

/**
 *
 * Thrown when a password and password conformation value are different.
 *
 */
public class PasswordConfirmationMismatchException extends AuthenticationException {

	/**
	 * Thrown when a password and its confirmation differ; it is an AuthenticationException, so
	 * authentication failure handling treats it as a failed login.
	 */
	private static final long serialVersionUID = 1L;

	public PasswordConfirmationMismatchException(String appendedMessage) {
		super(appendedMessage);
    }
}
