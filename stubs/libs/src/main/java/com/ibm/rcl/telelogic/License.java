// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * A licence for one feature. The stand-in hands none out, and a checkout is always refused.
 */
public final class License {

	private License() {
	}

	/**
	 * Checks the licence out.
	 * @throws LicenseException always: no licence server is available
	 */
	public void Out_Name() throws LicenseException {
		throw new LicenseException("No licence server available");
	}

	/**
	 * Checks the licence in; there is nothing to return.
	 */
	public void In_Name() {
	}
}
