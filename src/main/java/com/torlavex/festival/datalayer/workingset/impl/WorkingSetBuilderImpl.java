/*
 * Turns WorkingSetData into calls on a WorkingSetDataSource. For writes it picks the data source
 * method by resource type, and for reads by whether a timestamp was given. The data source is
 * created as a WorkingSetDerbyDAO and initialised when the Spring context publishes an
 * InitialConfigurationEvent, and shut down on ContextClosedEvent. Every other method dereferences
 * it, so none may be called before that initial event. Only the Requirement and
 * RequirementCollection resource types are supported; any other is logged as an error and throws
 * InternalException.
 */
package com.torlavex.festival.datalayer.workingset.impl;

import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetDataSource;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

public class WorkingSetBuilderImpl implements WorkingSetBuilder, ApplicationListener<ApplicationEvent> {

	/**
	 * A reference to the application logger
	 */
	protected final Logger logger = LogManager.getLogger( this.getClass() );
	
	/**
	 * Null until the InitialConfigurationEvent arrives; set only by onApplicationEvent.
	 */
	private WorkingSetDataSource workingSetDataSource;
	
	/**
	 * Events other than the two handled below are ignored.
	 */
	public void onApplicationEvent(ApplicationEvent event) {
		if( event instanceof InitialConfigurationEvent ) {
			this.workingSetDataSource = new WorkingSetDerbyDAO();
			this.workingSetDataSource.init();
		} else if( event instanceof ContextClosedEvent ) {
			this.workingSetDataSource.shutDown();
		}
	}
	
	@Override
	public int addWorkingSetChange( final WorkingSetData workingSetData )  {
		        // -1 is only a placeholder: each supported branch overwrites it and the default
		        // branch throws, so -1 is never returned.
		        int totalInserts = -1;
		        OslcResource.ResourceType resourceType = workingSetData.getResourceType();
		        String uri = workingSetData.getResourceUri();
		        String containerUri = workingSetData.getContainerUri();
		        String changeTypeId = workingSetData.getChangeTypeId();
		        Long changeTimestamp = workingSetData.getChangeTimestamp();
		        
		        // resourceType cannot be null here, because the WorkingSetData constructor rejects
		        // a null type.
		        switch( resourceType ) { 
		        case Requirement:
		            totalInserts = this.workingSetDataSource.addRequirementChange( uri, containerUri, changeTypeId, changeTimestamp );
		        	break;
		        case RequirementCollection:
		            totalInserts = this.workingSetDataSource.addRequirementCollectionChange( uri, containerUri, changeTypeId, changeTimestamp );
		        	break;
		        default:
		        	LogSystem.error( this.getClass(), "Unable to add the working set change for unknown resource type <{0}>", new Object[] { resourceType });
					throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
							                     new Object[] { "Unable to add the working set change for unknown resource type <" + resourceType + ">" });
		        }
				return( totalInserts );
	}

	@Override
	public int addWorkingSetChangeByMatchingUri( final WorkingSetData workingSetData ) {
		        // As above, -1 is never returned, since every path either assigns a count or
		        // throws.
		        int totalAdded = -1;
		        OslcResource.ResourceType resourceType = workingSetData.getResourceType();
		        String uri = workingSetData.getResourceUri();
		        String containerUri = workingSetData.getContainerUri();
		        String changeTypeId = workingSetData.getChangeTypeId();
		        Long changeTimestamp = workingSetData.getChangeTimestamp();
		        
		        switch( resourceType ) { 
		        case Requirement:
		        	// For requirements the container URI is matched, and the element's own
		        	// resource URI is not used. For collections the resource URI is matched
		        	// instead (next case).
		        	totalAdded = this.workingSetDataSource.addRequirementChangesByMatchingUri( containerUri, changeTypeId, changeTimestamp );
		        	break;
		        case RequirementCollection:
		        	totalAdded = this.workingSetDataSource.addRequirementCollectionChangesByMatchingUri( uri, changeTypeId, changeTimestamp );
		        	break;
		        default:
		        	LogSystem.error( this.getClass(), "Unable to add the working set change for unknown resource type <{0}>", new Object[] { resourceType });
					throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
							                     new Object[] { "Unable to add the working set change for unknown resource type <" + resourceType + ">" });
		        }
		        return( totalAdded );
	}
	
	@Override
	public Set<String> getDeletedRequirements(final String changeTimestamp) {
		final Set<String> deletedUris;
		// A null timestamp selects the unfiltered query; any other value is passed on as a string
		// without parsing.
		if( changeTimestamp == null ) {
			deletedUris = this.workingSetDataSource.getDeletedRequirements();
		} else {
			deletedUris = this.workingSetDataSource.getDeletedRequirements( changeTimestamp );
		}
		return( deletedUris );
	}
	
	@Override
	public Set<String> getDeletedRequirementCollections(final String changeTimestamp) {
		final Set<String> deletedUris;
		if( changeTimestamp == null ) {
			deletedUris = this.workingSetDataSource.getDeletedRequirementCollections();
		} else {
			deletedUris = this.workingSetDataSource.getDeletedRequirementCollections( changeTimestamp );
		}
		return( deletedUris );
	}

	/**
	 * If the change occurred on or later to the given timestamp it returns true, false 
	 * otherwise
	 * 
	 * @param uri
	 * @param changeTimestamp
	 * @return
	 */
	@Override
	public boolean isRequirementCollectionUpdatedAfterDate(final String uri, final String changeTimestamp) {
		// Pure delegation; the timestamp string reaches the data source unchanged.
		boolean isCreatedOnOrAfter = this.workingSetDataSource.isRequirementCollectionUpdatedAfterDate( uri, changeTimestamp );
		return( isCreatedOnOrAfter );
	}

	@Override
	public Set<String> getRequirementCollectionContainerUris() {
		// Delegates with null, so both overloads share the unfiltered branch below.
		return( this.getRequirementCollectionContainerUris( null ));
	}
	
	@Override
	public Set<String> getRequirementCollectionContainerUris(final String changeTimestamp) {
		final Set<String> containerUris;
		if( changeTimestamp == null ) {
			containerUris = this.workingSetDataSource.getRequirementCollectionContainerUris();
		} else {
			containerUris = this.workingSetDataSource.getRequirementCollectionContainerUris( changeTimestamp );
		}
		return( containerUris );
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		return( buf.toString() );
	}
}
