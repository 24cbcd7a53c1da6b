package com.torlavex.festival.notifications.handler;

import com.torlavex.festival.datalayer.workingset.command.WorkingSetCommand;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.NotificationHandler;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.notifications.dc.WorkingSetDataChange;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is invoked to generate working set events.
 */
public class WorkingSetHandler implements NotificationHandler
{
	/**
	 * A standard logging object.
	 */
	protected final Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * A flag indicating if the handler has received a working set DCN
	 * that needs to be processed, but it was created by an unsupported
	 * client.  An error message will only be logged the first time the
	 * DCN is encountered.
	 */
	private boolean hasReceivedUnsupportedClientDcn = false;
	
	/**
	 * Returns that the working set handler is not session based.
	 */
	public boolean isSessionBased()
	{
		return false;
	}

	/**
	 * This method is invoked when a set of working set events are to be generated.
	 * 
	 * @param changes
	 *            the list of data changes that are being processed
	 * @return true if all the changes were successfully processed
	 */
	public boolean performDataChanges(List<BaseDataChange> changes)
		throws InternalException
	{
		// The result will be false if any of the changes were not successfully processed
		boolean hasProcessedAllChanges = true;
		
		// Failures are caught per change inside addWorkingSetChange; false means at least one
		// change failed.
		hasProcessedAllChanges = this.addWorkingSetChange(changes);
		
		return hasProcessedAllChanges;
	}

	/**
	 * Not applicable to the working set handler; only a debug message is logged.
	 * 
	 * @param changes
	 *            the list of data changes that are being processed
	 * @param sessionId
	 *            the session to use when processing the data changes
	 */
	public void applyChangesToSession(List<BaseDataChange> changes, String sessionId)
	{
		// the working set handler is database based, so this is not applicable
		this.logger.debug("The applyChangesToSession method has not been implemented.");
	}

	/**
	 * There is no cache associated with working set, so this is not
	 * applicable; only a debug message is logged.
	 * 
	 * @param sessionId 
	 * 				the universal session id of the specific user
	 */
	public void invalidateSession(String sessionId)
	{
		// the working set change handler is database based, so this is not applicable
		this.logger.debug("The invalidateSession method has not been implemented.");
	}	
	
	/**
	 * This method is invoked when a set of working set events are to be generated.
	 * The change set containing the working set data is processed.
	 * 
	 * @param changes
	 *            the list of data changes that are being processed
	 * @return true if all the changes were successfully processed
	 */
	private boolean addWorkingSetChange(List<BaseDataChange> changes)
	{
		// The result will be false if any of the changes were not successfully processed
		boolean hasProcessedAllChanges = true;
		// Create an id for all workingset events when processing a single DCN message. 
		String loggingGroupId =  UUID.randomUUID().toString();
		
		// Every change is tried even after a failure, so one bad change does not block the rest.
		for (BaseDataChange change : changes)
		{
			// Changes of other types are skipped and do not affect the result.
			if(!(change instanceof WorkingSetDataChange))
			{
				continue;
			}
						
			try
			{
				// Exceptions from any command of this change are caught in this loop and logged
				// against the whole change.
				this.addWorkingSetChange(change, loggingGroupId);
			}
			catch (InternalException ex)
			{
				hasProcessedAllChanges = false;
				LogSystem.error(this.getClass(), "Unable to process the working set event <{0}> because <{1}>",
						new Object[] { change, ex.getMessage() });			
			}
			catch(ServerException ex)
			{
				hasProcessedAllChanges = false;
				LogSystem.error(this.getClass(), "Unable to process the working set event <{0}> because <{1}>",
						new Object[] { change, ex.getMessage() });
			}
		}
		
		return hasProcessedAllChanges;
	}
	
	/**
	 * Creates the working set commands for the change and runs them.  A single
	 * change may result in multiple commands being generated.
	 * 
	 * @param change
	 *            the data change contains the working set data
	 * @param loggingGroupId
	 * 				the id associated with all workingset events when processing a single DCN message
	 */
	private void addWorkingSetChange(BaseDataChange change, String loggingGroupId)
	{
		WorkingSetDataChange workingSetDataChange = (WorkingSetDataChange)change;
		// Commands are created only when the change reports support for the Reporting working set
		// id.
		if (workingSetDataChange.isSupported(Mapping.WorkingSet.Reporting.getId()))
		{
			// One change may yield several commands, all sharing this batch's group id.
			Set<WorkingSetCommand> commands = workingSetDataChange.createWorkingSetCommands();
			for (WorkingSetCommand command : commands)
			{
				command.run(loggingGroupId);
			}
		}
		else if (workingSetDataChange.isUnsupportedClientDcn())
		{
			// Only log an error the first time an unsupported client DCN is seen.
			// Once hasReceivedUnsupportedClientDcn is set to true, this error
			// should not be logged again.
			if (!this.hasReceivedUnsupportedClientDcn)
			{
				// The flag is set before logging and is not synchronized; concurrent calls may
				// each log once.
				this.hasReceivedUnsupportedClientDcn = true;
								
				LogSystem.error(this.getClass(), 
								"Unable to create a working set event because the DCN type <{0}> "
								+ "was generated by a client that does not support Link Query DCNs.  This message will not be displayed again.",
								new Object[] { change.getChangeType() });				
			}
			
			if (LogSystem.isDebugEnabled(this.getClass()))
			{
				LogSystem.debug(this.getClass(), 
								"Unable to create a working set event because the DCN type <{0}> for id <{1}> "
								+ "was generated by an unsupported client",
								new Object[] { change.getChangeType(), workingSetDataChange.getId() });
			}
		}
		else
		{
			if (LogSystem.isTraceEnabled(this.getClass()))
			{
				LogSystem.trace(this.getClass(), 
								"Skipping creating a working set event for state component flags <{0}> and id <{1}>",
								new Object[] { change.getChangeType(), workingSetDataChange.getId() });
			}
		}
	}
}
