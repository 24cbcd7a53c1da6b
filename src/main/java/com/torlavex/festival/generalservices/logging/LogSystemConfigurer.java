package com.torlavex.festival.generalservices.logging;

import com.torlavex.festival.generalservices.configuration.ConfigurationException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Application listener of the log system. It creates a SHA-256 message digest
 * on construction and takes no action on application events.
 */
public class LogSystemConfigurer implements ApplicationListener<ApplicationEvent> {

    private static final String HASHING_ALGORITHM = "SHA-256";
    /**
     * SHA-256 produces 32 bytes, and this buffer holds 16.
     */
    private static final int DIGEST_SIZE = 16;

    /** The message digest created on construction. */
    private final MessageDigest messageDigest;

    /** Digest buffer of DIGEST_SIZE bytes. */
    private byte[] log4jConfigurationDigest = new byte[DIGEST_SIZE];

    /**
     * Constructor that initialises the message digest.
     */
    public LogSystemConfigurer() {
        try
        {
        	// Every standard Java platform is required to provide SHA-256. A failure here is
        	// wrapped as an unexpected configuration error, which stops construction.
        	messageDigest  = MessageDigest.getInstance(HASHING_ALGORITHM);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new ConfigurationException(ConfigurationException.Reason.UNEXPECTED_EXCEPTION, e);
        }
    }


    @Override
    public synchronized void onApplicationEvent(ApplicationEvent event) {
    	// No action is taken on application events
    }


}
