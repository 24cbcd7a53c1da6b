package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * HierarchicalCacheUpdate -- Interface of data changes that update a
 * hierarchical cache database.
 * 
 * @see com.torlavex.festival.notifications.dc.HierarchicalCacheDc
 */
public interface HierarchicalCacheUpdate {

   /**
    * Perform the update on the database
    * 
    * @param database
    *           The database to use for the update.
    */
   public void performUpdate(Database database);

   /**
    * Get the guid of the object on which the update should be performed.
    * 
    * @return The guid of the object on which the update should be performed.
    */
   public Guid getGuid();
}
