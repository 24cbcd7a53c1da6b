/*
 * Enforces package-based access before operations run: both checks read the current user's session
 * context, and handleApplicationLicensing also asks the configured LicenceManager to license the
 * session, while handleIntegrationLicensing only checks the package. The two checks mirror each
 * other: an INTEGRATION package is refused by the application check and required by the
 * integration check. A failure surfaces as a DWALicensingException with reason
 * ILLEGAL_PACKAGE_ACCESS.
 */
package com.torlavex.festival.generalservices.licensing;

import com.torlavex.festival.generalservices.exception.DWALicensingException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import org.aspectj.lang.annotation.Aspect;

/**
 * The aspect that implements the license management.
 */
@Aspect
public class LicensingAspect {

    /**
     * Set through setLicenceManager; only the application check uses it, so that setter must run
     * before handleApplicationLicensing is called.
     */
    private LicenceManager manager;

    public void setLicenceManager(LicenceManager mgr) {
        manager = mgr;
        LogSystem.debug(LicensingAspect.class, "License Manager Set", mgr);
    }

    public void handleApplicationLicensing() throws Throwable {
        // Asserts only fire when assertions are enabled; otherwise a missing manager shows up as a
        // NullPointerException at the ensureLicensed call, and only when a license is required.
        assert manager != null : "License check invoked but no license manager configured";
        
        UserSessionContext usc = UserSession.getUserSessionContext();
        String sessionId = usc.getUniversalSessionIdentifier();
        String licensedUsername = usc.getLicensedUsername();
        
        assert sessionId != null : "Null sessionID encountered in license check";
        assert licensedUsername != null : "Null licensedUsername encountered in license check";

        LogSystem.debug(LicensingAspect.class, "License check invoked for user {0}, session {1} (Security ctx {2})",
                licensedUsername, sessionId, usc);

        PackageManager.UserPackage pack = usc.getCurrentPackage();
        if (PackageManager.UserPackage.INTEGRATION == pack) {
            // can't do business operations if we're integration
            throw new DWALicensingException(DWALicensingException.Reason.ILLEGAL_PACKAGE_ACCESS);
        }

        if (usc.isLicenseRequired()) {
            // A session with no package is licensed as REVIEWER: a null package with a license
            // required calls ensureLicensed(user, session, REVIEWER).
            pack = pack == null ? PackageManager.UserPackage.REVIEWER : pack;
            manager.ensureLicensed(licensedUsername, sessionId, pack);
        }
    }

    public void handleIntegrationLicensing() throws Throwable {
        UserSessionContext usc = UserSession.getUserSessionContext();
        String sessionId = usc.getUniversalSessionIdentifier();
        String licensedUsername = usc.getLicensedUsername();

        assert sessionId != null : "Null sessionID encountered in license check";
        assert licensedUsername != null : "Null licensedUsername encountered in license check";

        LogSystem.debug(LicensingAspect.class, "Integration Access check invoked for user {0}, session {1} (Security ctx {2})",
                licensedUsername, sessionId, usc);

        PackageManager.UserPackage pack = usc.getCurrentPackage();
        // A null package also fails here, since null is not INTEGRATION; no license is acquired on
        // this path.
        if (PackageManager.UserPackage.INTEGRATION != pack) {
            // can't do integration ops if we're not
            throw new DWALicensingException(DWALicensingException.Reason.ILLEGAL_PACKAGE_ACCESS);
        }

    }

}
