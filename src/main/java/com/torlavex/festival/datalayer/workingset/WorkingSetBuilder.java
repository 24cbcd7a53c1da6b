package com.torlavex.festival.datalayer.workingset;

import com.torlavex.festival.datalayer.workingset.impl.WorkingSetData;

import java.util.Set;

/**
 * Front end for recording working set changes and querying them; the implementation routes each
 * call to a WorkingSetDataSource.
 */
public interface WorkingSetBuilder {

	public int addWorkingSetChange( WorkingSetData workingSetData );
	
	/**
	 * Unlike addWorkingSetChange, this records changes for every stored resource matching the
	 * data's URIs and returns how many were added.
	 */
	public int addWorkingSetChangeByMatchingUri( WorkingSetData workingSetData );
	
	/**
	 * 
	 * @param changeTimestamp
	 * @return The requirement uris
	 */
	public Set<String> getDeletedRequirements(final String changeTimestamp);
	
	/**
	 * A null timestamp returns the deleted requirement collections regardless of when they were
	 * deleted.
	 */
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
	
	public Set<String> getRequirementCollectionContainerUris( final String changeTimestamp );
	
	public Set<String> getRequirementCollectionContainerUris();
}
