package com.torlavex.festival.notifications.handler;

import com.torlavex.festival.datalayer.trs.command.TRSCommand;
import com.torlavex.festival.datamodel.api.Mapping;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.configuration.ReloadConfigurationEvent;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.NotificationHandler;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.notifications.dc.TrsDataChange;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * This class is invoked to generate TRS Events.
 */
public class TRSChangeLogHandler implements NotificationHandler, ApplicationListener<ApplicationEvent>
{
	/**
	 * A standard logging object.
	 */
	protected final Logger logger = LogManager.getLogger(this.getClass());
	
	/**
	 * A flag indicating if TRS is enabled.  This is read from the
	 * configuration on an initial or reload configuration event.
	 */
	private Boolean isTrsEnabled;
	
	/**
	 * A flag indicating if the handler has received a TRS DCN
	 * that needs to be processed, but it was created by an unsupported
	 * client.  An error message will only be logged the first time the
	 * DCN is encountered.
	 */
	private boolean hasReceivedUnsupportedClientDcn = false;
	
	/**
	 * Reads the values from the configuration that control
	 * the behavior of the TRSChangeLogHandler.
	 */
	public void onApplicationEvent(ApplicationEvent event)
	{
		// Only react once the configuration has been set or reloaded.
		if (event instanceof InitialConfigurationEvent ||
			event instanceof ReloadConfigurationEvent)
		{
			// The flag is reread on both the initial and the reload event, so a reload changes it
			// at runtime.
			Configuration configuration = ConfigurationImpl.getInstance();
						
			// isTrsEnabled stays null until one of these events arrives; unboxing it below throws
			// if the property returns null.
			this.isTrsEnabled = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.TRS_ENABLE);
			if (!this.isTrsEnabled)
			{
				this.logger.info("TRS support is set to false.");
			}	
						
			if (this.logger.isDebugEnabled())
			{
				// toString reports the current settings, so this debug line shows the values just
				// read.
				this.logger.debug("Setting the TRS change log handler values to: " + this.toString());
			}
		}
	}
	
	/**
	 * Returns that the TRS change log handler is not session based.
	 */
	public boolean isSessionBased()
	{
		return false;
	}

	/**
	 * This method is invoked when a set of TRS Events are to be generated.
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
		
		// Per-change failures are caught inside addChangeLogEvent, so false means at least one
		// change failed.
		hasProcessedAllChanges = this.addChangeLogEvent(changes);
		
		return hasProcessedAllChanges;
	}

	/**
	 * Not applicable to the TRS change log handler; only a debug message is logged.
	 * 
	 * @param changes
	 *            the list of data changes that are being processed
	 * @param sessionId
	 *            the session to use when processing the data changes
	 */
	public void applyChangesToSession(List<BaseDataChange> changes, String sessionId)
	{
		// the TRS handler is database based, so this is not applicable
		this.logger.debug("The applyChangesToSession method has not been implemented.");
	}

	/**
	 * There is no cache associated with TRS Events, so this is not
	 * applicable; only a debug message is logged.
	 * 
	 * @param sessionId 
	 * 				the universal session id of the specific user
	 */
	public void invalidateSession(String sessionId)
	{
		// the TRS handler is database based, so this is not applicable
		this.logger.debug("The invalidateSession method has not been implemented.");
	}	
	
	/**
	 * This method is called to generate TRS Events from the
	 * contents of the provided list of changes.
	 * 
	 * @param changes the list of data changes
	 * @return the result of processing the list of data change events
	 */
	private boolean addChangeLogEvent(List<BaseDataChange> changes)
	{
		// The result will be false if any of the changes were not successfully processed
		boolean hasProcessedAllChanges = true;
		// One id per call groups all TRS commands run for this batch in the logs.
		String loggingGroupId =  UUID.randomUUID().toString();
		
		for (BaseDataChange change : changes)
		{
			// checking if this is a TrsDataChange, if it is not,
			// ignore this DCN as it is not one that deals with TRS
			if(!(change instanceof TrsDataChange))
			{
				// Non-TRS changes are ignored and leave the result true.
				continue;
			}
						
			// TRS changes are skipped while TRS support is disabled.
			if (Boolean.FALSE.equals(this.isTrsEnabled))
			{
				continue;
			}
			
			try
			{
				// Events are produced based on the enabled flag above and the change's own
				// support check.
				this.addChangeLogEvent(change, loggingGroupId);
			}
			catch (InternalException ex)
			{
				// InternalException is logged as a warning, while ServerException below is logged
				// as an error; both mark the result false.
				hasProcessedAllChanges = false;  
				LogSystem.warn(this.getClass(), "Unable to process add change log event <{0}> because <{1}>",
						new Object[] { change, ex.getMessage() });			
			}
			catch(ServerException ex)
			{
				hasProcessedAllChanges = false;
				LogSystem.error(this.getClass(), "Unable to process add change log event <{0}> because <{1}>",
						new Object[] { change, ex.getMessage() });
			}
		}
		
		return hasProcessedAllChanges;
	}

	/**
	 * Used to generate one or many TRS Event Commands from a single change.
	 * The commands are run to persist the DCN data change as a TRS DCN.
	 * 
	 * @param change
	 *            the data change to process
	 * @param loggingGroupId
	 * 			the id associated with all workingset events when processing a single DCN message
	 */ 
	private void addChangeLogEvent(BaseDataChange change, String loggingGroupId)
	{
		TrsDataChange trsDataChange = (TrsDataChange)change;
		
		// Commands are created only when the change reports support for the TRS working set id.
		if (trsDataChange.isSupported(Mapping.WorkingSet.TRS.getId()))
		{
			Set<TRSCommand> commands = trsDataChange.createTrsChangeLogEventCommands();
			for (TRSCommand command : commands)
			{
				command.run(loggingGroupId);
			}
		}
		else if (trsDataChange.isUnsupportedClientDcn())
		{
			// Only log an error the first time an unsupported client DCN is seen.
			// Once hasReceivedUnsupportedClientDcn is set to true, this error
			// should not be logged again.
			if (!this.hasReceivedUnsupportedClientDcn)
			{
				// The flag is set before logging, with no synchronization, so the error may appear
				// more than once under concurrency.
				this.hasReceivedUnsupportedClientDcn = true;
								
				LogSystem.error(this.getClass(), 
								"Unable to create a TRS event because the DCN type <{0}> "
								 +"was generated by a client that does not support TRS DCNs.  This message will not be displayed again.",
								 new Object[] { change.getChangeType() });
			}
			
			if (LogSystem.isDebugEnabled(this.getClass()))
			{
				LogSystem.debug(this.getClass(), 
								"Unable to create a TRS event because the DCN type <{0}> for id <{1}> "
								+ "was generated by an unsupported client",
								 new Object[] { change.getChangeType(), trsDataChange.getId() });		
			}
		}
		else
		{
			if (LogSystem.isTraceEnabled(this.getClass()))
			{
				LogSystem.trace(this.getClass(), 
								"Skipping creating a TRS change log event for state component flags <{0}> and id <{1}>", 
								new Object[] { change.getChangeType(), trsDataChange.getId() });
			}
		}
	}
	
	/**
	 * This method is over-ridden to contain the list of values 
	 * from the configuration file.  These values affect the behavior
	 * of the change log event handler.
	 * 
	 * @return the string representation of possible configurable values
	 *         affecting the processing of a data change.
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
						
		// Prints null if no configuration event has been received yet.
		buf.append("enabled=[" + this.isTrsEnabled + "]");
		
		return buf.toString();
	}
}
