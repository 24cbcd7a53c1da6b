package com.torlavex.festival.notifications.handler;

import com.torlavex.festival.datalayer.linkquery.command.LinkQueryCommand;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.NotificationHandler;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.notifications.dc.LinkQueryDataChange;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *         This class is invoked to insert link query records from our Database
 *         Data Change Notifications.
 */
public class LinkQueryHandler implements NotificationHandler
{
	/**
	 * A standard logging object.
	 */
	protected final Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * A flag indicating if the handler has received a Link Query DCN
	 * that needs to be processed, but it was created by an unsupported
	 * client.  An error message will only be logged the first time the
	 * DCN is encountered.
	 */
	private boolean hasReceivedUnsupportedClientDcn = false;
	
	/**
	 * Returns that the link query handler is not session based.
	 */
	public boolean isSessionBased()
	{
		return false;
	}

	/**
	 * This method is invoked when a set of link query records are to be inserted
	 * into the database.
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
		
		// Per-change failures are caught inside addLink, so false here means at least one change
		// failed, not that processing stopped.
		hasProcessedAllChanges = this.addLink(changes);
		
		return hasProcessedAllChanges;
	}

	/**
	 * Not applicable to the link query handler; only a debug message is logged.
	 * 
	 * @param changes
	 *            the list of data changes that are being processed
	 * @param sessionId
	 *            the session to use when processing the data changes
	 */
	public void applyChangesToSession(List<BaseDataChange> changes, String sessionId)
	{
		// the link query handler is database based, so this is not applicable
		this.logger.debug("The applyChangesToSession method has not been implemented.");
	}

	/**
	 * There is no cache associated with link query, so this is not
	 * applicable; only a debug message is logged.
	 * 
	 * @param sessionId 
	 * 				the universal session id of the specific user
	 */
	public void invalidateSession(String sessionId)
	{
		// the link query handler is database based, so this is not applicable
		this.logger.debug("The invalidateSession method has not been implemented.");
	}	
	
	/**
	 * This method is invoked when a set of link query records are to be inserted
	 * into the database.  Only changes of type {@link LinkQueryDataChange}
	 * are processed.
	 * 
	 * @param changes
	 *            the list of data changes that are being processed
	 * @return true if all the changes were successfully processed
	 */
	private boolean addLink(List<BaseDataChange> changes)
	{
		// The result will be false if any of the changes were not successfully processed
		boolean hasProcessedAllChanges = true;
		// One id per call tags every command run for this batch, so their log entries can be
		// grouped together.
		String loggingGroupId =  UUID.randomUUID().toString();
		
		for (BaseDataChange change : changes)
		{
			// Changes of other types are skipped silently and do not affect the result.
			if(!(change instanceof LinkQueryDataChange))
			{
				continue;
			}
						
			try
			{
				// Each failure is logged and marks the result false, and the loop goes on with the
				// next change.
				this.addLink(change, loggingGroupId);
			}
			catch (InternalException ex)
			{
				hasProcessedAllChanges = false;
				LogSystem.error(this.getClass(), "Unable to process add link <{0}> because <{1}>",
						new Object[] { change, ex.getMessage() });			
			}
			catch(ServerException ex)
			{
				hasProcessedAllChanges = false;
				LogSystem.error(this.getClass(), "Unable to process add link <{0}> because <{1}>",
						new Object[] { change, ex.getMessage() });
			}
		}
		
		return hasProcessedAllChanges;
	}
	
	/**
	 * Creates the link query commands for the change and runs them.  A single
	 * change may result in multiple commands being generated.
	 * 
	 * @param change
	 *            the data change contains the link query data
	 * @param loggingGroupId
	 * 			the id associated with all workingset events when processing a single DCN message
	 */
	private void addLink(BaseDataChange change, String loggingGroupId)
	{
		LinkQueryDataChange linkQueryDataChange = (LinkQueryDataChange)change;
		// Commands are created only when the change reports support for the LinkQuery working set
		// id.
		if (linkQueryDataChange.isSupported(Mapping.WorkingSet.LinkQuery.getId()))
		{
			// One change may yield several commands, all run with the same group id.
			Set<LinkQueryCommand> commands = linkQueryDataChange.createLinkQueryCommands();
			for (LinkQueryCommand command : commands)
			{
				command.run(loggingGroupId);
			}
		}
		else if (linkQueryDataChange.isUnsupportedClientDcn())
		{
			// Only log an error the first time an unsupported client DCN is seen.
			// Once hasReceivedUnsupportedClientDcn is set to true, this error
			// should not be logged again.
			if (!this.hasReceivedUnsupportedClientDcn)
			{
				// The flag is set before logging and is not synchronized, so concurrent callers
				// might each log the error once.
				this.hasReceivedUnsupportedClientDcn = true;
								
				LogSystem.error(this.getClass(), 
								"Unable to create a Link Query link because the DCN type <{0}> "
								+ "was generated by a client that does not support Link Query DCNs.  This message will not be displayed again.",
								new Object[] { change.getChangeType() });				
			}
			
			if (LogSystem.isDebugEnabled(this.getClass()))
			{
				LogSystem.debug(this.getClass(), 
								"Unable to create a Link Query link because the DCN type <{0}> for id <{1}> "
								+ "was generated by an unsupported client",
								new Object[] { change.getChangeType(), linkQueryDataChange.getId() });
			}
		}
		else
		{
			if (LogSystem.isTraceEnabled(this.getClass()))
			{
				LogSystem.trace(this.getClass(), 
								"Skipping creating a Link Query link for state component flags <{0}> and id <{1}>",
								new Object[] { change.getChangeType(), linkQueryDataChange.getId() });
			}
		}
	}
}
