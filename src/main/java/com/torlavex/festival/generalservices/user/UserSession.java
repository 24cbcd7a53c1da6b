package com.torlavex.festival.generalservices.user;

import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeHandler;
import com.torlavex.festival.generalservices.dc.NotificationHandler;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * This class provides access to information about the current HTTP Session.
 * It contains only static methods.
 */
public abstract class UserSession
{
	/**
	 * Entries are created on first use by any lock or release call and removed only through
	 * removeSessionLock, so keys outlive sessions until that is called.
	 */
	private static final ConcurrentHashMap<String, ReentrantLock> sessionLockMap = new ConcurrentHashMap<String, ReentrantLock>();
	/**
	 * A pending flag per session, consumed by the next lock holder in checkInvalidationState; the
	 * Boolean value itself is never read.
	 */
	private static final ConcurrentHashMap<String, Boolean> invalidateSessionMap = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Changes wait here until the session's lock holder drains them, so handlers only see them
	 * while the lock is held.
	 */
	private static final ConcurrentHashMap<String, Queue<List<BaseDataChange>>> dcQueueMap = new ConcurrentHashMap<String, Queue<List<BaseDataChange>>>();

	/**
	 * This method returns the UserSessionConext object that is maintained
	 * in the thread local by Spring. It allows access to the user objects
	 * currently in effect and represents their security credentials and
	 * user properties.
	 * 
	 * @return The UserSessionContext object for the current thread. 
	 */
	public static UserSessionContext getUserSessionContext()
	{
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		
		// A missing principal is wrapped as SecurityException with an IllegalStateException cause;
		// assertSecurityContextUnset relies on that cause type.
		if (authentication == null) {
			throw new SecurityException(new IllegalStateException("SecurityContextHolder " +
					"does not contain an authenticated principal"));
		}

		// Throws ClassCastException if the principal set by authentication is not a
		// UserSessionContext.
		return (UserSessionContext)authentication.getPrincipal();
	}
	   
	public static String getUserNameForUrn(Urn urn)
	{
		UserSessionContext userSessionContext = getUserSessionContext();
		// Returns the first credential whose repository URN matches; a null urn throws
		// NullPointerException at the equals call.
		for (Credentials credential : userSessionContext.getCredentials()) {
			if (urn.equals(credential.getRepositoryUrn())) {
				return credential.getUsername();
			}
		}
		
		throw new IllegalStateException("A URN cannot be used without an associated username.");
	}
	
	public static String getFullNameForUrn(Urn urn)
	{
		UserSessionContext userSessionContext = getUserSessionContext();
		for (Credentials credential : userSessionContext.getCredentials()) {
			if (urn.equals(credential.getRepositoryUrn())) {
				return credential.getFullName();
			}
		}
		
		throw new IllegalStateException("A URN cannot be used without an associated username.");
	}

	
	public static String getUserIdForUrn(Urn urn)
	{
		UserSessionContext userSessionContext = getUserSessionContext();
		for (Credentials credential : userSessionContext.getCredentials()) {
			if (urn.equals(credential.getRepositoryUrn())) {
				return credential.getUserId();
			}
		}
		
		throw new IllegalStateException("A URN cannot be used without an associated username.");
	}
	
	public static String getPasswordForUrn(Urn urn)
	{
		UserSessionContext userSessionContext = getUserSessionContext();
		for (Credentials credential : userSessionContext.getCredentials()) {
			if (urn.equals(credential.getRepositoryUrn())) {
				return credential.getPassword();
			}
		}
		
		throw new IllegalStateException("A URN cannot be used without an associated password.");
	}

	public static Credentials getCredentialsForUrn(Urn urn)
	{
		UserSessionContext userSessionContext = getUserSessionContext();
		for (Credentials credential : userSessionContext.getCredentials()) {
			if (urn.equals(credential.getRepositoryUrn())) {
				return credential;
			}
		}
		
		throw new IllegalStateException("A URN cannot be used without associated credentials.");
	}
	
	/**
     * This method simply returns a boolean to indicate whether or not there is currently
     * a UserSessionContext set in SecurityHolder. It is intended for use in situations
     * where code can not assume such information to be available. For example, if the
     * current operation is being performed as part of system processing then no FESTIVAL
     * user may be available and the SecuityContext will not contain a UserSessionContext.
     *
     * This will allow the callers to conditionally access the UserSessionContext if it
     * is present but continue without error if it is not.
     * 
     * @return true if a UserSessionContext will be obtained if getUserSessionContext is called,
     *       false if it will not  
     */
	public static boolean assertSecurityContextSet()
    {
	  // Only SecurityException counts as unset; a ClassCastException from a foreign principal
	  // propagates.
	  try
	  {
	    getUserSessionContext();
	  }
	  catch (SecurityException se)
	  {
	    return false;
	  }
	  return true;
    }
	
	/**
     * This method returns a boolean to indicate whether the SecurityHolder currently
     * holds no authenticated principal.
     * 
     * @return true if getUserSessionContext fails because no authenticated principal
     *       is set, false otherwise  
     */
    public static boolean assertSecurityContextUnset()
    {
      try
      {
        getUserSessionContext();
      }
      catch (SecurityException se)
      {
        // True only when the failure came from the null-authentication branch of
        // getUserSessionContext.
        if (se.getCause() instanceof IllegalStateException)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      // A context is present, so it is not unset.
      return false;
    }

	/**
	 * call this at the beginning of an operation to lock the session
	 */
	public static void acquireSessionLock(final String universalSessionId)
	{
		final ReentrantLock l = getLockForSession(universalSessionId);
		l.lock();
		// Pending invalidation or queued changes are applied right after locking, so the holder
		// starts from current state.
		checkInvalidationState(universalSessionId);
	}

	/**
	 * call this at the beginning of an operation to lock the session
	 */
	public static void acquireSessionLock()
	{
		acquireSessionLock(getUserSessionContext().getUniversalSessionIdentifier());
	}
	

	/**
	 * release the session lock (assumed to be taken using
	 * acquireSessionLock(universalSessionId)) 
	 */
	public static void releaseSessionLock(final String universalSessionId)
	{
		// Pending work is applied again before unlocking so changes queued during the operation
		// are not left waiting; unlock throws IllegalMonitorStateException if this thread does not
		// hold the lock.
		final ReentrantLock l = getLockForSession(universalSessionId);
		try
		{
			 checkInvalidationState(universalSessionId);
		}
		finally
		{
			// Runs even if checkInvalidationState throws, so the lock is never left held by a
			// failed release.
			l.unlock();
		}
	}
	
	/**
	 * add a set of changes that need to be applied to this sessionID
	 */
	public static void addChangesToSession(final List<BaseDataChange> changes, final String sessionId)
	{
		Queue<List<BaseDataChange>> changeQueue = dcQueueMap.get(sessionId);
		if (changeQueue == null)
		{
			changeQueue = new ConcurrentLinkedQueue<List<BaseDataChange>>();
			// putIfAbsent settles a race between two first adders so both lists land in the same
			// queue.
			final Queue<List<BaseDataChange>> existingQueue = dcQueueMap.putIfAbsent(sessionId, changeQueue);
			if (existingQueue != null)
			{
				changeQueue = existingQueue;
			}
		}
		changeQueue.add(changes);
	}

	private static void checkInvalidationState(final String universalSessionId) 
	{
		try
		{
			// remove consumes the flag, so an invalidation is applied once even when the method
			// runs at both acquire and release.
			final Boolean invalidate = invalidateSessionMap.remove(universalSessionId);
			if (invalidate != null)
			{
				// Queued changes are discarded on invalidation; they are never applied to an
				// invalidated session.
				dcQueueMap.remove(universalSessionId);
				applyInvalidateSession(universalSessionId);
			}
			else
			{
				final Queue<List<BaseDataChange>> changeQueue = dcQueueMap.get(universalSessionId);
				if (changeQueue != null)
				{
					List<BaseDataChange> changes = changeQueue.poll();
					// Drains until empty, including lists added by other threads while draining.
					while (changes != null)
					{
						applyChangesToSession(changes, universalSessionId);
						changes = changeQueue.poll();
					}
				}
			}
		}
		catch (Throwable t)
		{
			// All failures, including Errors, are logged and swallowed so lock acquire and release
			// still complete.
			LogSystem.error(UserSession.class, "Unexpected Error When applying invalidations Thowable: {0}", t);
		}
	}

	/**
	 * release the session lock (assumed to be taken using
	 * acquireSessionLock()) 
	 */
	public static void releaseSessionLock()
	{
		releaseSessionLock(getUserSessionContext().getUniversalSessionIdentifier());
	}


	/**
	 * acquires the sessions, waiting only the length of time specified
	 * 
	 * @param universalSessionId
	 * @param timeout
	 * @param unit
	 * @return true if was able to acquire the lock, else false
	 */
	public static boolean acquireSessionLock(final String universalSessionId, final int timeout, final TimeUnit unit)
	{
		final ReentrantLock l = getLockForSession(universalSessionId);
		boolean obtained = false;
		try
		{
			// A timeout of zero or less returns at once without waiting.
			obtained = l.tryLock(timeout, unit);
			if (obtained) {
				checkInvalidationState(universalSessionId);
			}
		}
		catch (final InterruptedException ie)
		{
			// The interrupt is logged and the method returns false; the thread's interrupt status
			// is not restored.
			LogSystem.error(UserSession.class, "AcquireSessionLock method interrupted by {0}", ie);
		}
		return obtained;
	}
	
	
	/**
	 * acquires the sessions, waiting only the length of time specified
	 * 
	 * @param timeout
	 * @param unit
	 * @return true if was able to acquire the lock, else false
	 */
	public static boolean acquireSessionLock(final int timeout, final TimeUnit unit)
	{
		return acquireSessionLock(getUserSessionContext().getUniversalSessionIdentifier(), timeout, unit);
	}


	/**
	 * returns or initializes the ReentrantLock associated with this id
	 * 
	 * @param universalSessionId
	 * @return ReentrantLock associated with this session
	 */
	private static ReentrantLock getLockForSession(final String universalSessionId)
	{
		ReentrantLock l = sessionLockMap.get(universalSessionId);
		if (l == null)
		{
			// putIfAbsent followed by get ensures racing threads share one lock; if
			// removeSessionLock runs between the two calls, get returns null.
			sessionLockMap.putIfAbsent(universalSessionId, new ReentrantLock());
			l = sessionLockMap.get(universalSessionId);
		}
		return l;
	}

	
	public static void removeSessionLock(String universalSessionId)
	{
		// A thread holding or waiting on the removed lock keeps it, while later callers get a new
		// lock, so two threads can then hold different locks for one id.
		sessionLockMap.remove(universalSessionId);
	}

    /**
     * This is the implementation that applys the changes to the specified session
     * ID on all notification handlers that handle sessions
     * @param changes
     * @param sessionId
     */
    private static void applyChangesToSession(final List<BaseDataChange> changes, final String sessionId)
    {
        final List<NotificationHandler> notificationHandlers = DataChangeHandler.getNotificationHandlers();
        for (final NotificationHandler notificationHandler : notificationHandlers)
        {
            if (notificationHandler.isSessionBased())
            {
                notificationHandler.applyChangesToSession(changes, sessionId);
            }
        }
    }
    

    /**
     * Invalidates the specified session ID on all notification handlers
     * that handle sessions
     * @param sessionId
     */
    private static void applyInvalidateSession(final String sessionId)
    {
        final List<NotificationHandler> notificationHandlers = DataChangeHandler.getNotificationHandlers();
        for (final NotificationHandler notificationHandler : notificationHandlers)
        {
            if (notificationHandler.isSessionBased())
            {
                notificationHandler.invalidateSession(sessionId);
            }
        }
    }
    
    public static void invalidateSession(final String universalSessionId)
	{
		// Only flags the session; handlers are invalidated when the next lock acquire or release
		// for that id runs.
		invalidateSessionMap.put(universalSessionId, Boolean.TRUE);
	}
    
    public static void invalidateAllSessions()
	{
	    // Covers only ids that have had a lock created; the iterator is weakly consistent, so ids
	    // added during the loop may be missed.
	    final Iterator<String> iterator = sessionLockMap.keySet().iterator();
	    while (iterator.hasNext())
	    {
	        final String sessionKey = iterator.next();
	        invalidateSession(sessionKey);
	    }
	}
    
    /**
     * Asserts that the current session lock is owned by this thread. 
     */
    public static void assertSessionLockOwned()
    {
    	// Only checked when the JVM runs with assertions enabled; the message also calls
    	// getUserSessionContext, which throws if no principal is set.
    	assert isSessionLockOwned() : "Thread does not hold necessary Session Lock. Session ID:" + getUserSessionContext().getUniversalSessionIdentifier();
    }
    
    private static boolean isSessionLockOwned() 
    {
    	final String universalSessionId = getUserSessionContext().getUniversalSessionIdentifier();
    	final ReentrantLock sessionLock = sessionLockMap.get(universalSessionId);
    	// An id that never had a lock created counts as not owned.
    	final boolean result = (universalSessionId != null && sessionLock != null && sessionLock.isHeldByCurrentThread());
    	return  result;
    }
}
