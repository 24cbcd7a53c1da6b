package com.torlavex.festival.generalservices.authentication;

import org.springframework.security.concurrent.SessionIdentifierAware;

/**
 * Authentication details carrying the session id of a functional user session.
 */
public class FunctionalUserSessionDetails implements SessionIdentifierAware
{
	private String sessionId;

	public FunctionalUserSessionDetails(String sessionId)
	{
		// The id is fixed for the life of these details and is the one registered against the
		// consumer key.
		this.sessionId = sessionId;
	}
	
	public String getSessionId() 
	{
		return this.sessionId;
	}
}
