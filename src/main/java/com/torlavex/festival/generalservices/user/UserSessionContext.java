package com.torlavex.festival.generalservices.user;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.UserDetails;

/**
 * This class contains all information about the current user.
 * This class is stored in the Spring SecurityHolder upon authentication.
 */
public class UserSessionContext implements UserDetails, Serializable
{
	private static final long serialVersionUID = 1L;
    private String username = "";
	private String password = "";
	
	@SuppressWarnings("unused")
	private String emailAddress = "";
	
	/**
	 * Every new context starts with the single ROLE_DWA authority until setAuthorities replaces
	 * it.
	 */
	private GrantedAuthority[] authorities = new GrantedAuthority[]{ new GrantedAuthorityImpl("ROLE_DWA") };
	private boolean accountNonExpired = true;
	private boolean accountNonLocked = true;
	private boolean credentialsNonExpired = true;
	private boolean enabled = true;
	private String universalSessionIdentifier = "";
	private Locale locale;
	private String csrfToken;

	/**
	 *  The name used for licensing.
	 *  Currently, this is the license key of the first repository credential.
	 */
	private String licensedUsername = null;
	/**
	 * Defaults to requiring a license; isLicenseRequired(boolean) is the setter despite its name.
	 */
	private boolean isLicenseRequired = true;

	private List<Credentials> credentials = new ArrayList<Credentials>();
	
	/**
	 * New contexts start in the REVIEWER package.
	 */
	private PackageManager.UserPackage currentPackage = PackageManager.UserPackage.REVIEWER;
	
	public PackageManager.UserPackage getCurrentPackage() {
		return currentPackage;
	}

	public void setCurrentPackage(PackageManager.UserPackage currentPackage) {
		this.currentPackage = currentPackage;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	/**
	 * @see org.springframework.security.userdetails.UserDetails#getUsername()
	 */
	public String getUsername() {
		return this.username;
	}
	
	public String getLicensedUsername()
	{
		return this.licensedUsername;
	}
	
	public void isLicenseRequired(boolean required)
	{
		this.isLicenseRequired = required;
	}
	
	public boolean isLicenseRequired()
	{
		return this.isLicenseRequired;
	}

	/**
	 * @param password The password the current user used to authenticate.
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * @see org.springframework.security.userdetails.UserDetails#getPassword()
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * @param authorities The actual authorities to be used for this user
	 */
	public void setAuthorities(final GrantedAuthority[] authorities) {
		if (authorities == null) {
		     this.authorities =  null;
		} else {
			// The array is copied so later changes by the caller do not alter this context; a null
			// array stays null.
			this.authorities = authorities.clone();
		}
	}

	/**
	 * Returns the authorities for the current user. It will only return a clone
	 * of this list. It will not actually return the list, so changes to the
	 * returned array do not affect this object.
	 * 
	 * @see org.springframework.security.userdetails.UserDetails#getAuthorities()
	 */
	public GrantedAuthority[] getAuthorities() {
	    if (authorities == null) {
		return null;
	    }
		// Returns a copy on each call; callers may get null if setAuthorities was given null.
		return authorities.clone();
	}

	/**
	 * @param accountNonExpired The accountNonExpired to set.
	 */
	public void setAccountNonExpired(final boolean accountNonExpired) {
		this.accountNonExpired = accountNonExpired;
	}

	/**
	 * @see org.springframework.security.userdetails.UserDetails#isAccountNonExpired()
	 */
	public boolean isAccountNonExpired() {
		return this.accountNonExpired;
	}

	/**
	 * @param accountNonLocked The accountNonLocked to set.
	 */
	public void setAccountNonLocked(final boolean accountNonLocked) {
		this.accountNonLocked = accountNonLocked;
	}

	/**
	 * @see org.springframework.security.userdetails.UserDetails#isAccountNonLocked()
	 */
	public boolean isAccountNonLocked() {
		return this.accountNonLocked;
	}
	
	/**
	 * @param credentialsNonExpired the credentialsNonExpired to set
	 */
	public void setCredentialsNonExpired(final boolean credentialsNonExpired) {
		this.credentialsNonExpired = credentialsNonExpired;
	}

	/**
	 * @see org.springframework.security.userdetails.UserDetails#isCredentialsNonExpired()
	 */
	public boolean isCredentialsNonExpired() {
		return this.credentialsNonExpired;
	}

	/**
	 * @param enabled The enabled to set.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @see org.springframework.security.userdetails.UserDetails#isEnabled()
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	public void addOrUpdateCredential(Credentials credential)
	{
		// An equal credential already present is left as is and not logged.
		if (credentials.contains(credential))
		{
			return;
		}
		
		// Any credential for the same repository URN is dropped before adding, so at most one
		// credential per repository remains.
		for (final Iterator<Credentials> credentialsIter = credentials.iterator(); credentialsIter.hasNext();)
		{
			final Credentials currentCredential = credentialsIter.next();
			if (credential.getRepositoryUrn().equals(currentCredential.getRepositoryUrn()))
			{
				credentialsIter.remove();
			}
		}

		credentials.add(credential);

		/*
		 * Take the first credentials license key as the license username.
		 * Additional login names are ignored for licensing.
		 */
		if (credentials.size() == 1)
		{
			licensedUsername = credential.getLicenseKey();
		}
		else
		{
			LogSystem.warn(this.getClass(),
						"Additional login name ignored in licensing: {0}.  License policy may need to be reviewed.",
						credential.getUsername());
		}
	}

	public List<Credentials> getCredentials() {
		// Read-only view over the live list; later adds show through it.
		return Collections.unmodifiableList(credentials);
	}
	
	/**
	 * Sets a locally generated universal session identifier. This acts as an 
	 * identifier for this session that will be UNIQUE within the cluster.
	 * @param universalSessionIdentifier
	 */
	public void setUniversalSessionIdentifier(final String universalSessionIdentifier)
	{
		this.universalSessionIdentifier = universalSessionIdentifier;
	}
	
	/**
	 * Gets a locally generated universal session identifier. This acts as an 
	 * identifier for this session that will be UNIQUE within the cluster. Multiple
	 * requests to get this off of the same session will result in the same locally
	 * unique identifier but requests from sessions on other servers will result in
	 * different identifiers.
	 * @return the universal session identifier
	 */
	public String getUniversalSessionIdentifier()
	{
		return this.universalSessionIdentifier;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Get a token for anti cross site request forgery
	 * @return token
	 */
	public String getCsrfToken()
	{
		return csrfToken;
	}
	
	/**
	 * generate a token for anti cross site request forgery
	 */
	public void generateCsrfToken()
	{
		// A new random value each call, so any token issued earlier no longer matches.
		csrfToken = UUID.randomUUID().toString();
	}


}
