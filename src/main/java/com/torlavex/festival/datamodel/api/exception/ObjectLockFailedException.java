/*
 * Unchecked exception built around a FailedLock, which may be null. Its message is rebuilt from
 * that lock: the attempted Guid plus the existing lock's scope, owner and date.
 */
package com.torlavex.festival.datamodel.api.exception;

import com.torlavex.festival.datamodel.api.FailedLock;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;

public class ObjectLockFailedException extends UncheckedException {

	private static final long serialVersionUID = 1L;
	private final FailedLock lock;
	
	public enum Reason implements ReasonInt
	{
		LOCK_FAILED("failed to acquire lock");
		private final String message;
		Reason(String message)
		{
			this.message = message;
		}
		public String getMessage()
		{
			return message;
		}
	}

	public ObjectLockFailedException(FailedLock failedLock)
	{
		super(Reason.LOCK_FAILED);
		this.lock = failedLock;
	}

	/**
	 * The constructor passes no context values; the lock details reach the message through this
	 * override instead.
	 */
	@Override
	protected String getParameterisedMessage()
	{
		return getLockMessage();
	}
	
	public Reason getReason() {
		return (Reason)this.reason;
	}
	
	private String getLockMessage()
	{
		// Any exception while building the report, for example a lock whose getScope returns null
		// so that toString fails, yields the fixed fallback text instead of propagating.
		try
		{
			String failedGuid = null;
			// A null attempted Guid, including the case where there is no lock at all, is written
			// as the text NULL.
			if ( getAttemptedLockGuid() == null )
			{
				failedGuid = "NULL";
			}
			else
			{
				failedGuid = getAttemptedLockGuid().toString();
			}
	
			String message = "Object locked exception: " + reason.getMessage()
			+ "\n  This lock attempt failed:" 
			+ "\n    guid              : " + failedGuid
			+ "\n Because of this exsisting lock:"
			+ "\n    scope              : " + getExistingLockScope()
			+ "\n    owner             : " + getExistingLockOwner()
			+ "\n    date              : " + getExistingLockDate()
			+ "\n";
			
			return message;
		}
		catch (Exception e)
		{
			return "Unknown object locked exception.";
		}
	}
	
	/**
	 * Each getter below falls back when lock is null. The three string getters return an empty
	 * string, and getAttemptedLockGuid returns null.
	 */
	public String getExistingLockDate()
	{
		if ( lock == null )
		{
			return "";
		}
		else
		{
			return lock.getLockedAt();
		}
	}
	
	public String getExistingLockOwner()
	{
		if ( lock == null )
		{
			return "";
		}
		else
		{
			return lock.getLockedBy();
		}
	}
	
	public String getExistingLockScope()
	{
		if ( lock == null )
		{
			return "";
		}
		else
		{
			return lock.getScope().toString();
		}
		
	}
	
	public Guid getAttemptedLockGuid()
	{
		if ( lock == null )
		{
			return null;
		}
		else
		{
			return lock.getGuid();
		}
		
	}

	/**
	 * Returns the field as is, so the result can be null.
	 */
	public FailedLock getExistingLock()
	{
		return lock;
	}
}
