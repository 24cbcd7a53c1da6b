package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * LinkModule Data Change -- Data change for Link Module updates.
 * 
 * @see com.torlavex.festival.notifications.dc.HierarchicalCacheUpdate
 * 
 * @see com.torlavex.festival.notifications.dc.HierarchicalCacheDc
 */
public class LinkModuleDc extends HierarchicalCacheDc implements HierarchicalCacheUpdate {

   /**
    * Link module DCs take only the GUID and attributes; they need no builders because the update
    * just clears the cache.
    */
   public LinkModuleDc(Guid dcGuid, DataChangeAttributes dataChangeAttributes) {
      super(dcGuid, dataChangeAttributes);
   }

   /**
    * Every link module change invalidates the whole database rather than one entry, because links
    * can affect any cached object.
    */
   @Override
   public void performUpdate(Database db) {
      // Invalidate the whole database
      db.invalidateAll(0L);
   }

   /**
    * Method used to identified the types of Data Changes handled by this DC
    * 
    * @return An immutable set of change types
    */
   protected static Set<BaseDataChange.ChangeType> getSupportedChangeTypes() {
      Set<BaseDataChange.ChangeType> supportedChangeTypes = new TreeSet<BaseDataChange.ChangeType>();
      // The set holds only UNNAMED, unlike the discussion DCs, which are selected by a specific
      // change type.
      supportedChangeTypes.add(BaseDataChange.ChangeType.UNNAMED);
      Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypes);
      return unmodifiedTypes;
   }

}
