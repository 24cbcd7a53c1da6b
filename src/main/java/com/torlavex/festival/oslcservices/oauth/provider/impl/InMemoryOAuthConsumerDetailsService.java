/*
 * Keeps OAuth consumer details in a HashMap keyed by consumer key, seeded at construction with
 * five fixed consumers. Registration adds or replaces an entry, and lookup throws
 * InvalidOAuthParametersException for unknown keys. Every secret is OAuth-encoded before it is
 * wrapped as a shared consumer secret.
 */
package com.torlavex.festival.oslcservices.oauth.provider.impl;

import com.torlavex.festival.oslcservices.oauth.provider.DWAConsumerDetailsService;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth.common.OAuthCodec;
import org.springframework.security.oauth.common.OAuthException;
import org.springframework.security.oauth.common.signature.SharedConsumerSecret;
import org.springframework.security.oauth.common.signature.SignatureSecret;
import org.springframework.security.oauth.provider.BaseConsumerDetails;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.InvalidOAuthParametersException;

public class InMemoryOAuthConsumerDetailsService implements DWAConsumerDetailsService {
	
	/**
	 * The getter and setter return and take this map itself, so callers can change the store
	 * directly.
	 */
	private Map<String,ConsumerDetails> consumerDetailsStore = new HashMap<String,ConsumerDetails>();
	
    protected static final Logger logger = LogManager.getLogger(InMemoryOAuthConsumerDetailsService.class);

	public InMemoryOAuthConsumerDetailsService() {
		initConsumerStore();
	}
	
	private SignatureSecret getSignatureSecret(String consumerSecret){
		
		String signatureSecretText = consumerSecret;
		
		// The secret is OAuth percent-encoded first; for example my_consumer_secret_0 has only
		// unreserved characters and stays unchanged, while a space would become %20.
		String encodedSecret = OAuthCodec.oauthEncode(signatureSecretText);
		SignatureSecret signatureSecret = new SharedConsumerSecret(encodedSecret);
		return signatureSecret;
	}
	
	private void initConsumerStore() {
		final String CONSUMER_KEY_PREFIX = "my_consumer_key_";
		final String CONSUMER_SECRET_PREFIX = "my_consumer_secret_";
		final String CONSUMER_NAME_PREFIX = "my consumer name ";
		
		// Creates keys my_consumer_key_0 to my_consumer_key_4, each with a secret and a name that
		// end in the same digit.
		for (int i=0;i<5;i++){

			BaseConsumerDetails consumerDetails = new BaseConsumerDetails();
			consumerDetails.setConsumerKey(CONSUMER_KEY_PREFIX+i);
			consumerDetails.setSignatureSecret(getSignatureSecret(CONSUMER_SECRET_PREFIX+i));
			consumerDetails.setConsumerName(CONSUMER_NAME_PREFIX+i);
			consumerDetailsStore.put(consumerDetails.getConsumerKey(), consumerDetails);
		}
	}
	
	
	@Override
	public void createOrUpdateConsumerDetails(String name, String key,
			String secret) {
		BaseConsumerDetails consumerDetails = new BaseConsumerDetails();
		consumerDetails.setConsumerKey(key);
		consumerDetails.setSignatureSecret(getSignatureSecret(secret));
		consumerDetails.setConsumerName(name);
		// Putting under an existing key replaces that consumer, which is how an update happens.
		consumerDetailsStore.put(consumerDetails.getConsumerKey(), consumerDetails);

        logger.debug("Created consumer details - Name [" + name
                + "], Key [" + key + "], Secret [N/A]");
	}

	public ConsumerDetails loadConsumerByConsumerKey(String consumerKey)
			throws OAuthException {

		ConsumerDetails details = consumerDetailsStore.get(consumerKey);
		// An unknown key raises InvalidOAuthParametersException rather than returning null.
		if (details == null){
            throw new InvalidOAuthParametersException("Consumer not found: "
				+ consumerKey);
        }
		return details;
	}
	
    /** getter for consumerDetailsStore */
    public Map<String,ConsumerDetails> getConsumerDetailsStore() {
        return consumerDetailsStore;
    }

    /** setter for consumerDetailsStore */
    public void setConsumerDetailsStore(Map<String,ConsumerDetails> consumerDetailsStore ) {
        // Replaces the whole store, seeded consumers included; the given map is used directly, not
        // copied.
        this.consumerDetailsStore = consumerDetailsStore;
    }
}
