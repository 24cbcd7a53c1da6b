package com.torlavex.festival.rest;

/**
 * A command that changes repository data, run through ServerGenericOperations.executeCommands.
 */
public interface ActionCommand {
}
