package com.torlavex.festival.datalayer.linkquery;

import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

import java.util.List;

/**
 * Storage back end behind LinkQueryBuilder. Requirement and RequirementCollection links have
 * separate add and delete methods, so callers must pick by resource type. init must run before any
 * other call and shutDown ends its use.
 */
public interface LinkQueryDataSource {
	/**
	 * Lifecycle method to initialize the persistence framework.
	 */
	void init();

	/**
	 * Lifecycle method to shut down the persistence framework.
	 */
	void shutDown();

	/**
	 * Adds a provider resource link to the link query using the link type, source uri, target uri and configuration context.
	 *
	 * @param linkTypeUri The link type uri
	 * @param sourceUri The source uri
	 * @param targetUri The target uri
	 * @param configContext The configuration context
	 * @return The total amount of added links
	 */
	int addRequirementLink(final String linkTypeUri, final String sourceUri, final String targetUri,
		final String configContext);

	/**
	 * Adds a provider resource collection link to the link query using the link type, source uri, target uri and configuration context.
	 *
	 * @param linkTypeUri The link type uri
	 * @param sourceUri The source uri
	 * @param targetUri The target uri
	 * @param configContext The configuration context
	 * @return The total amount of added links
	 */
	int addRequirementCollectionLink(final String linkTypeUri, final String sourceUri, final String targetUri,
		final String configContext);

	/**
	 * Deletes a provider resource link from the link query using the link type, source uri, target uri and configuration context.
	 *
	 * @param linkTypeUri The link type uri
	 * @param sourceUri The source uri
	 * @param targetUri The target uri
	 * @param configContext The configuration context
	 * @return The total amount of deleted links
	 */
	int deleteRequirementLink(final String linkTypeUri, final String sourceUri, final String targetUri,
		final String configContext);

	/**
	 * Deletes all the provider resource links from the link query by using the source uri and configuration context.
	 *
	 * @param sourceUri The source uri
	 * @param configContext The configuration context
	 * @return The total amount of deleted links
	 */
	int deleteRequirementLinks(final String sourceUri, final String configContext);

	/**
	 * Deletes all the provider resource links by using a matching source uri and configuration context.
	 *
	 * @param sourceUri The source uri
	 * @param configContext The configuration context
	 * @return The total amount of deleted links
	 */
	int deleteRequirementLinksByMatchingUri(final String sourceUri, final String configContext);

	/**
	 * Deletes a provider resource collection link from the link query by using the link type, source uri, target uri and configuration context.
	 *
	 * @param linkTypeUri The link type uri
	 * @param sourceUri The source uri
	 * @param targetUri The target uri
	 * @param configContext The configuration context
	 * @return The total amount of deleted links
	 */
	int deleteRequirementCollectionLink(final String linkTypeUri, final String sourceUri, final String targetUri,
		final String configContext);

	/**
	 * Deletes all the provider resource collection links from the link query by using the source uri and configuration context.
	 *
	 * @param sourceUri The source uri
	 * @param configContext The configuration context
	 * @return The total amount of deleted links
	 */
	int deleteRequirementCollectionLinks(final String sourceUri, final String configContext);

	/**
	 * Deletes all the provider resource collection links by using a matching source uri and configuration context.
	 *
	 * @param sourceUri The source uri
	 * @param configContext The configuration context
	 * @return The total amount of deleted links
	 */
	int deleteRequirementCollectionLinksByMatchingUri(final String sourceUri, final String configContext);

    /**
     * Returns links from the link query for the {@code selectLinksSql}.
     *
     * @param selectLinksSql An SQL statement for selecting links
     * @return a <CODE>List</CODE> of links as {@code String}
     */
	List<String> getLinks(String selectLinksSql);

	/**
	 * Creates the SELECT SQL for fetching <CODE>equal</CODE> links.
	 *
	 * @param resourceType   The resource type
	 * @param linkTypeUri    The link type parameter value
	 * @param targetUris     The collection of target uri's value
	 * @param configContext  The configuration context value
	 * @return A string representing the full SELECT SQL to fetch <CODE>equal</CODE> links
	 */
	String getSelectLinksEqualSql(OslcResource.ResourceType resourceType, String linkTypeUri, String[] targetUris, String configContext);

	/**
	 * Creates the SELECT SQL for fetching <CODE>wildcard</CODE> links.
	 *
	 * @param resourceType   The resource type
	 * @param targetUris     The collection of target uri's
	 * @param configContext  The configuration context value
	 * @return A string representing the full SELECT SQL to fetch <CODE>wildcard</CODE> links
	 */
	String getSelectLinksWildcardSql(OslcResource.ResourceType resourceType, String[] targetUris, String configContext);
}
