/*
 * Carries out container operations on an ERS repository by writing small DXL scripts, sending them
 * through ErsComms and parsing the string each script returns. Every script includes
 * utils/hierarchy.inc, and those that act on a container first resolve their target item: a
 * database URN maps to the root item "/", and any other URN maps to itemFromID with the escaped
 * container id. The listing methods decode a reply made of comma-separated entries, each holding a
 * guid, a primary attribute value and an item type separated by semicolons, into ScriptTreeNode
 * objects. REST command batches are handed to a CommandRunner that uses the same ErsComms
 * connection.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.adapter.ers.identity.ErsUrn;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.adapter.ers.rest.model.ErsRestCommandFactory;
import com.torlavex.festival.adapter.ers.scripting.ErsScriptTreeNodeImpl;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generic.ScriptTreeNode;
import com.torlavex.festival.generic.ServerGenericOperations;
import com.torlavex.festival.rest.ActionCommand;
import com.torlavex.festival.rest.RestCommandFactory;
import com.torlavex.festival.rest.command.context.CommandContext;
import com.torlavex.festival.rest.command.context.CommandContextMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class ErsGenericOperations implements ServerGenericOperations
{
	private final ErsComms ersComms;

	IdentityConverter converter = IdentityConverter.getInstance();

	private String repositoryId;

	public static final String DXL_MODULE_TYPE = "Formal";

	public static final String DXL_FOLDER_TYPE = "Folder";

	public static final String DXL_PROJECT_TYPE = "Project";

	/**
	 * The server URL is derived from the repository id, which is also kept for turning returned
	 * guids back into URNs.
	 */
	public ErsGenericOperations(String repositoryId)
	{
		final String url = UrnUtils.getUrlFromRepository(repositoryId);
		ersComms = new ErsComms(url, "", "");
		this.repositoryId = repositoryId;
	}

	// escapes a value for use inside a DXL string literal
	private static String escapeDxlString(String value)
	{
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public Urn createFolderOrProject(String name, boolean isProject, Urn parentUrn)
	{
		final ErsUrn parentErsUrn = new ErsUrn(parentUrn.toUrnString());
		final DxlCommand command = new DxlCommand();
		command.hashInclude("utils/hierarchy.inc");
		if (parentErsUrn.isDatabase())
		{
			command.appendLine("Item parent = item \"/\" ");
		}
		else
		{
			command.appendLine("Item parent = itemFromID(\"" + escapeDxlString(parentErsUrn.getContainerId()) + "\")");
		}
		// isProject is concatenated into the DXL call as the literal true or false.
		command.appendLine("string result = createFolderOrProject(\"" + escapeDxlString(name) + "\"," + isProject
			+ ",parent)");
		command.appendReturnLine("result");
		final String response = ersComms.runDXL(command);
		// The script's reply is taken as the new item's guid string and converted to a URN in this
		// repository.
		final Guid madeGuid = new ErsGuid(response);
		return converter.toUrn(madeGuid, repositoryId);
	}

	public void removeContainer(Urn containerUrn)
	{
		final ErsUrn containerErsUrn = new ErsUrn(containerUrn.toUrnString());
		final DxlCommand command = new DxlCommand();
		command.hashInclude("utils/hierarchy.inc");
		if (containerErsUrn.isDatabase())
		{
			command.appendLine("Item removeItem = item \"/\" ");
		}
		else
		{
			command.appendLine("Item removeItem = itemFromID(\"" + escapeDxlString(containerErsUrn.getContainerId())
				+ "\")");
		}
		command.appendLine("bool result = removeContainer(removeItem)");
		command.appendReturnLine("result \"\"");
		// The reply is discarded; only the script's side effect matters.
		ersComms.runDXL(command);
	}

	public void updateContainerName(Urn containerUrn, String newName, Date newDate)
	{
		final ErsUrn containerErsUrn = new ErsUrn(containerUrn.toUrnString());
		final DxlCommand command = new DxlCommand();
		command.hashInclude("utils/hierarchy.inc");
		if (containerErsUrn.isDatabase())
		{
			command.appendLine("Item updateItem = item \"/\" ");
		}
		else
		{
			command.appendLine("Item updateItem = itemFromID(\"" + escapeDxlString(containerErsUrn.getContainerId())
				+ "\")");
		}
		command.appendLine("bool result = updateContainerName(updateItem,\"" + escapeDxlString(newName) + "\")");
		command.appendReturnLine("result \"\"");
		ersComms.runDXL(command);
	}

	public List<ScriptTreeNode> getChildrenBasicDetails(Urn rootUrn)
	{
		final ErsUrn rootErsUrn = new ErsUrn(rootUrn.toUrnString());
		final DxlCommand command = new DxlCommand();
		command.hashInclude("utils/hierarchy.inc");
		if (rootErsUrn.isDatabase())
		{
			command.appendLine("Item item = item \"/\" ");
		}
		else
		{
			command.appendLine("Item item = itemFromID(\"" + escapeDxlString(rootErsUrn.getContainerId()) + "\")");
		}
		command.appendLine("string result = getChildrenOfContainer(item)");
		command.appendReturnLine("result");
		final String result = ersComms.runDXL(command);
		// The reply is split on commas into entries, and an empty reply gives an empty list; for
		// example "G1;Req;Formal,G2;Docs;Folder" yields two nodes typed DOCUMENT and FOLDER.
		final StringTokenizer tokenizer = new StringTokenizer(result, ",");
		final List<ScriptTreeNode> scriptTree = new ArrayList<ScriptTreeNode>();
		while (tokenizer.hasMoreTokens())
		{
			final String entry = tokenizer.nextToken();
			final ScriptTreeNode childNode = getTreeNodeDetails(entry);
			scriptTree.add(childNode);
		}
		return scriptTree;
	}

	public ScriptTreeNode getBasicDetails(Urn rootUrn)
	{
		final ErsUrn rootErsUrn = new ErsUrn(rootUrn.toUrnString());
		final DxlCommand command = new DxlCommand();
		command.hashInclude("utils/hierarchy.inc");
		// The DXL buffer collects the node details, which are turned into a string, and the buffer
		// is deleted before the script returns.
		command.appendLine("Buffer buffer = create()");
		if (rootErsUrn.isDatabase())
		{
			command.appendLine("Item item = item \"/\" ");
		}
		else
		{
			command.appendLine("Item item = itemFromID(\"" + escapeDxlString(rootErsUrn.getContainerId()) + "\")");
		}
		command.appendLine("getNodeBasicDetails(buffer, item)");
		command.appendLine("string result = stringOf(buffer)");
		command.appendLine("delete buffer");
		command.appendReturnLine("result");
		final String result = ersComms.runDXL(command);
		return getTreeNodeDetails(result);
	}

	/**
	 * Returns null for an empty string; otherwise three semicolon-separated fields are required,
	 * because nextToken throws NoSuchElementException when one is missing.
	 */
	private ScriptTreeNode getTreeNodeDetails(String stringForm)
	{
		final StringTokenizer entryTokenizer = new StringTokenizer(stringForm, ";");
		if (entryTokenizer.hasMoreTokens())
		{
			final Guid guid = new ErsGuid(entryTokenizer.nextToken());
			final ErsScriptTreeNodeImpl treeNode = new ErsScriptTreeNodeImpl(guid);
			treeNode.setPrimaryAttributeValue(entryTokenizer.nextToken());
			treeNode.setType(getKindType(entryTokenizer.nextToken()));
			return treeNode;
		}
		return null;
	}

	/**
	 * Matching is exact and case-sensitive, so any other item type maps to UNKNOWN.
	 */
	private Kind.KindType getKindType(String dxlItemType)
	{
		if (dxlItemType.equals(DXL_MODULE_TYPE)) return Kind.KindType.DOCUMENT;
		if (dxlItemType.equals(DXL_FOLDER_TYPE)) return Kind.KindType.FOLDER;
		if (dxlItemType.equals(DXL_PROJECT_TYPE)) return Kind.KindType.PROJECT;
		return Kind.KindType.UNKNOWN;
	}

	public void close()
	{
	}

	public Guid getGuid(Urn urn)
	{
		// Uses the same singleton instance that the converter field holds.
		IdentityConverter converter = IdentityConverter.getInstance();
		return converter.toGuid(urn);
	}

	public RestCommandFactory getCommandFactory()
	{
		return new ErsRestCommandFactory();
	}

	public void executeCommands(
		CommandContextMap<CommandContextMap.CommandKey, CommandContext> context,
		Iterator<ActionCommand> commands)
	{
		// A new runner is built for every batch, sharing this object's ErsComms and the caller's
		// context.
		final CommandRunner runner = new CommandRunner(commands, ersComms, context);
		runner.execute();
	}

	public String getRecentLinkText()
	{
		final DxlCommand command = new DxlCommand();
		command.hashInclude("utils/hierarchy.inc");
		command.appendLine("string result = getRecentLinkText()");
		command.appendReturnLine("result");
		// The script's reply is returned unchanged.
		final String result = ersComms.runDXL(command);
		return result;
	}
}
