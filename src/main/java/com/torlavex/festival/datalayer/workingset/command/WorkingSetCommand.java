/*
 * Runnable working set operation, with an optional logging group id for tracing.
 */
package com.torlavex.festival.datalayer.workingset.command;

public interface WorkingSetCommand {
	void run();
	void run( final String loggingGroupId );
}
