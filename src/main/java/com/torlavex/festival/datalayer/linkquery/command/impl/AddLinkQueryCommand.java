/*
 * Holds a set of link descriptions and, when run, adds each one through the link query builder
 * kept by the base class, tracing how many rows each call inserted. The no-argument run passes an
 * empty logging group id to the tagged run, so both entry points share one loop.
 */
package com.torlavex.festival.datalayer.linkquery.command.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

public class AddLinkQueryCommand extends AbstractLinkQueryCommand {

	private Set<LinkQueryData> linkQueryData;

	/**
	 * Creates a new {@code AddLinkQueryCommand}.
	 *
	 * @param linkQueryBuilder The {@code LinkQueryBuilder} to use for creating link query command
	 * @param linkQueryData The data object that contains information for adding links
	 */
	public AddLinkQueryCommand(final LinkQueryBuilder linkQueryBuilder, final Set<LinkQueryData> linkQueryData) {
		// The base constructor rejects a null builder first, so a null builder is reported even
		// when the data is also null.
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
		// Elements go to the builder one at a time in the set's iteration order; an empty set does
		// nothing, and an exception stops the loop without this loop undoing the adds already
		// made.
		for (LinkQueryData data : linkQueryData) {
			int totalInserts = getLinkQueryBuilder().addLink(data);

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),
					"Adding <{0}> link query provider link for link type uri <{1}>, source uri <{2}>, target uri <{3}> and logging group id <{4}>",
					totalInserts, data.getLinkTypeUri(), data.getSourceUri(), data.getTargetUri(), loggingGroupId);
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
