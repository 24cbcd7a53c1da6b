// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

/**
 * Raised when no bearer token can be had, or a response rejects the one sent.
 */
public class BearerException extends Exception {

	private static final long serialVersionUID = 1L;

	public BearerException(String message) {
		super(message);
	}
}
