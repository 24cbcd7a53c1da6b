/*
 * Shared string constants for this routing protocol: header names set and read on messages, the
 * property keys and command words for admin messages, and the correlation property used in
 * retrieval selectors.
 */
package com.torlavex.festival.camel;

/**
 * Static values required for the routing protocol.
 */
public class RoutingStatics {

	public static final String ROUTING_PROTOCOL_VERSION = "1.0";

	public static final String DWA_CORRELATION_ID = "dwaCorrelationID";

	// Message headers
	public static final String HEADER_DOCGUID = "DocIndex";
	public static final String HEADER_HASHANDLER = "HasHandler";
	public static final String HEADER_ISDOCBASED = "IsDocument";
	public static final String HEADER_MSGNUM = "messageNum";
	/**
	 * RetrieveMessageOperation reads this as an int to know how many messages to expect.
	 */
	public static final String HEADER_TOTALMSGS = "totalMessages";

	// Admin command message keys
	public static final String COMMAND_COMMANDKEY  = "command";
	public static final String COMMAND_DOCGUIDKEY  = "doc";

	// Admin commands
	public static final String COMMAND_SHOWTABLE  		= "showtable";
	public static final String COMMAND_ADDHANDLER  		= "addhandler";
	public static final String COMMAND_DROPHANDLER 		= "drophandler";
	public static final String COMMAND_FLUSHDOC    		= "flushdoc";
	public static final String COMMAND_FLUSHTABLE  		= "flushtable";
	/**
	 * Admin command words are compared case-sensitively with equals.
	 */
	public static final String COMMAND_RETRIEVE_MESSAGE = "retrievemessage";
}
