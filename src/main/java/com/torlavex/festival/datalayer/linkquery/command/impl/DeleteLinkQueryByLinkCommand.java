/*
 * Holds a set of fully specified links (link type, source, target) and, when run, deletes each one
 * through the inherited builder's deleteLink, tracing the count returned for each link. Both run
 * variants end in the same loop, the plain one with an empty logging group id.
 */
package com.torlavex.festival.datalayer.linkquery.command.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

public class DeleteLinkQueryByLinkCommand extends AbstractLinkQueryCommand {

	private Set<LinkQueryData> linkQueryData;

	/**
	 * Creates a new {@code DeleteLinkQueryByLinkCommand}.
	 *
	 * @param linkQueryBuilder The {@code LinkQueryBuilder} to use for creating link query command
	 * @param linkQueryData The data object that contains information for deleting links
	 */
	public DeleteLinkQueryByLinkCommand(final LinkQueryBuilder linkQueryBuilder, final Set<LinkQueryData> linkQueryData) {
		// A null builder is rejected by the base constructor before the data set is checked.
		super(linkQueryBuilder);

		if (linkQueryData == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The link query data can not be null");
		}

		this.linkQueryData = linkQueryData;
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand#run()
	 */
	public void run() {
		run("");
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand#run(String)
	 */
	public void run(final String loggingGroupId) {
		for (LinkQueryData data : linkQueryData) {
			// Each element is deleted by its own call; an exception here skips the remaining
			// elements while the deletions already made by this loop stay done.
			int deletedCount = getLinkQueryBuilder().deleteLink(data);

			// The trace check keeps the argument boxing and the message call out of the loop when
			// tracing is off.
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),
					"Deleting <{0}> link query provider link for link type uri <{1}>, source uri <{2}>, target uri <{3}> and logging group id <{4}>",
					deletedCount, data.getLinkTypeUri(), data.getSourceUri(), data.getTargetUri(), loggingGroupId);
			}
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Size: [" + linkQueryData.size() + "]");
		buf.append(", Data [" + linkQueryData.toString() + "]");
		return buf.toString();
	}
}
