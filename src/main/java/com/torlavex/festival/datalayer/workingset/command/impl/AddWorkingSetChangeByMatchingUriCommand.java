/*
 * Passes a set of working set data to the builder's matching-URI insert, one element at a time,
 * and traces how many rows each call added. The builder decides, per resource type, which URI of
 * each element is matched, so this command only iterates and logs. The set is kept as the
 * reference passed in, not copied. Calling run again repeats every insert.
 */
package com.torlavex.festival.datalayer.workingset.command.impl;

import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.impl.WorkingSetData;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Set;

/**
 * Adds working set changes for all the resources matching the URIs of the given data.
 */
public class AddWorkingSetChangeByMatchingUriCommand extends AbstractWorkingSetCommand {

	private Set<WorkingSetData> workingSetData;
	
	public AddWorkingSetChangeByMatchingUriCommand( final WorkingSetBuilder workingSetBuilder, final Set<WorkingSetData> workingSetData ) {
		super( workingSetBuilder );
		// An empty set is accepted and makes run do nothing; only null is rejected.
		if( workingSetData == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
			                             new Object[] { "The working set data can not be null" } );
		}
		this.workingSetData = workingSetData;
	}

	@Override
	public void run() {
		// The no-argument form traces with an empty logging group id.
		this.run( "" );
	}

	@Override
	public void run( final String loggingGroupId ) {
		for( WorkingSetData data : this.workingSetData ) { 
			// The count comes back from the data source for this element and is used only in the
			// trace message. An InternalException for an unsupported resource type stops the loop,
			// and elements already processed stay added.
			int totalInserts = super.getWorkingSetBuilder().addWorkingSetChangeByMatchingUri( data );
			if( LogSystem.isTraceEnabled( TRSCommand.class )) {
				LogSystem.trace( this.getClass(), 
							     "Adding <{0}> Working Set change with matching uri for change type <{1}>, uri <{2}>, matching container uri <{3}> and logging group id <{4}>", 
							     new Object[] { totalInserts, data.getChangeTypeId(), data.getResourceUri(), data.getContainerUri(), loggingGroupId });
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Prints the element count followed by the set's own string form, which lists each
		// WorkingSetData.
		buf.append( "Size: [" + this.workingSetData.size() + "]" );
		buf.append( ", Data [" + this.workingSetData.toString() + "]" );
		return buf.toString();
	}
}
