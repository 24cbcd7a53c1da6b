// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * Raised when the licence server refuses a request.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
