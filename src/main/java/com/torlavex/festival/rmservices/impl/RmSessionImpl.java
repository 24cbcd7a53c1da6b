/*
 * Manages per-user session state. Credentials and the current licence package live in the calling
 * thread's UserSessionContext, while prefillCache holds a map of RmPrefill entries for each
 * universal session id. The LicenceManager and DataModelFinder arrive through setters and must be
 * set before closeSession, setUserPackage or the finder-backed methods run. Closing a session
 * releases its licence, removes its session lock, discards the finder's caches for it and drops
 * its prefill map; the no-argument form also clears the Spring security context. User settings and
 * global configuration servers are forwarded to the finder.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.licensing.LicenceManager;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.user.UserSessionContext;
import com.torlavex.festival.generalservices.util.ReadOnceHashMap;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.vo.oslc.RmPrefill;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.context.SecurityContextHolder;

public class RmSessionImpl implements RmSession
{

	public void initialiseSession()
	{
		// no-op
	}

    private LicenceManager licenceManager;
    private DataModelFinder dmFinder;
    /**
     * A synchronised HashMap shared by every session of this instance; getPrefillCache's
     * look-up-or-add holds its lock.
     */
    private Map<String,Map<String, RmPrefill>> prefillCache = Collections.synchronizedMap(new HashMap<String,Map<String, RmPrefill>>());



    /**
     * Credentials are added to the calling thread's session context, with the repository string
     * wrapped as a TorlavexUrn.
     */
    public void addCredentials(String universalSessionId, String principal, String password, String repositoryUrn)
    {
        Credentials credentials  = new Credentials(principal,password, new TorlavexUrn(repositoryUrn));
        UserSessionContext userSessionContext = UserSession.getUserSessionContext();
        userSessionContext.getCredentials().add(credentials);
    }


    /**
     * Used when the session id comes from outside; unlike the no-argument form, it leaves the
     * calling thread's security context alone.
     */
    public void closeSession(String universalSessionId)
	{
        LogSystem.debug(RmSessionImpl.class, "closeSession invoked externally on {0}", universalSessionId);
        licenceManager.releaseLicence(universalSessionId);
        LogSystem.debug(RmSessionImpl.class, "license release");
        UserSession.removeSessionLock(universalSessionId);
        LogSystem.debug(RmSessionImpl.class, "session lock removed");
        dmFinder.discardDataModelCachesForSession(universalSessionId);
        LogSystem.debug(RmSessionImpl.class, "prefill cache removed");
        // remove does nothing when the session never asked for a prefill map.
        prefillCache.remove(universalSessionId);
    }

    // Same as the method above except that we clear the security context and we don't have to pass in the session Id.

    public void closeSession()
    {
        // The id comes from the calling thread's context, so this must run on a thread bound to
        // the session being closed.
        String universalSessionId = UserSession.getUserSessionContext().getUniversalSessionIdentifier();
        LogSystem.debug(RmSessionImpl.class, "closeSession invoked internally on {0}", universalSessionId);
        licenceManager.releaseLicence(universalSessionId);
        LogSystem.debug(RmSessionImpl.class, "license release");
        UserSession.removeSessionLock(universalSessionId);
        LogSystem.debug(RmSessionImpl.class, "session lock removed");
        // The security context is held per thread, so only the calling thread's authentication is
        // cleared.
        SecurityContextHolder.clearContext();
        LogSystem.debug(RmSessionImpl.class, "cleared security context");
        dmFinder.discardDataModelCachesForSession(universalSessionId);
        LogSystem.debug(RmSessionImpl.class, "prefill cache removed");
        prefillCache.remove(universalSessionId);
    }



    public void setUserPackage(PackageManager.UserPackage pack)
    {
        UserSessionContext usc = UserSession.getUserSessionContext();

        // ensureLicensed runs first, so if it throws, the previous package stays in the context.
        licenceManager.ensureLicensed(usc.getLicensedUsername(), usc.getUniversalSessionIdentifier(), pack);
        //and now we are done set the current package in the user session context
        usc.setCurrentPackage(pack);
    }

    public PackageManager.UserPackage getUserPackage()
    {
        return UserSession.getUserSessionContext().getCurrentPackage();
    }


    public LicenceManager getLicenceManager() {
        return licenceManager;
    }

    public void setLicenceManager(LicenceManager licenceManager) {
        this.licenceManager = licenceManager;
    }

    public DataModelFinder getDmFinder() {
        return dmFinder;
    }

    public void setDmFinder(DataModelFinder dmFinder) {
        this.dmFinder = dmFinder;
    }

    public Map<String, RmPrefill> getPrefillCache() {
        String universalSessionId
                = UserSession.getUserSessionContext().getUniversalSessionIdentifier();
        synchronized (prefillCache) {
        Map<String, RmPrefill> o = prefillCache.get(universalSessionId);
        if (o == null) {
            // One map per session id, created on first request; later calls for the same session
            // receive the same instance until closeSession removes it.
            o = new ReadOnceHashMap<String, RmPrefill>();
            prefillCache.put(universalSessionId, o);
        }

        return o;
        }
    }

    public String getUserSettings()
	{
    	return dmFinder.getUserSettings();
	}

	public void setUserSettings(final String userSettingsInXML)
	{
		dmFinder.setUserSettings(userSettingsInXML);
	}

	public Map<String,String> getGlobalConfigurationServers()
	{
		return dmFinder.getGlobalConfigurationServers();
	}
	
}
