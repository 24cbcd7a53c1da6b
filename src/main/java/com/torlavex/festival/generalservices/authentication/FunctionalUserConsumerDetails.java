package com.torlavex.festival.generalservices.authentication;

import org.springframework.security.oauth.provider.BaseConsumerDetails;

/**
 * An Implementation of ConsumerDetails for Functional Users
 * 
 * Additionally holds the credentials of the functional user.
 */
public class FunctionalUserConsumerDetails extends BaseConsumerDetails
{

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the functional user's credentials next to the OAuth consumer details.
	 */
	private Credentials credentials;
    
    public void setCredentials(Credentials credentials){
    	
    	this.credentials = credentials;
   	}

    public Credentials getCredentials(){
    	
    	return credentials;
   	}
}
