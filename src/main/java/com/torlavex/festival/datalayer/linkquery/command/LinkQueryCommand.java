/*
 * Declares a command that can be run, optionally tagged with a logging group id.
 */
package com.torlavex.festival.datalayer.linkquery.command;

public interface LinkQueryCommand {

	public void run();

	public void run(String logGroupId);

}
