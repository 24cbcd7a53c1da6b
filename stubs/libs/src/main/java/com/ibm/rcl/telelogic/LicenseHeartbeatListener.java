// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * Told when a licence is regained or lost between heartbeats.
 */
public interface LicenseHeartbeatListener {

	void gotLicense(License license, int number);

	void lostLicense(License license, int number);
}
