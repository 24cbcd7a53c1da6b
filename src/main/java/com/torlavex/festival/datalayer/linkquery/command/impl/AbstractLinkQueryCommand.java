package com.torlavex.festival.datalayer.linkquery.command.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand;
import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * Base for link commands. It holds the builder that every subclass delegates to, and the
 * constructor rejects a null builder.
 */
public abstract class AbstractLinkQueryCommand implements LinkQueryCommand {

	/**
	 * Set once in the constructor and never null after construction.
	 */
	private LinkQueryBuilder linkQueryBuilder;

	/**
	 * Creates a new {@code AbstractLinkQueryCommand}.
	 *
	 * @param linkQueryBuilder The {@code LinkQueryBuilder} to use for creating link query command
	 */
	public AbstractLinkQueryCommand(final LinkQueryBuilder linkQueryBuilder) {
		if (linkQueryBuilder == null) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				"The link query provider builder can not be null");
		}

		this.linkQueryBuilder = linkQueryBuilder;
	}

	/**
	 * Get the specific LinkQueryBuilder for this impl.
	 * @return LinkQueryBuilder
	 */
	protected LinkQueryBuilder getLinkQueryBuilder() {
		return linkQueryBuilder;
	}
}
