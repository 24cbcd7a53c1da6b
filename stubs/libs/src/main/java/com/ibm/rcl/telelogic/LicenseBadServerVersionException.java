// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * Raised when the licence server's version does not suit the client.
 */
public class LicenseBadServerVersionException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseBadServerVersionException(String message) {
		super(message);
	}

	public String getLicenseError() {
		return getMessage();
	}
}
