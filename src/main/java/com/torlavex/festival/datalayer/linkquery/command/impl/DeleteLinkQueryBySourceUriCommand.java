package com.torlavex.festival.datalayer.linkquery.command.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

/**
 * Deletes every link of each entry's source uri within its configuration context. Link type and
 * target are ignored.
 */
public class DeleteLinkQueryBySourceUriCommand extends AbstractLinkQueryCommand {

	private Set<LinkQueryData> linkQueryData;

	/**
	 * Creates a new {@code DeleteLinkQueryBySourceUriCommand}.
	 *
	 * @param linkQueryBuilder The {@code LinkQueryBuilder} to use for creating link query command
	 * @param linkQueryData The data object that contains information for deleting links by a source uri
	 */
	public DeleteLinkQueryBySourceUriCommand(final LinkQueryBuilder linkQueryBuilder, final Set<LinkQueryData> linkQueryData) {
		super(linkQueryBuilder);

		// A null set is rejected up front. An empty set makes run a no-op.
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
			int deletedCount = getLinkQueryBuilder().deleteLinks(data);

			if (LogSystem.isTraceEnabled(getClass())) {
				// Only the source uri is logged, since this delete does not use link type or
				// target.
				LogSystem.trace(getClass(),
					"Deleting <{0}> link query provider link for source uri <{1}> and logging group id <{2}>",
					deletedCount, data.getSourceUri(), loggingGroupId);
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
