/*
 * Adds one working set change per element of a set of working set data through the builder,
 * tracing the inserted count for each element. The builder chooses the requirement or requirement
 * collection insert from each element's resource type. The set is kept as the reference passed in,
 * and each call to run repeats the inserts.
 */
package com.torlavex.festival.datalayer.workingset.command.impl;

import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.impl.WorkingSetData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

/**
 * Adds a working set change for each of the given data.
 */
public class AddWorkingSetChangeCommand extends AbstractWorkingSetCommand {

	private Set<WorkingSetData> workingSetData;
	
	public AddWorkingSetChangeCommand( final WorkingSetBuilder workingSetBuilder, final Set<WorkingSetData> workingSetData ) {
		super( workingSetBuilder );
		// An empty set is allowed and simply makes run a no-op.
		if( workingSetData == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
			                             new Object[] { "The working set data can not be null" } );
		}
		this.workingSetData = workingSetData;
	}

	@Override
	public void run() {
		this.run( "" );
	}

	@Override
	public void run( final String loggingGroupId ) {
		for( WorkingSetData data : this.workingSetData ) { 
			// Throws InternalException for a resource type other than Requirement or
			// RequirementCollection, which ends the loop; elements handled earlier are not rolled
			// back here.
			int totalInserts = super.getWorkingSetBuilder().addWorkingSetChange( data );
			if( LogSystem.isTraceEnabled( this.getClass())) {
				LogSystem.trace( this.getClass(), 
							     "Adding <{0}> Working Set change for change type <{1}>, uri <{2}>, container uri <{3}> and logging group id <{4}>", 
							     new Object[] { totalInserts, data.getChangeTypeId(), data.getResourceUri(), data.getContainerUri(), loggingGroupId });
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Same format as the matching-URI command: the size, then each element's string form.
		buf.append( "Size: [" + this.workingSetData.size() + "]" );
		buf.append( ", Data [" + this.workingSetData.toString() + "]" );
		return buf.toString();
	}
}
