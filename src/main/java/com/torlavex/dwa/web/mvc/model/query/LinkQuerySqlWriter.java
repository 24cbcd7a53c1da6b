/*
 * Turns link query terms into SQL text by asking the link query builder for a select statement per
 * term and appending it to the inherited output buffer. writeTerm first resolves the term's
 * prefixed link type to a full URI through the inherited namespace map. It then takes the
 * single-target path for "=" or the comma-split multi-target path for "in", and both paths accept
 * "*" as a link type wildcard. Every boolean operator between terms becomes UNION, so the results
 * of the terms' statements are combined. The resource type and optional config context are passed
 * to every builder call.
 */
package com.torlavex.dwa.web.mvc.model.query;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LinkQuerySqlWriter extends QueryWriter
{
	private LinkQueryBuilder linkQueryBuilder;
	private OslcResource.ResourceType resourceType;
	/**
	 * May stay null; it is passed to the builder unchanged.
	 */
	private String configContext;

	/**
	 * Leaves the config context null until setConfigCOntext is called.
	 */
	public LinkQuerySqlWriter(LinkQueryBuilder linkQueryBuilder, OslcResource.ResourceType resourceType)
	{
		this(linkQueryBuilder, resourceType, null);
	}

	public LinkQuerySqlWriter(LinkQueryBuilder linkQueryBuilder, OslcResource.ResourceType resourceType, String configContext)
	{
		// Both collaborators are checked here so the SQL methods can call them without null
		// checks.
		if (linkQueryBuilder == null)
		{
			String msg = "Unable to create the link query sql writer because the link query build is null.";
			LogSystem.debug(getClass(), msg);
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] { msg });
		}

		if (resourceType == null)
		{
			String msg = "Unable to create the link query sql writer because the link query type is null.";
			LogSystem.debug(getClass(), msg);
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[] { msg });
		}

		this.linkQueryBuilder = linkQueryBuilder;
		this.resourceType = resourceType;
		this.configContext = configContext;
	}

	/**
	 * Affects only terms written after this call; SQL already in the buffer keeps the old context.
	 */
	public void setConfigCOntext(String configContext)
	{
		this.configContext = configContext;
	}

	private String createLinkEqualsSql(String linkTypeUri, String targetUri, String operator) throws UnsupportedEncodingException
	{
		String sql = "";

		// Only "=" is accepted here; any other operator, null included, throws instead of
		// returning empty SQL.
		if (operator != null && operator.equals("="))
		{
			targetUri = stripQueryTagsFromUri(targetUri);

			if (targetUri != null && UriUtils.isValidUri(targetUri))
			{
				// "*" comes back unchanged from getLinkTypeUri and selects links of any type to
				// the target.
				if (linkTypeUri.equals("*"))
				{
					sql = linkQueryBuilder.getSelectLinksWildcardSql(resourceType, targetUri, configContext);
				}
				else
				{
					sql = linkQueryBuilder.getSelectLinksEqualSql(resourceType, linkTypeUri, targetUri, configContext);
				}
			}
			else
			{
				String msg = "The target uri <" + (targetUri == null ? "N/A" : targetUri) + "> is invalid";
				LogSystem.debug(getClass(), msg);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { msg });
			}
		}
		else
		{
			throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { "The query operator <" + ((operator == null) ? "N/A" : operator)
					+ "> is invalid." });
		}

		return sql;
	}

	private String createLinkInSql(String linkTypeUri, String targetUri, String operator) throws UnsupportedEncodingException
	{
		String sql = "";

		if (operator != null && operator.equals("in"))
		{
			// A list such as "<a>,<b>" splits into "<a>" and "<b>", and each element is then
			// stripped of its brackets in place.
			String[] targetUris = targetUri.split(",");

			targetUris = stripQueryTagsFromUri(targetUris);
			if (targetUris != null && UriUtils.validateUris(targetUris))
			{
				// If the split yields no elements and validation passes, no SQL is built and an
				// empty string is returned.
				if (targetUris != null && targetUris.length > 0)
				{
					if (linkTypeUri.equals("*"))
					{
						sql = linkQueryBuilder.getSelectLinksWildcardSql(resourceType, targetUris, configContext);
					}
					else
					{
						sql = linkQueryBuilder.getSelectLinksEqualSql(resourceType, linkTypeUri, targetUris, configContext);
					}
				}
			}
			else
			{
				String msg = "The target uri <" + (targetUris == null ? "N/A" : Arrays.toString(targetUris)) + "> is invalid";
				LogSystem.debug(getClass(), msg);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { msg });
			}
		}
		else
		{
			throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { "The query operator <" + ((operator == null) ? "N/A" : operator)
					+ "> is invalid." });
		}

		return sql;
	}

	/**
	 * Expands a prefixed name using the first colon as the separator, so "a:b:c" uses qualifier
	 * "a" and local part "b:c".
	 */
	private String getLinkTypeUri(String id) throws UnsupportedEncodingException
	{
		String linkTypeUri = null;
		int qualifierEnd = 0;

		if (id == null)
		{
			String msg = "The link type uri is invalid";
			LogSystem.debug(getClass(), msg);
			throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { msg });
		}

		if (id.equals("*"))
		{
			linkTypeUri = id;
		}
		else
		{
			// determine the end of the qualifier
			qualifierEnd = id.indexOf(':');
			// A name without a colon cannot be expanded and is rejected.
			if (qualifierEnd == -1)
			{
				LogSystem.debug(getClass(), "Unable to determine the link type uri using <{0}>", id);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { "Invalid link type uri" });
			}

			String qualifier = id.substring(0, qualifierEnd);
			String qualifierUri = getQualifierURI(qualifier);

			linkTypeUri = qualifierUri + id.substring(qualifierEnd + 1, id.length());

			if (!UriUtils.isValidUri(linkTypeUri))
			{
				String msg = "The link type uri <" + linkTypeUri + "> is invalid";
				LogSystem.debug(getClass(), msg);
				throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION_IN_QUERY, new Object[] { msg });
			}
		}

		return linkTypeUri;
	}

	@Override
	public void writeTerm(String id, String value, String operator) throws UnsupportedEncodingException
	{
		String linkTypeUri = getLinkTypeUri(id);

		String sql;
		// Any operator other than "in" goes to the equals path, which itself rejects everything
		// except "=".
		if (operator != null && operator.equals("in"))
		{
			sql = createLinkInSql(linkTypeUri, value, operator);
			outString.append(sql);
		}
		else
		{
			sql = createLinkEqualsSql(linkTypeUri, value, operator);
			outString.append(sql);
		}
	}

	/**
	 * The index must lie between 0 and length(), or substring throws; the buffer is replaced
	 * rather than trimmed in place.
	 */
	@Override
	public void discardAfter(int index)
	{
		// keep only the text before the given index
		String temp = outString.substring(0, index);
		outString = new StringBuilder(temp);
	}

	/**
	 * The argument is ignored, so every boolean operator is written as UNION.
	 */
	@Override
	public void writeBooleanOp(String booleanOp)
	{
		outString.append(" UNION ");
	}

}
