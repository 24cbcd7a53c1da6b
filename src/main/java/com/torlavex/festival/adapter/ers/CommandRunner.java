package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.util.Iterator;

/**
 * Runs the commands given to ErsGenericOperations.executeCommands against one repository.
 * ActionCommand declares no members in these sources (nothing creates a command), so a command
 * cannot be turned into a request: a non-empty command list is refused with NOT_IMPLEMENTED.
 */
class CommandRunner {

	private final Iterator<ActionCommand> commands;
	private final ErsComms ersComms;
	private final CommandContextMap<CommandContextMap.CommandKey, CommandContext> context;

	CommandRunner(Iterator<ActionCommand> commands, ErsComms ersComms,
			CommandContextMap<CommandContextMap.CommandKey, CommandContext> context) {
		this.commands = commands;
		this.ersComms = ersComms;
		this.context = context;
	}

	/**
	 * Refuses as soon as there is a first command, without consuming it. An empty iterator returns
	 * at once, and neither ersComms nor the context is touched.
	 */
	void execute() {
		if (commands.hasNext()) {
			throw new InternalException(InternalException.Reason.NOT_IMPLEMENTED, "ERS ActionCommand execution");
		}
	}
}
