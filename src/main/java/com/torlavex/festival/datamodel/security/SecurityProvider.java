/*
 * Adds to credential verification a lookup of a user's secret, a check of whether a password is
 * required, and registration of OSLC consumers by key, URN and secret.
 */
package com.torlavex.festival.datamodel.security;

import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.identity.Urn;

public interface SecurityProvider extends CredentialVerifier {
	public String getSecret(String username);
	public boolean getPasswordRequired(Urn username);
	public void addOSLCConsumer(String consumerKey, String consumerUrn,
			String secret);

}
