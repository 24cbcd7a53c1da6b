package com.torlavex.festival.notifications.handler;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datalayer.session.DataModelSession;
import com.torlavex.festival.datalayer.session.DataModelSessionFactoryImpl;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.NotificationHandler;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.notifications.dc.HierarchicalCacheUpdate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *         This class is responsible for processing hierarchical cache updates.
 */
public class HierarchyCacheHandler implements NotificationHandler
{
	/**
	 * A reference to the data model finder
	 */
	private DataModelFinder dataModelFinder;
	
	/**
	 * Creates a hierarchy cache handler instance with the given data model finder.
	 * 
	 * @param dataModelFinder the data model finder
	 */
	public HierarchyCacheHandler(DataModelFinder dataModelFinder)
	{
		this.dataModelFinder = dataModelFinder;
	}

	/**
	 * Returns true because the hierarchy cache is session based.
	 */
	public boolean isSessionBased()
	{
		return true;
	}
	
	/**
	 * Iterates through all the data model sessions.  For each session, the
	 * session will get a list of only the hierarchical cache changes and
	 * will add those changes to the user session.  The list of hierarchical
	 * cache changes will be added to the user's session.
	 * 
	 * @param changes the list of data changes
	 * 
	 * @return true if the changes were successfully added to the user's session
	 */
	public boolean performDataChanges(List<BaseDataChange> changes)
	{
	    // This method will get called after the dataModelFinder reference
	    // has been set.  If this code is called in another context, then
	    // this will need to be changed to throw an exception.
	    assert(this.dataModelFinder != null);

        List<BaseDataChange> hierarchyChanges = new ArrayList<BaseDataChange>();
	        
	    // Only HIERARCHY_OBJECT_CACHE changes are kept; the same filtered list is then queued to
	    // every session, even when empty.
	    for (BaseDataChange change : changes)
	    {
	        if (change.getCacheHandler().equals(BaseDataChange.CacheHandlerEnum.HIERARCHY_OBJECT_CACHE))
	        {
	            hierarchyChanges.add(change);
	        }
	    }
	    
	    // parse the user sessions and add the data changes to those sessions
	    Iterator<Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession>> iterator =
	    	this.dataModelFinder.getDataModelSessionIterator();
	    while (iterator.hasNext())    
	    {
	        Map.Entry<DataModelSessionFactoryImpl.DataModelSessionKey, DataModelSession> entry = iterator.next();
	        // The universal session id is the key later passed to the public
	        // applyChangesToSession.
	        String sessionId = entry.getKey().getUniversalSession();
	        
			// This calls the private three-argument overload, which only queues changes; the
			// two-argument public overload applies them. The 5 is the lock wait in milliseconds.
			this.applyChangesToSession(hierarchyChanges, sessionId, 5);
	    }
	        
	    return true;
	}
	
	/**
	 * Attempts to add any hierarchical cache changes to the session.
	 * 
	 * @param changes the hierarchical cache changes
	 * @param sessionId the universal session id
	 * @param millisecondsToWait the amount of milliseconds to wait to acquire the lock
	 */
	private void applyChangesToSession(List<BaseDataChange> changes, String sessionId, int millisecondsToWait)
	{
		boolean lockAcquired = false;
		
		try
		{
			// The changes are queued below even when this times out; the flag only decides the
			// release.
			lockAcquired = UserSession.acquireSessionLock(sessionId, millisecondsToWait, TimeUnit.MILLISECONDS);
			
			// Add the changes to the session even if the caches can't be locked
			UserSession.addChangesToSession(changes, sessionId);
		}
		finally
		{
			// Releasing only when acquired avoids freeing a lock another thread holds.
			if (lockAcquired)
			{
				UserSession.releaseSessionLock(sessionId);
			}
		}
	}	
	
	/**
	 * Updates the hierarchy object cache for the specified user.
	 */
	public void applyChangesToSession(List<BaseDataChange> changes, String sessionId)
	{
		DataModelSession dms = dataModelFinder.getDataModelSession(sessionId);
		
		// An unknown session id is rejected with INVALID_PARAMETER.
		if(dms == null)
		{
			throw new DataModelException(DataModelException.Reason.INVALID_PARAMETER);
		}
		
		for (BaseDataChange change : changes)
		{
			if (change.getCacheHandler().equals(BaseDataChange.CacheHandlerEnum.HIERARCHY_OBJECT_CACHE))
			{
				// The cast assumes the HIERARCHY_OBJECT_CACHE tag always marks a
				// HierarchicalCacheUpdate.
				HierarchicalCacheUpdate cacheUpdate = (HierarchicalCacheUpdate) change;
				cacheUpdate.performUpdate(dms.getRootDatabase());
			}
		}
	}

	/**
	 * Invalidates the hierarchy object cache for the specified user.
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
	
	/**
	 * Returns the datamodel session based on the given session id.
	 * 
	 * @param universalSessionId the user session id
	 * 
	 * @return the data model session for the given session id
	 */
	public DataModelSession getDataModelSession(String universalSessionId) 
	{
		// May return null for an unknown id; unlike the methods above, no exception is thrown
		// here.
		return dataModelFinder.getDataModelSession(universalSessionId);
	}	
}
