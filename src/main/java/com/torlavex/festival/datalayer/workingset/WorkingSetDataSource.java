package com.torlavex.festival.datalayer.workingset;

import java.util.Set;

/**
 * Storage for working set changes, brought up by init and released by shutDown.
 */
public interface WorkingSetDataSource {
	
	public void init();
	
	public void shutDown();
	
	/**
	 * 
	 * @param changeTypeId
	 * @param requirementCollectionUri
	 * @param containerUri The project URI
	 * @param changeTimestamp
	 * @return
	 */
	public int addRequirementCollectionChange(final String changeTypeId, final String requirementCollectionUri,
			                                  final String containerUri, final Long changeTimestamp);

	/**
	 * 
	 * @param changeTypeId
	 * @param requirementUri
	 * @param requirementCollectionUri The requirement collection URI
	 * @param changeTimestamp
	 * @return
	 */
	public int addRequirementChange(final String changeTypeId,	final String requirementUri,
			                        final String requirementCollectionUri, final Long changeTimestamp);
	
	/**
	 * Returns the number of rows added for the collections matching the given URI.
	 */
	public int  addRequirementCollectionChangesByMatchingUri(final String requirementCollectionUri, final String changeTypeId,
			                                                 final Long changeTimestamp);
	
	/**
	 * 
	 * @param containerUri The requirements collection URI or the project configuration URI
	 * @param changeTimestamp
	 * @param changeTypeId
	 * @return
	 */
	public int addRequirementChangesByMatchingUri( final String containerUri, final String changeTypeId,
			                                       final Long changeTimestamp );

	/**
	 * The overloads without a timestamp return matches from every recorded change; the timestamped
	 * ones limit results to changes on or after that time.
	 */
	public Set<String> getDeletedRequirements();
	
	public Set<String> getDeletedRequirements(final String changeTimestamp);
	
    public Set<String> getDeletedRequirementCollections();
    
	public Set<String> getDeletedRequirementCollections(final String changeTimestamp);
    
	/**
	 * A predicate query that is used to determine if a given requirement collection 
	 * was the subject of a working set change on or after the given timestamp.
	 * 
	 * @param resourceUri
	 * @param changeTimestamp
	 * @return
	 */
	public boolean isRequirementCollectionUpdatedAfterDate(final String resourceUri, final String changeTimestamp);
	
	/**
	 * Returns the URIs of the containers associated with all the changed working 
	 * set items that are marked as requirement collections
	 * 
	 * @return
	 */
	public Set<String> getRequirementCollectionContainerUris();
	
	/**
	 * Returns all the changed working set items that are marked as requirement collections; they 
	 * must have a container URI that is associated with a timestamp equal to or later than the 
	 * one provided
	 * 
	 * @param changeTimestamp
	 * @return
	 */
	public Set<String> getRequirementCollectionContainerUris( final String changeTimestamp );
}
