package com.torlavex.festival.generalservices.authentication;

/**
 * A user's open session with a repository.
 */
public interface Session {

	/**
	 * Ends the session and its server connection.
	 */
	public void close();

	/**
	 * Ends the session but keeps its server connection, returning what is needed to resume it.
	 */
	public SessionContext suspend();

	/**
	 * Keeps the server connection from timing out.
	 */
	public void keepAlive();
}
