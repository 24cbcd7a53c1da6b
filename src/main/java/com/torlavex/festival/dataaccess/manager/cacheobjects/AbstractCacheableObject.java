/*
 * Holds identity and audit data for a cached object: a fixed Guid, a numeric object id, creator
 * and last-modifier names, two timestamps, and the baseline version of the containing module with
 * a flag about it. It is Serializable, so every field type must be serializable too. The Date
 * setters and getters copy their values, so a caller cannot change a stored time through a Date it
 * passed in or got back.
 */
package com.torlavex.festival.dataaccess.manager.cacheobjects;

import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.io.Serializable;
import java.util.Date;

public class AbstractCacheableObject implements Serializable, Identifiable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and set only by a constructor, so an object's identity cannot change once built;
	 * neither constructor checks it for null.
	 */
	private final Guid guid;
	private long objectId;
	private String createdByUserName;
	private String createdByFullName;
	private Date createdOn;
	private String lastModifiedBy;
	private Date lastModifiedOn;
	private BaselineIndexType containingModuleVersion;
	private boolean containingModuleVersionCurrentAtCreation;

	/**
	 * Only the Guid is set here: objectId starts at 0, the strings, Dates and version at null, and
	 * the flag at false.
	 */
	public AbstractCacheableObject(Guid guid) {
		this.guid = guid;
	}

	/**
	 * Protected so subclasses can restore every field at once, for example when building a copy.
	 */
	protected AbstractCacheableObject(Guid guid, long objectId, String createdByUserName,
            String createdByFullName, Date createdOn, String lastModifiedBy, Date lastModifiedOn,
            BaselineIndexType containingModuleVersion, boolean containingModuleVersionCurrentAtCreation) {
        this.guid = guid;
        this.objectId = objectId;
        this.createdByUserName = createdByUserName;
        this.createdByFullName = createdByFullName;
        this.createdOn = createdOn;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedOn = lastModifiedOn;
        this.containingModuleVersion = containingModuleVersion;
        this.containingModuleVersionCurrentAtCreation = containingModuleVersionCurrentAtCreation;
    }

    public Guid getGuid() {
		return guid;
	}

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	public void setCreatedByFullName(String fullName) {
		this.createdByFullName = fullName;
	}

	public String getCreatedByFullName() {
		return createdByFullName;
	}

    /**
     * The argument is cloned before it is stored. A null argument throws NullPointerException,
     * because clone is called without a check.
     */
    public void setCreatedOn(Date createdOn) {
        this.createdOn = (Date)createdOn.clone();
    }

	/**
	 * Returns a copy, or null when no creation time has been set.
	 */
	public Date getCreatedOn() {
		return null == createdOn ? null : (Date)createdOn.clone();
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	/**
	 * Same copying rule as setCreatedOn: the Date is cloned, and a null argument throws
	 * NullPointerException.
	 */
	public void setLastModifiedOn(Date lastModifiedOn) {
		this.lastModifiedOn = (Date)lastModifiedOn.clone();
	}

	public Date getLastModifiedOn() {
		return null == lastModifiedOn ? null : (Date)lastModifiedOn.clone();
	}

	public void setContainingModuleVersion(BaselineIndexType containingModuleVersion) {
		this.containingModuleVersion = containingModuleVersion;
	}

	public BaselineIndexType getContainingModuleVersion() {
		return containingModuleVersion;
	}

	public void setContainingModuleVersionCurrentAtCreation(
			boolean containingModuleVersionCurrentAtCreation) {
		this.containingModuleVersionCurrentAtCreation = containingModuleVersionCurrentAtCreation;
	}

	public boolean isContainingModuleVersionCurrentAtCreation() {
		return containingModuleVersionCurrentAtCreation;
	}

    /**
     * Kept apart from the Guid and not final; it stays 0 until set.
     */
    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public long getObjectId() {
        return objectId;
    }
}
