/*
 * Looks up OAuth consumers by the secrets an RmSecurity instance keeps for one repository URN,
 * which is taken from the RMSERVICES endpoint configuration, and registers new consumers there.
 * When the initial configuration event arrives, passwords read from the encrypted user properties
 * file are decrypted and cached by username. A lookup whose key equals the configured functional
 * user consumer key then gets Credentials built from that cache, or from the configured password.
 * setRmSecurity must be called before any lookup or registration, and the event must come before
 * lookups for the cached passwords to be used.
 */
package com.torlavex.festival.oslcservices.oauth.provider.impl;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.authentication.FunctionalUserConsumerDetails;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationException;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.oslcservices.oauth.provider.DWAConsumerDetailsService;
import com.torlavex.festival.rmservices.RmSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.security.oauth.common.OAuthException;
import org.springframework.security.oauth.common.signature.SharedConsumerSecret;
import org.springframework.security.oauth.common.signature.SignatureSecret;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.verifier.VerificationFailedException;
import org.springframework.security.util.EncryptionUtils;
import org.springframework.util.StringUtils;

public class DoorsOAuthConsumerDetailsService implements
		DWAConsumerDetailsService, ApplicationListener<InitialConfigurationEvent> {

	protected static final Logger logger = LogManager.getLogger(DoorsOAuthConsumerDetailsService.class);
	
	/**
	 * Null until setRmSecurity is called, and both registration and lookup dereference it.
	 */
	private RmSecurity rmSecurity;
	
	/**
	 * Decrypted passwords keyed by username, filled by onApplicationEvent and read by
	 * getFunctionalUserCredentials; a repeated event overwrites entries with the same username and
	 * keeps the others.
	 */
	private Map<String, String> functionalUserEncryptedDetails = new HashMap<String, String>();

	public DoorsOAuthConsumerDetailsService() {
	}

	public void setRmSecurity(RmSecurity rmSecurity) {
		this.rmSecurity = rmSecurity;
	}

	@Override
	public void onApplicationEvent(InitialConfigurationEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("Loading the functional user details from ["
					+ ConfigurationDefinition.ENCRYPTED_USER_FILE_LOCATION
					+ "]");
		}
		// A missing or unreadable file yields empty properties, so nothing is cached and no error
		// is raised; only a failed read throws ConfigurationException.
		Properties props = readPropertiesFile(ConfigurationDefinition.ENCRYPTED_USER_FILE_LOCATION);
		for (Map.Entry<Object, Object> entry : props.entrySet()) {
			Object username = entry.getKey();
			Object password = entry.getValue();
			if(username == null){
				continue;
			}
			// Entries without a password are logged and skipped rather than stored with a null
			// value.
			if(password == null){
				logger.warn("Skipping loading the functional user details for ["
						+ username.toString()
						+ "] because the password is missing.");
				continue;
			}
			// TODO: Add proper logic to use a secure / non-hardcoded
			// encryption key
			String key = "<ENCRYPTION_KEY>";
			// Each value is decrypted before caching, so the map holds usable passwords rather
			// than ciphertext.
			String decryptedPassword = EncryptionUtils.decrypt(key,
					password.toString());
			functionalUserEncryptedDetails.put(username.toString(),
					decryptedPassword);
			if (logger.isTraceEnabled()) {
				logger.trace("Loaded the functional user details for user ["
						+ entry.getKey().toString() + "]");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Loaded the functional user details for ["
					+ props.size() + "] users.");
		}
	}

	@Override
	public void createOrUpdateConsumerDetails(String name, String key,
			String secret) {
		// The consumer is stored under the same repository URN that loadConsumerByConsumerKey
		// resolves, so registration and lookup must see the same configuration.
		Urn repositoryUrn = getRepositoryUrn();
        rmSecurity.addOSLCConsumer(repositoryUrn, name, key, secret);

        // The secret itself is never written to the log.
        logger.debug("Created consumer details - Name [" + name
                + "], Key [" + key + "], Secret [N/A]");
		
	}

    public ConsumerDetails loadConsumerByConsumerKey(String consumerKey)
            throws OAuthException {

        Urn repositoryUrn = getRepositoryUrn();
        // A null or empty secret counts as an unknown consumer key and ends in
        // VerificationFailedException.
        String secret = rmSecurity.getSecret(repositoryUrn, consumerKey);
        if (secret != null&&secret.length()!=0)
        {
            FunctionalUserConsumerDetails consumerDetails = new FunctionalUserConsumerDetails();
            consumerDetails.setConsumerKey(consumerKey);

            // Unlike the in-memory service, the stored secret is used as is, without OAuth
            // encoding.
            consumerDetails.setSignatureSecret(getSignatureSecret(secret));

            // Credentials are attached only for the functional user consumer key; for any other
            // key this returns null and the details carry none.
            Credentials functionalUserCredentials = getFunctionalUserCredentials(
                    consumerKey, repositoryUrn);
            if (functionalUserCredentials != null) {
                consumerDetails.setCredentials(functionalUserCredentials);
            }
            return consumerDetails;
        }
        else
        {
            throw new VerificationFailedException("Invalid consumer key" + consumerKey);
        }

    }

    private Credentials getFunctionalUserCredentials(String consumerKey,
            Urn repositoryUrn) {
        Credentials credentials = null;
        Configuration configuration = ConfigurationImpl.getInstance();
        String functionalUserConsumerKey = configuration
                .getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_CONSUMER_KEY);
        // Example: with the configured functional consumer key k1, a lookup for k1 goes on to
        // resolve the user, while k2 returns null at once; a null configured key never matches.
        if (functionalUserConsumerKey != null && functionalUserConsumerKey.equals(consumerKey)) {
            String username = configuration
                    .getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_NAME);

            // The decrypted password cached from the file wins; the configured password is only a
            // fallback when the cache has no text for this username.
            String password = functionalUserEncryptedDetails.get(username);
            if (!StringUtils.hasText(password)) {
                password = configuration
                        .getStringProperty(ConfigurationDefinition.StringProperty.FUNCTIONAL_USER_PASSWORD);
            }
            // Username and password must both contain non-whitespace text; otherwise the problem
            // is logged at debug level and null is returned.
            if (!StringUtils.hasText(username)) {
                logger.debug("Found functional user mapping for consumer key ["
                        + consumerKey + "] but the username is invalid.");
            } else if (!StringUtils.hasText(password)) {
                logger.debug("Found functional user mapping for consumer key ["
                        + consumerKey + "] but the password is invalid.");
            } else {
                credentials = new Credentials(username, password, repositoryUrn);
                if (logger.isDebugEnabled()) {
                    logger.debug("Found functional user [" + username
                            + "] for consumer key [" + consumerKey + "]");
                }
            }
        }
        return credentials;
    }

    private SignatureSecret getSignatureSecret(String consumerSecret) {

        String signatureSecretText = consumerSecret;

        // Wraps the raw secret as a shared consumer secret for signature checks.
        SignatureSecret signatureSecret = new SharedConsumerSecret(
                signatureSecretText);
        return signatureSecret;
    }

	private Urn getRepositoryUrn() {
		TorlavexUrn urn = null;
		// With several RMSERVICES repositories the loop keeps overwriting urn, so the last entry's
		// URN is returned; an empty list returns null.
		List<Map<String, String>> repositories = ConfigurationImpl.getInstance()
				.getRepositoryDetailsForEndpointName("RMSERVICES");
		for (Map<String, String> repositoryDetails : repositories) {
			String repositoryUrnStr = repositoryDetails.get("repositoryUrn");
			urn = new TorlavexUrn(repositoryUrnStr);
		}
		return urn;
	}
	
	/**
	 * Read properties from the specified file.
	 * 
	 * @param filename
	 *            the filename
	 * @return a java.util.Properties object
	 */
	private Properties readPropertiesFile(String filename) {
		Properties properties = new Properties();
		FileInputStream fis = null;
		// Existence, type and readability are checked first, so a missing file gives empty
		// properties instead of an exception.
		if (canReadFile(filename)) {
			try {
				fis = new FileInputStream(filename);
				properties.load(fis);
			} catch (IOException e) {
				logger.error("Unable to load the properties in file ["
						+ filename + "]");
				e.printStackTrace();
				// An IOException while loading is logged and turned into a ConfigurationException
				// with the unexpected-exception reason.
				throw new ConfigurationException(
						ConfigurationException.Reason.UNEXPECTED_EXCEPTION);
			} finally {
				if (fis != null) {
					try {
						// Closing in finally releases the stream even when loading failed; a close
						// failure also throws ConfigurationException, which replaces any exception
						// already on its way out.
						fis.close();
					} catch (IOException e) {
						logger.error("Unable to close the file [" + filename
								+ "]");
						e.printStackTrace();
						throw new ConfigurationException(
								ConfigurationException.Reason.UNEXPECTED_EXCEPTION);
					}
				}
			}
		}
		return properties;
	}
	
	private boolean canReadFile(String filename) {
		boolean isValid = false;
		File file = new File(filename);
		// A directory, a missing path or an unreadable file all return false.
		if (file.exists() && file.isFile() && file.canRead()) {
			logger.debug("File [" + filename + "] exists and is readable");
			isValid = true;
		}
		return isValid;
	}
}
