/*
 * Base for data changes aimed at the hierarchy object cache. It stores the GUID of the changed
 * item next to the attributes that ResourceDc holds, and reports HIERARCHY_OBJECT_CACHE as its
 * cache handler. It also turns a GUID into a URN string that carries the configured repository id.
 * Subclasses supply performUpdate(Database) from HierarchicalCacheUpdate.
 */
package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.DataLayerUtils;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UrnUtils;

/**
 * HierarchicalCacheDc -- Base Level Data Change Impls for Hierarchical Caches
 * 
 * @see LinkModuleDc
 */
public abstract class HierarchicalCacheDc extends ResourceDc implements HierarchicalCacheUpdate {

   protected Guid dcGuid;

   public HierarchicalCacheDc(Guid dcGuid, DataChangeAttributes dataChangeAttributes) {
      // Passes null for the authentication utilities, so subclasses built this way, such as
      // LinkModuleDc, hold none.
      this(dcGuid, dataChangeAttributes, null);
   }

   public HierarchicalCacheDc(Guid dcGuid, DataChangeAttributes dataChangeAttributes, FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
      super(dataChangeAttributes, functionalUserAuthenticationUtils);
      this.dcGuid = dcGuid;
   }

   @Override
   public BaseDataChange.CacheHandlerEnum getCacheHandler() {
      return BaseDataChange.CacheHandlerEnum.HIERARCHY_OBJECT_CACHE;
   }

   public String getId() {
      // A null GUID gives an empty id rather than throwing.
      return this.dcGuid == null ? "" : this.dcGuid.toString();
   }

   /**
    * @return the dcGuid
    */
   @Override
   public Guid getGuid() {
      return dcGuid;
   }

   protected String getUrnString(Guid changeGuid) {

      // Get the repository Id to use
      DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
      String repositoryId = databaseConfiguration.getRepositoryId();
      // A missing repository id is logged and replaced by an empty string, so the URN rewrite
      // below still runs.
      if (repositoryId == null) {
         LogSystem.warn(this.getClass(), "An error occurred retrieving the repository id.  Default to an empty string", new Object[0]);
         repositoryId = "";
      }

      DataLayerUtils dataLayerUtils = new DataLayerUtils();
      Urn urn = dataLayerUtils.getUrn(changeGuid);
      // The URN comes from the GUID, then its repository id is swapped for the configured one.
      String urnString = UrnUtils.updateRepositoryId(urn.toUrnString(), repositoryId);
      return urnString;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append(super.toString());
      buf.append(", dcGuid=[");
      // A null GUID prints as "dcGuid=[]".
      buf.append(dcGuid == null ? "" : dcGuid);
      buf.append("]");
      return buf.toString();
   }
}
