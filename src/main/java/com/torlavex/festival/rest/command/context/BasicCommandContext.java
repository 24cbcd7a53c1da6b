package com.torlavex.festival.rest.command.context;

/**
 * The document-level context (key DOCUMENT_BASIC) of a command request.
 */
public interface BasicCommandContext extends CommandContext {

	/**
	 * @return the text shown for the most recent version of a link target
	 */
	String getRecentLinkString();
}
