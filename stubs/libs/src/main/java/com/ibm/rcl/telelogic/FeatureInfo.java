// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * Usage figures of a feature as reported by a licence server.
 */
public interface FeatureInfo {

	int isAvailable();

	int isUsed();

	String getLicenseFile();

	int getIsNodeLocked();

	int getExpiryDays();
}
