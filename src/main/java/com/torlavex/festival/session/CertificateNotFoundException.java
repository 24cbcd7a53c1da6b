package com.torlavex.festival.session;

import org.springframework.security.AuthenticationException;

/**
 * Certificate Not Found Exception can be throw this exception when pre-authenticated request is
 * configured and client certificate cannot be extracted from request, then exception is raised.
 * 
 */

public class CertificateNotFoundException extends AuthenticationException {

	/**
	 * This is a fixed serial version for the serializable exception type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a CertificateNotFoundException with the specified message.
	 * 
	 * @param msg the detail message.
	 */
	public CertificateNotFoundException(String msg) {
		// The message is passed unchanged to the Spring Security base exception.
		super(msg);
	}
}
