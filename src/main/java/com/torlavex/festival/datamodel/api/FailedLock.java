/*
 * Serializable record of a lock attempt that failed. It holds the scope and guid that were asked
 * for, plus who holds the lock and since when.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

import java.io.Serializable;

/** This object carries data about a failed lock attempt. */
public class FailedLock implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String lockedBy;
	private final String lockedAt;
	private final Guid guid;
	private final String scope;
	
	public FailedLock (String scope, Guid guid, String lockedBy, String lockedAt) {
		this.scope = scope;
		this.guid = guid;
		// A null holder or time is stored as an empty string, so these two getters never return
		// null, while scope and guid are stored as given.
		this.lockedBy = (null == lockedBy ? "" : lockedBy );
		this.lockedAt = (null == lockedAt ? "" : lockedAt );
	}
	
	public Guid getGuid() {
		return guid;
	}
	
	public String getLockedAt() {
		return lockedAt;
	}
	
	public String getLockedBy() {
		return lockedBy;
	}

	public String getScope() {
		return scope;
	}
}
