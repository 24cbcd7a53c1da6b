package com.torlavex.festival.rest.command.context;

/**
 * State shared by the commands of one request, stored in a {@link CommandContextMap} under a
 * {@link CommandContextMap.CommandKey}.
 */
public interface CommandContext {
}
