/*
 * Declares the operations a user session needs: starting it, adding credentials for a URL and
 * closing by URL, and holding the user's package, a string-keyed prefill cache, a settings string
 * and global configuration servers.
 */
package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.rmservices.vo.oslc.RmPrefill;

import java.util.Map;

/**
 * An interface for access to user and session objects
 *
 */
public interface RmSession
{
	public void initialiseSession();
	public void addCredentials(String url, String username, String password, String domain);
	public void closeSession(String url);
	public void setUserPackage(PackageManager.UserPackage up);
	public PackageManager.UserPackage getUserPackage();
	public Map<String, RmPrefill> getPrefillCache();
	public String getUserSettings();
	public void setUserSettings(String settings);
	public Map<String, String> getGlobalConfigurationServers();
}
