package com.torlavex.festival.datamodel.impl.discussions;

import com.torlavex.festival.dataaccess.DiscussionsAccessObject;
import com.torlavex.festival.dataaccess.manager.cacheobjects.AbstractCacheableObject;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Date;

/**
 * Base of the data model's discussions and comments: a guid, the cached object holding the data
 * (unset when built from a guid alone) and the access object that performs changes.
 */
public abstract class AbstractDiscussionsObject
{
  private final Guid guid;
  protected final DiscussionsAccessObject discussionsAccessObject;
  /**
   * Subclasses set this. Every getter below except getGuid reads it, so until it is set they throw
   * NullPointerException.
   */
  protected AbstractCacheableObject abstractCacheableObject;

  /**
   * The guid and access object are fixed here. The cached object is filled in later, or never when
   * built from a guid alone.
   */
  protected AbstractDiscussionsObject(Guid guid, DiscussionsAccessObject discussionsAccessObject)
  {
    this.guid = guid;
    this.discussionsAccessObject = discussionsAccessObject;
  }

  public Guid getGuid()
  {
    return guid;
  }

  public String getCreatedByUserName()
  {
    return abstractCacheableObject.getCreatedByUserName();
  }

  public String getCreatedByFullName()
  {
    return abstractCacheableObject.getCreatedByFullName();
  }

  public Date getCreatedOn()
  {
    return abstractCacheableObject.getCreatedOn();
  }

  public String getLastModifiedBy()
  {
    return abstractCacheableObject.getLastModifiedBy();
  }

  public Date getLastModifiedOn()
  {
    return abstractCacheableObject.getLastModifiedOn();
  }

  public BaselineIndexType getContainingModuleVersion()
  {
    return abstractCacheableObject.getContainingModuleVersion();
  }

  public boolean wasContainingModuleVersionCurrentAtCreation()
  {
    // Reports whether the containing module version was the current one when the object was
    // created.
    return abstractCacheableObject.isContainingModuleVersionCurrentAtCreation();
  }
}
