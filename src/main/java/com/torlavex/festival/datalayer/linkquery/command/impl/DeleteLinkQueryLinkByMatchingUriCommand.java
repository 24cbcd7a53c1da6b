package com.torlavex.festival.datalayer.linkquery.command.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

/**
 * Deletes links whose source uri matches each entry's source uri, as the data source defines
 * matching, within the entry's configuration context.
 */
public class DeleteLinkQueryLinkByMatchingUriCommand extends AbstractLinkQueryCommand {

	private Set<LinkQueryData> linkQueryData;

	/**
	 * Creates a new {@code DeleteLinkQueryLinkByMatchingUriCommand}.
	 *
	 * @param linkQueryBuilder The {@code LinkQueryBuilder} to use for creating link query command
	 * @param linkQueryData The data object that contains information for deleting links based on a matching uri
	 */
	public DeleteLinkQueryLinkByMatchingUriCommand(final LinkQueryBuilder linkQueryBuilder, final Set<LinkQueryData> linkQueryData) {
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
			int deletedCount = getLinkQueryBuilder().deleteLinksByMatchingUri(data);

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),
					"Deleting <{0}> link query provider link for matching source uri <{1}> and logging group id <{2}>",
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
