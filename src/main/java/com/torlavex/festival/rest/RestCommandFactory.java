package com.torlavex.festival.rest;

/**
 * Makes the {@link ActionCommand}s of one repository type (see
 * ServerGenericOperations.getCommandFactory).
 */
public interface RestCommandFactory {
}
