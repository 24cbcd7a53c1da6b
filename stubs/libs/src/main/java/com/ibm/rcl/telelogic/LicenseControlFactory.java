// Stand-in for the licence client library com.ibm.rcl.telelogic (not served by any registry).
package com.ibm.rcl.telelogic;

/**
 * Entry point of the licence client. The stand-in reaches no licence server, so every licence
 * request is refused; logging set-up is quiet.
 */
public final class LicenseControlFactory {

	private LicenseControlFactory() {
	}

	/**
	 * Both arguments are ignored; no server is contacted.
	 */
	public static LicenseControl getLicenseControl(String serverLocation, int[] releaseDate) {
		return new LicenseControl();
	}

	/**
	 * Requests a licence for a feature.
	 * @throws LicenseException always: no licence server is available, whatever the feature
	 */
	public static License newLicense(String feature, String user, int type, int count, int linger, int[] expiryDays)
			throws LicenseException {
		throw new LicenseException("No licence server available: feature " + feature + " refused");
	}

	public static void initializeRCLLogging(String configDir) {
	}

	public static void configureRCLLogging(String configDir, String logDir, String product, String version, int sizeMb,
			int logLevel, int traceLevel, int maxFiles, boolean enableLogging, boolean enableTracing) {
	}
}
