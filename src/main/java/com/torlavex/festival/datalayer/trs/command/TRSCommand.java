/*
 * A TRS operation that can be run later, optionally tagged with a logging group id.
 */
package com.torlavex.festival.datalayer.trs.command;

/**
 * TRS command.
 */
public interface TRSCommand {

        public void run();

        public void run(String loggingGroupId);
}
