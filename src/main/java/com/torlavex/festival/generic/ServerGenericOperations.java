package com.torlavex.festival.generic;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestCommandFactory;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Hierarchy and command operations of one repository that are run as server scripts (see
 * ServerInterfaceFactory.makeGenericOperationsInterface).
 */
public interface ServerGenericOperations {

	/**
	 * When isProject is true the new container is a project, otherwise a folder. It is created
	 * under parentUrn, and its urn is returned.
	 */
	Urn createFolderOrProject(String name, boolean isProject, Urn parentUrn);

	void removeContainer(Urn containerUrn);

	void updateContainerName(Urn containerUrn, String newName, Date newDate);

	List<ScriptTreeNode> getChildrenBasicDetails(Urn rootUrn);

	ScriptTreeNode getBasicDetails(Urn rootUrn);

	void close();

	Guid getGuid(Urn urn);

	RestCommandFactory getCommandFactory();

	/**
	 * The commands are read from the iterator and all share the given context map.
	 */
	void executeCommands(CommandContextMap<CommandContextMap.CommandKey, CommandContext> context,
			Iterator<ActionCommand> commands);

	String getRecentLinkText();
}
