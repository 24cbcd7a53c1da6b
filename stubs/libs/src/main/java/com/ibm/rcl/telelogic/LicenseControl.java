// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * Connection to the licence server. The stand-in has no server: heartbeats report no failed
 * connection and no feature information is ever available.
 */
public final class LicenseControl {

	LicenseControl() {
	}

	public void useManualHeartbeats() {
	}

	public void setHeartbeatListenerIbmratl(LicenseHeartbeatListener listener) {
	}

	/**
	 * Never throws here: no server version is checked.
	 */
	public void checkServerVersion(License license) throws LicenseBadServerVersionException {
	}

	/**
	 * @return the number of failed server connections: none, as there is nothing to connect to
	 */
	public int doHeartbeat() {
		return 0;
	}

	/**
	 * @return no entries: no feature is available from any server
	 */
	public FeatureInfo[] getFeatureUserInfo(String feature) throws LicenseException {
		return new FeatureInfo[0];
	}
}
