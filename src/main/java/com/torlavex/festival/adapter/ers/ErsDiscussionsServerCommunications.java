package com.torlavex.festival.adapter.ers;

/**
 * Sends discussions requests to an ERS repository.
 */
public interface ErsDiscussionsServerCommunications {

	/**
	 * Sends "tx:data" and returns the parsed reply; a failure status raises ServerException.
	 */
	ErsServerResult send(String tx, String data, String repositoryId);

	/**
	 * Sends the payload as the "commandObject" parameter of an ExecuteCommand request and returns
	 * the reply text unparsed.
	 */
	String executeDiscussionsCommand(String commandPayload, String repositoryId);
}
