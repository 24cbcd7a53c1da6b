/*
 * Base for the working set commands: it holds the builder that each concrete command calls from
 * run, and it rejects a null builder when constructed. Subclasses can therefore use
 * getWorkingSetBuilder without checking for null.
 */
package com.torlavex.festival.datalayer.workingset.command.impl;

import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datalayer.workingset.command.WorkingSetCommand;
import com.torlavex.festival.generalservices.exception.InternalException;

public abstract class AbstractWorkingSetCommand implements WorkingSetCommand {

	private WorkingSetBuilder workingSetBuilder;
	
	public AbstractWorkingSetCommand( final WorkingSetBuilder workingSetBuilder ) {
		if( workingSetBuilder == null ) {
			throw new InternalException( InternalException.Reason.CODE_INVARIANT_VIOLATION,
			                             new Object[] { "The working set builder can not be null" } );
		}
		this.workingSetBuilder = workingSetBuilder;
	}

	protected WorkingSetBuilder getWorkingSetBuilder() {
		return workingSetBuilder;
	}
}
