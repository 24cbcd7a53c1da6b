package com.torlavex.festival.rmservices;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.identity.Urn;

/**
 * An interface for the RM security model exposed to RM SaaS
 *
 */
public interface RmSecurity extends CredentialVerifier
{
	/**
	 * Changes the password for the user identified by the specified internal unique identifier and password (an encrypted Credentials record)
	 * @param internalUserId
	 * @param credentials
	 * @param newPassword
	 * @return
	 */
	public CredentialVerifier.Result changePassword(Urn internalUserId, Credentials credentials, String newPassword);


	/**
	 * Returns true if a password is required for login
	 * @param internalUserId
	 * @return
	 */
	public boolean getPasswordRequired(Urn internalUserId);
	
	/**
	 * Returns the secret for the specified pid
	 * @param internalUserId
	 * @param pid
	 * @return
	 */
	public String getSecret(Urn internalUserId, String pid);
	
	/**
	 * Registers an OSLC consumer
	 * @param internalUserId
	 * @param consumerKey
	 * @param consumerSecret
	 * @param callbackUrl
	 */
	public void addOSLCConsumer(Urn internalUserId, String consumerKey, String consumerSecret, String callbackUrl);
}
