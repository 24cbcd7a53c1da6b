/*
 * Routes link add, delete and SQL-building requests to a link query data source, choosing the data
 * source method by the resource type carried in each request. The data source is created and
 * initialised only when an InitialConfigurationEvent arrives and is shut down on a Spring
 * ContextClosedEvent, so every other method depends on that first event having been handled. The
 * add and delete methods unpack a LinkQueryData and switch between the Requirement and
 * RequirementCollection variants, rejecting any other type; the single-target SQL methods wrap
 * their target in a one-element array and reuse the array overloads.
 */
package com.torlavex.festival.datalayer.linkquery.impl;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.linkquery.LinkQueryDataSource;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Listening to every ApplicationEvent lets one listener react to both the configuration event and
 * the context close; all other events are ignored.
 */
public class LinkQueryBuilderImpl implements LinkQueryBuilder, ApplicationListener<ApplicationEvent> {

	// Member variables ======================================================

	protected final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Null until an InitialConfigurationEvent is handled; calls made before then throw
	 * NullPointerException.
	 */
	private LinkQueryDataSource linkQueryDataSource;

	/**
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof InitialConfigurationEvent) {
			// Each InitialConfigurationEvent builds a new LinkQueryDerbyDAO and replaces the
			// field, and init runs before this class hands it any request.
			linkQueryDataSource = new LinkQueryDerbyDAO();
			linkQueryDataSource.init();
		}
		else if (event instanceof ContextClosedEvent) {
			// Shutdown goes to whichever data source was last created, so the configuration event
			// must have been handled before the context closes.
			shutDown();
		}
	}

	/**
	 * Shuts down the links query data source.
	 */
	private void shutDown() {
		linkQueryDataSource.shutDown();
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder#getLinks(String)
	 */
	public List<String> getLinks(String selectLinksSql) {
		// The SQL string is passed to the data source unchanged; this class does no checking of
		// it.
		return linkQueryDataSource.getLinks(selectLinksSql);
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder#addLink(com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData)
	 */
	public int addLink(LinkQueryData linkQueryData) {
		String linkTypeUri = linkQueryData.getLinkTypeUri();
		String sourceUri = linkQueryData.getSourceUri();
		String targetUri = linkQueryData.getTargetUri();
		String configContext = linkQueryData.getConfigContext();

		// The -1 start is never returned: each listed type assigns a count and every other type
		// throws.
		int totalInserts = -1;

		// The LinkQueryData constructors reject a null resource type, so the switch never meets
		// null from a constructed instance.
		switch (linkQueryData.getResourceType()) {
			case Requirement:
				totalInserts = linkQueryDataSource.addRequirementLink(linkTypeUri, sourceUri, targetUri, configContext);
				break;
			case RequirementCollection:
				totalInserts = linkQueryDataSource.addRequirementCollectionLink(linkTypeUri, sourceUri, targetUri, configContext);
				break;
			// Any type besides Requirement and RequirementCollection is logged as an error and
			// then thrown as an invariant violation, so callers never get a silent count.
			default:
				LogSystem.error(getClass(), "Unable to add the link for unknown resource type <{0}>", linkQueryData.getResourceType());
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to add the link for unknown resource type <" + linkQueryData.getResourceType() + ">");
		}

		return totalInserts;
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder#deleteLink(com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData)
	 */
	public int deleteLink(LinkQueryData linkQueryData) {
		String linkTypeUri = linkQueryData.getLinkTypeUri();
		String sourceUri = linkQueryData.getSourceUri();
		String targetUri = linkQueryData.getTargetUri();
		// All four fields are read, so this path expects data built with the link-type-and-target
		// constructor; source-only data would pass a null link type and target.
		String configContext = linkQueryData.getConfigContext();

		int totalDeletes = -1;

		switch (linkQueryData.getResourceType()) {
			case Requirement:
				totalDeletes = linkQueryDataSource.deleteRequirementLink(linkTypeUri, sourceUri, targetUri, configContext);
				break;
			case RequirementCollection:
				totalDeletes = linkQueryDataSource.deleteRequirementCollectionLink(linkTypeUri, sourceUri, targetUri, configContext);
				break;
			default:
				LogSystem.error(getClass(), "Unable to delete the link for unknown resource type <{0}>",
					linkQueryData.getResourceType());
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to delete the link for unknown resource type <" + linkQueryData.getResourceType() + ">");
		}

		return totalDeletes;
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder#deleteLinks(com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData)
	 */
	public int deleteLinks(LinkQueryData linkQueryData) {
		// Only the source and config context are used, so source-only LinkQueryData suits this
		// path; the config context is never null because the constructors turn null into an empty
		// string.
		String sourceUri = linkQueryData.getSourceUri();
		String configContext = linkQueryData.getConfigContext();

		int totalDeletes = -1;

		switch (linkQueryData.getResourceType()) {
			case Requirement:
				totalDeletes = linkQueryDataSource.deleteRequirementLinks(sourceUri, configContext);
				break;
			case RequirementCollection:
				totalDeletes = linkQueryDataSource.deleteRequirementCollectionLinks(sourceUri, configContext);
				break;
			default:
				LogSystem.error(getClass(), "Unable to delete the links for unknown resource type <{0}>",
					linkQueryData.getResourceType());
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to delete the links for unknown resource type <" + linkQueryData.getResourceType() + ">");
		}

		return totalDeletes;
	}

	/**
	 * @see com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder#deleteLinksByMatchingUri(com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData)
	 */
	public int deleteLinksByMatchingUri(LinkQueryData linkQueryData) {
		// Same routing as deleteLinks, but to the data source's ByMatchingUri methods, which
		// receive the source uri and decide there which rows match.
		String sourceUri = linkQueryData.getSourceUri();
		String configContext = linkQueryData.getConfigContext();

		int totalDeletes = -1;

		switch (linkQueryData.getResourceType()) {
			case Requirement:
				totalDeletes = linkQueryDataSource.deleteRequirementLinksByMatchingUri(sourceUri, configContext);
				break;
			case RequirementCollection:
				totalDeletes = linkQueryDataSource.deleteRequirementCollectionLinksByMatchingUri(sourceUri, configContext);
				break;
			default:
				LogSystem.error(getClass(), "Unable to delete matching links for unknown resource type <{0}>",
					linkQueryData.getResourceType());
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to delete matching links for unknown resource type <" + linkQueryData.getResourceType() + ">");
		}

		return totalDeletes;
	}

	/**
	 * @see LinkQueryBuilder#getSelectLinksEqualSql(OslcResource.ResourceType, String, String, String)
	 */
	public String getSelectLinksEqualSql(OslcResource.ResourceType resourceType, String linkTypeUri, String targetUri, String configContext) {
		// Wrapping the single target in an array lets the array overload do the null check on the
		// link type, so both forms behave alike; a null target becomes a one-element array holding
		// null.
		String[] targetUris = new String[1];
		targetUris[0] = targetUri;

		String sql = getSelectLinksEqualSql(resourceType, linkTypeUri, targetUris, configContext);

		return sql;
	}

	/**
	 * @see LinkQueryBuilder#getSelectLinksEqualSql(OslcResource.ResourceType, String, String[], String)
	 */
	public String getSelectLinksEqualSql(OslcResource.ResourceType resourceType, String linkTypeUri, String[] targetUris, String configContext) {
		// Only the link type is checked here; a null target array or config context is passed on
		// to the data source as given.
		if (linkTypeUri == null) {
			String msg = "Unable to create the select link sql because the linkTypeUri is null.";
			LogSystem.debug(getClass(), msg);
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, msg);
		}

		String sql = linkQueryDataSource.getSelectLinksEqualSql(resourceType, linkTypeUri, targetUris, configContext);

		return sql;
	}

	/**
	 * @see LinkQueryBuilder#getSelectLinksWildcardSql(OslcResource.ResourceType, String, String)
	 */
	public String getSelectLinksWildcardSql(OslcResource.ResourceType resourceType, String targetUri, String configContext) {
		// The wildcard form carries no link type, so there is no null check; the single target is
		// wrapped and delegated like the equal form.
		String[] targetUris = new String[1];
		targetUris[0] = targetUri;

		String sql = getSelectLinksWildcardSql(resourceType, targetUris, configContext);

		return sql;
	}

	/**
	 * @see LinkQueryBuilder#getSelectLinksWildcardSql(OslcResource.ResourceType, String[], String)
	 */
	public String getSelectLinksWildcardSql(OslcResource.ResourceType resourceType, String[] targetUris, String configContext) {
		String sql = linkQueryDataSource.getSelectLinksWildcardSql(resourceType, targetUris, configContext);

		return sql;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		return buf.toString();
	}
}
