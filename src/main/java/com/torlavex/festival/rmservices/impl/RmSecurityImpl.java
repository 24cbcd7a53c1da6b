/*
 * Routes password, credential-verification and OSLC consumer calls to a SecurityProvider chosen by
 * repository URN. Providers are built lazily by the ServerInterfaceFactory for the repository id.
 * They are cached in a static ConcurrentHashMap, so every instance of the class shares one
 * provider per URN. Each public method first resolves the provider through getProvider, then
 * passes the call on unchanged.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.impl.base.ServerInterfaceFactory;
import com.torlavex.festival.datamodel.security.SecurityProvider;
import com.torlavex.festival.generalservices.authentication.CredentialVerifier;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.RmSecurity;

import java.util.concurrent.ConcurrentHashMap;

public class RmSecurityImpl implements RmSecurity {
	
	/**
	 * Static, so the cache outlives any instance; this class never removes entries.
	 */
	private static final ConcurrentHashMap<Urn, SecurityProvider> providers = new ConcurrentHashMap<Urn, SecurityProvider>();
	
	private SecurityProvider getProvider(final Urn repositoryID) {
		SecurityProvider provider = providers.get(repositoryID);
		if (null == provider) {
			// The factory and the provider are both chosen by the repository-id part of the URN,
			// while the cache key is the whole URN.
			final ServerInterfaceFactory factory = ServerInterfaceFactory.getFactory(repositoryID.getRepositoryId());
			provider = factory.makeSecurityProviderInterface(repositoryID.getRepositoryId());
			// putIfAbsent keeps the first provider stored for a URN, so two threads building at
			// once still end up using the same one.
			final SecurityProvider outcome = providers.putIfAbsent(repositoryID, provider);
			if (outcome != null)
				provider = outcome; // due to a race a SecurityProvider was put-in by another thread; we ignore 'provider' and use 'outcome'
		}
		
		if (null == provider)
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[] {"cannot resolve security provider"});
			
		return provider;
	}
	
	public CredentialVerifier.Result changePassword(final Urn repositoryID, final Credentials c, final String newPassword) {
		final SecurityProvider provider = getProvider(repositoryID);
		final CredentialVerifier.Result result = provider.changePassword(repositoryID, c, newPassword);
		return result;
	}
	
	public boolean getPasswordRequired(final Urn repositoryID) {
		return getProvider(repositoryID).getPasswordRequired(repositoryID);
	}

	public CredentialVerifier.Result verify(final Urn repositoryID, final Credentials credentials) {
		
		final SecurityProvider provider = getProvider(repositoryID);
		
		final CredentialVerifier.Result verificationResult = provider.verify(repositoryID, credentials);
		
		return verificationResult; 
	}
	
	/**
	 * Here the URN only selects the provider; the provider's OSLC consumer calls take no
	 * repository.
	 */
	public void addOSLCConsumer(final Urn repositoryID, String name, String key, String sharedSecret){
		final SecurityProvider provider = getProvider(repositoryID);
		provider.addOSLCConsumer(name,key,sharedSecret);
	}
	
	public String getSecret(final Urn repositoryID, String consumerToken){
		final SecurityProvider provider = getProvider(repositoryID);
		return provider.getSecret(consumerToken);
	}
}
