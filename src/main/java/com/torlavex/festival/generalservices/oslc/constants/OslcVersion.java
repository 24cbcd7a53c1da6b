package com.torlavex.festival.generalservices.oslc.constants;

/**
 * Versions of the OSLC technology.
 */

public enum OslcVersion {
	V1		("1.0"),
	V2		("2.0");
	
	// Default version used when no known version is given
	private static final OslcVersion DEFAULT_VERSION = V1;

	private final String version;
	
	private OslcVersion(String version) {
		this.version = version;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	/**
	 * Returns a correct version according versionToFind, defaulting to DEFAULT_VERSION
	 * @param versionToFind
	 * @return the matching OslcVersion
	 */
	public static OslcVersion find(String versionToFind) {
		return find(versionToFind, DEFAULT_VERSION);
	}
	
	/**
	 * Returns a correct version according to versionToFind, defaulting to supplied default version
	 * @param versionToFind
	 * @param defaultVersion
	 * @return the matching OslcVersion
	 */
	public static OslcVersion find(String versionToFind, OslcVersion defaultVersion) {	
		// This initial value is always overwritten by one of the branches below.
		OslcVersion oslcVersion = DEFAULT_VERSION;

		if (versionToFind == null) {
			oslcVersion = defaultVersion;
		}
		else if (versionToFind.equals(V1.getVersion())) {
			oslcVersion = V1;
		}
		else if (versionToFind.equals(V2.getVersion())) {
			oslcVersion = V2;
		}
		else {
			oslcVersion = defaultVersion;
		}

		return oslcVersion;
	}
}
