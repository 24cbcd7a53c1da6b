package com.torlavex.festival.generalservices.licensing;

import com.ibm.rcl.telelogic.LicenseException;

/**
 * Defines the interface for the DWA license management.
 */
public interface LicenceManager {

    /**
     * Converts a session to a license (if possible).
     *
     * @param username  The name of user that we're licensing.
     * @param session   The user's session.
     * @param userLicenseType The required type of license option.
     */
    void ensureLicensed(String username, String session, PackageManager.UserPackage userLicenseType);

    /**
     * Releases the license held by a session.
     *
     * @param session   The user's session.
     */
    void releaseLicence(String session);

    /**
     * Determines if a license is currently available.
     *
     * @param userLicenseType The desired type of license option.
     * @return TRUE if the license is (probably) available.
     * @throws LicenseException If we receive an internal error from the LicenseManager API.
     */
    boolean isLicenseAvailable(String userLicenseType) throws LicenseException;

}
