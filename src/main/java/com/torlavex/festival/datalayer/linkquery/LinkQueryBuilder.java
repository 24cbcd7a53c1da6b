package com.torlavex.festival.datalayer.linkquery;

import com.torlavex.festival.datalayer.linkquery.impl.LinkQueryData;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

import java.util.List;

/**
 * Contract the link commands use to add, delete and query stored links. Each add or delete call
 * returns the count of rows affected as reported by the data source.
 */
public interface LinkQueryBuilder {

    /**
     * Returns links from the link query for the {@code selectLinksSql}
     *
     * @param selectLinksSql An SQL statement for selecting links
     * @return a <CODE>List</CODE> of links as {@code String}
     */
	List<String> getLinks(String selectLinksSql);

    /**
     * Adds a link to the link query based on the given information.
     *
     * @param linkQueryData The data object that contains information for adding a link
     * @return The total amount of added links
     */
    int addLink(LinkQueryData linkQueryData);

    /**
     * Deletes a link from the link query based on the given information.
     *
     * @param linkQueryData The data object that contains information for deleting a link
     * @return The total amount of deleted links
     */
    int deleteLink(LinkQueryData linkQueryData);

    /**
     * Deletes all links from the link query based on the given information.
     *
     * @param linkQueryData The data object that contains information for deleting links
     * @return The total amount of deleted links
     */
    int deleteLinks(LinkQueryData linkQueryData);

    /**
     * Deletes all links from the link query that matches the given information.
     *
     * @param linkQueryData The data object that contains information for deleting matching links
     * @return The total amount of deleted links
     */
    int deleteLinksByMatchingUri(LinkQueryData linkQueryData);

	/**
	 * Creates the SELECT SQL for fetching <CODE>equal</CODE> links.
	 *
	 * @param resourceType   The resource type
     * @param linkTypeUri    The link type parameter value
     * @param targetUri      The target uri value
     * @param configContext  The configuration context value
	 * @return A string representing the full SELECT SQL to fetch <CODE>equal</CODE> links
	 */
	String getSelectLinksEqualSql(OslcResource.ResourceType resourceType, String linkTypeUri, String targetUri, String configContext);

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
     * @param targetUri      The target uri value
     * @param configContext  The configuration context value
	 * @return A string representing the full SELECT SQL to fetch <CODE>wildcard</CODE> links
	 */
	String getSelectLinksWildcardSql(OslcResource.ResourceType resourceType, String targetUri, String configContext);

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
