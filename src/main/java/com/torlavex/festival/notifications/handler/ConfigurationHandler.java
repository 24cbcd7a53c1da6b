package com.torlavex.festival.notifications.handler;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.NotificationHandler;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.notifications.dc.ConfigurationDataChange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *         This class is responsible for processing configuration data changes.
 */
public class ConfigurationHandler implements NotificationHandler
{
	/**
	 * A reference to the data model finder
	 */
	private DataModelFinder dataModelFinder;
	
	/**
	 * Creates a configuration handler instance with the given data model finder.
	 * 
	 * @param dataModelFinder the data model finder
	 */
	public ConfigurationHandler(DataModelFinder dataModelFinder)
	{
		this.dataModelFinder = dataModelFinder;
	}

	/**
	 * Returns true because the configuration cache is session based.
	 */
	public boolean isSessionBased()
	{
		return true;
	}

	/**
	 * Processes each data change that is of type {@link ConfigurationDataChange}.
	 * Note that a data model exception that is unable to process one data change
	 * will not stop the processing of others.
	 */
	public boolean performDataChanges(List<BaseDataChange> changes)
	{
		boolean hasProcessedAllChanges = true;

		try
		{
			// Any errors encountered in modifying the configuration cache will be
			// directly logged in that method, and the Session cache
			// modifications will still continue.
			this.processChangesToSystem(changes);
			// This runs only if processChangesToSystem returns normally; since that method catches
			// per-change failures itself, sessions are still updated after a failed system update.
			this.processChangesToUsers(changes);
		}
		catch (InternalException ex)
		{
			// Reached only for exceptions escaping both steps, in which case the session step may
			// not have run at all.
			hasProcessedAllChanges = false;
			LogSystem.error(this.getClass(), "Unable to process configuration changes <{0}> because <{1}>", new Object[] { changes, ex.getMessage() });
		}
		catch (ServerException ex)
		{
			hasProcessedAllChanges = false;
			LogSystem.error(this.getClass(), "Unable to process configuration changes <{0}> because <{1}>", new Object[] { changes, ex.getMessage() });
		}

		return hasProcessedAllChanges;
	}

	/**
	 * Calls the configuration data change to perform the update to the system.
	 * 
	 * @param changes
	 *            a list of data changes
	 */
	private void processChangesToSystem(List<BaseDataChange> changes)
	{		
		// Non-configuration changes in the list are skipped, so a mixed batch can be passed in
		// unchanged.
		for (BaseDataChange change : changes)
		{
			if(!(change instanceof ConfigurationDataChange))
			{
				continue;
			}
			ConfigurationDataChange configurationDataChange = (ConfigurationDataChange) change;
			
			try
			{			
				// A failure here is logged per change and does not stop the loop, so one bad
				// change leaves the rest of the system updates to run.
				configurationDataChange.performUpdateToSystem();
			}
			catch (InternalException ex)
			{
				LogSystem.error(this.getClass(), "Unable to process configuration change <{0}> because <{1}>", new Object[] { change, ex.getMessage() });
			}
			catch (ServerException ex)
			{
				LogSystem.error(this.getClass(), "Unable to process configuration change <{0}> because <{1}>", new Object[] { change, ex.getMessage() });
			}
		}
	}
	
	/**
	 * Iterates through all the data model sessions.  For each session, the
	 * session will get a list of only the configuration cache changes and
	 * will add those changes to the user session.  The list of configuration
	 * cache changes will be added to the user's session.
	 * 
	 * @param changes the list of data changes
	 * 
	 * @return true if the changes were successfully added to the user's session
	 */
	private boolean processChangesToUsers(List<BaseDataChange> changes)
	{
	    // This method will get called after the dataModelFinder reference
	    // has been set.  If this code is called in another context, then
	    // this will need to be changed to throw an exception.
	    assert(this.dataModelFinder != null);

        // Filtered once before the session loop so every session receives the same list; an empty
        // list is still handed to each session.
        List<BaseDataChange> configurationChanges = new ArrayList<BaseDataChange>();
	        
	    for (BaseDataChange change : changes)
	    {
	        // Filtering is by cache handler, not by class, and getCacheHandler must not return
	        // null or this throws.
	        if (change.getCacheHandler().equals(BaseDataChange.CacheHandlerEnum.CONFIGURATION_CACHE))
	        {
	            configurationChanges.add(change);
	        }
	    }
	    
	    // parse the user sessions and add the data changes to those sessions
	    Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> iterator =
	    	this.dataModelFinder.getDataModelSessionIterator();
	    while (iterator.hasNext())    
	    {
	        Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession> entry = iterator.next();
	        // Sessions are addressed by their universal session id, the same id later given to
	        // applyChangesToSession.
	        String sessionId = entry.getKey().getUniversalSession();
	        
			// The 5 is the lock wait in milliseconds; a short wait keeps one busy session from
			// stalling the loop over all sessions.
			this.addChangesToUserSession(configurationChanges, sessionId, 5);
	    }
	        
	    return true;
	}
	
	/**
	 * Attempts to add any configuration cache changes to the session.
	 * 
	 * @param changes the configuration cache changes
	 * @param sessionId the universal session id
	 * @param millisecondsToWait the amount of milliseconds to wait to acquire the lock
	 */
	private void addChangesToUserSession(List<BaseDataChange> changes, String sessionId, int millisecondsToWait)
	{
		boolean lockAcquired = false;
		
		try
		{
			// The result is only recorded; the changes are added below whether or not the lock was
			// obtained.
			lockAcquired = UserSession.acquireSessionLock(sessionId, millisecondsToWait, TimeUnit.MILLISECONDS);
			
			// Add the changes to the session even if the caches can't be locked
			UserSession.addChangesToSession(changes, sessionId);
		}
		finally
		{
			// Release only a lock this call holds, so a timed-out acquire never releases a lock
			// owned by another thread.
			if (lockAcquired)
			{
				UserSession.releaseSessionLock(sessionId);
			}
		}
	}	
	
	/**
	 * Updates the configuration caches for the specified user.
	 */
	public void applyChangesToSession(List<BaseDataChange> changes, String sessionId)
	{
		DataModelSession dms = dataModelFinder.getDataModelSession(sessionId);
		
		// A session id with no data model session is reported as an invalid parameter rather than
		// ignored.
		if(dms == null)
		{
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER);
		}
		
		for (BaseDataChange change : changes)
		{
			if (change.getCacheHandler().equals(BaseDataChange.CacheHandlerEnum.CONFIGURATION_CACHE))
			{
				// The cast assumes every change tagged CONFIGURATION_CACHE is a
				// ConfigurationDataChange; any other class tagged this way throws
				// ClassCastException.
				ConfigurationDataChange cacheUpdate = (ConfigurationDataChange) change;
				cacheUpdate.performUpdateToUsers(sessionId, dms.getRootDatabase());
			}
		}
	}

	/**
	 * Invalidates the configuration cache for the specified user.
	 */
	public void invalidateSession(String sessionId) 
	{
		DataModelSession dms = dataModelFinder.getDataModelSession(sessionId);
		
		if(dms == null)
		{
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER);
		}
		
		// Long.MIN_VALUE is passed as the invalidation bound for the whole session cache.
		dms.invalidateAll(Long.MIN_VALUE);
	}	
}
