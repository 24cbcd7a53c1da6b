package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.authentication.FunctionalUserAuthenticationUtils;
import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.dc.DcFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;

import java.util.Set;

/**
 * Class responsible for creating DC (Data Change) objects from the attributes
 * of incoming notifications
 */
public class DcFactoryImpl implements DcFactory {

   private TrackedResourceSetBuilder trackedResourceSetBuilder;
   private LinkQueryBuilder linkQueryBuilder;
   private WorkingSetBuilder workingSetBuilder;
   private RmCore rmCore;
   private RmREST rmRest;
   private FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils;

   /**
    * construct a DcFactoryImpl object
    * 
    * @param trackedResourceSetBuilder
    *           The tracked resource set builder passed to the created DCs
    * @param linkQueryBuilder
    *           The link query builder passed to the created DCs
    * @param workingSetBuilder
    *           The working set builder passed to the created DCs
    * @param rmCore
    *           The RM Core layer passed to the created DCs
    * @param rmRest
    *           The REST layer passed to the created DCs
    * @param functionalUserAuthenticationUtils
    *           The functional user authentication utilities passed to the
    *           created DCs
    */
   public DcFactoryImpl(TrackedResourceSetBuilder trackedResourceSetBuilder, 
                        LinkQueryBuilder linkQueryBuilder,
                        WorkingSetBuilder workingSetBuilder,
                        RmCore rmCore, 
                        RmREST rmRest,
                        FunctionalUserAuthenticationUtils functionalUserAuthenticationUtils) {
      this.trackedResourceSetBuilder = trackedResourceSetBuilder;
      this.linkQueryBuilder = linkQueryBuilder;
      this.workingSetBuilder = workingSetBuilder;
      this.rmCore = rmCore;
      this.rmRest = rmRest;
      this.functionalUserAuthenticationUtils = functionalUserAuthenticationUtils;
   }

   /**
    * Returns null, never throws, when the change type is missing or has no case below; the private
    * per-kind builders throw instead when they cannot match the attributes. canCreateDataChange
    * mirrors this switch and should be kept in step with it.
    */
   public BaseDataChange createDataChange(DataChangeAttributes dataChangeAttributes) {

      BaseDataChange result = null;
      DataChangeAttributes.DcChangeType changeType = dataChangeAttributes.getDcChangeType();

      if (changeType == null) {
         LogSystem.warn(DcFactoryImpl.class, "Unable to create DC object because the change type is uknown for <{0}>", new Object[] { dataChangeAttributes });
         return result;
      }

      // A null change type is rejected above because switching on a null enum would throw
      // NullPointerException.
      switch (changeType) {
      case GUID_RESOURCE:
         result = createDataChangeForGuid(dataChangeAttributes);
         break;

      case URI_RESOURCE:
         result = createDataChangeForResource(dataChangeAttributes);
         break;

      case CONFIGURATION:
         result = createDataChangeForConfiguration(dataChangeAttributes);
         break;

      // Unmatched kinds only reach this branch if the enum gains values; the message is logged at
      // trace level but gated on the debug flag.
      default:
         if (LogSystem.isDebugEnabled(DcFactoryImpl.class)) {
            LogSystem.trace(DcFactoryImpl.class, 
                            "Unable to create a DC object for unknow change type: {0}", 
                            new Object[] { changeType.name() });
         }
      }
      return result;
   }

   /**
    * method to create DC objects for GUIDs
    * 
    * @param dataChangeAttributes
    *           The change attributes of the notification
    * @return A data change object that can perform the notification update
    */
   private BaseDataChange createDataChangeForGuid(DataChangeAttributes dataChangeAttributes) {

      String uri = dataChangeAttributes.getContainerUri();
      String absoluteNumber = dataChangeAttributes.getUri();
      long ersSequence = dataChangeAttributes.getErsSequence();
      String changeType = dataChangeAttributes.getChangeType();
      Set<String> workingset = dataChangeAttributes.getWorkingSet();
      if (LogSystem.isTraceEnabled(DcFactoryImpl.class))
         LogSystem.trace(DcFactoryImpl.class, "Creating a DC Object from: {0} {1} {2} {3} {4}", new Object[] { uri, ersSequence, absoluteNumber, changeType, workingset.toString() });

      // A malformed GUID string or a non-numeric absolute number makes this throw before any DC is
      // built.
      Guid dcGuid = identifyGuid(uri, absoluteNumber);

      GuidHelper gth = GuidFactory.getGuidTypeHelper(dcGuid);

      BaseDataChange result = null;

      // Order matters: the discussion and comment and state checks must precede the plain object
      // check, otherwise an object GUID with a DISCUSSIONS change would fall through to ObjectDc.
      if (gth.isGuidAnObject(dcGuid) && BaseDataChange.ChangeType.DISCUSSIONS.is(changeType)) {
         result = new ObjectDiscussionsDc(dcGuid, dataChangeAttributes);
      }
      else if (gth.isGuidADiscussion(dcGuid) && BaseDataChange.ChangeType.COMMENTS.is(changeType)) {
         result = new DiscussionCommentsDc(dcGuid, dataChangeAttributes);
      }
      else if (gth.isGuidADiscussion(dcGuid) && BaseDataChange.ChangeType.STATE.is(changeType)) {
         result = new DiscussionStateDc(dcGuid, dataChangeAttributes);
      }
      else if (gth.isGuidAnObject(dcGuid)) {
         result = new ObjectDc(dcGuid, dataChangeAttributes, this.trackedResourceSetBuilder, this.linkQueryBuilder, this.workingSetBuilder, this.rmCore, this.functionalUserAuthenticationUtils);
      }
      else if (gth.isGuidAModule(dcGuid)) {
         result = new DocumentDc(dcGuid, dataChangeAttributes, this.trackedResourceSetBuilder, this.linkQueryBuilder, this.workingSetBuilder, this.rmCore, this.rmRest, this.functionalUserAuthenticationUtils);
      }
      else if (gth.isGuidAContainer(dcGuid)) {
         result = new ContainerDc(dcGuid, dataChangeAttributes, this.trackedResourceSetBuilder, this.functionalUserAuthenticationUtils, this.rmCore);
      }
      else if (gth.isGuidALinkModule(dcGuid)) {
         result = new LinkModuleDc(dcGuid, dataChangeAttributes);
      } 
      else {
         LogSystem.error(DcFactoryImpl.class, "Failure Creating Data Change from: {0} {1} {2} {3} {4}", new Object[] { uri, ersSequence, absoluteNumber, changeType, workingset });
         throw new RuntimeException("Cannot Create Data Change");
      }

      // result is never null here because every unmatched path above throws.
      if (LogSystem.isDebugEnabled(DcFactoryImpl.class)) {
         String dcName = result.getClass().getSimpleName();
         LogSystem.debug(DcFactoryImpl.class, "Created a {0} from: {1} {2} {3} {4} {5}", new Object[] { dcName, uri, ersSequence, absoluteNumber, changeType, workingset });
      }

      return result;
   }

   /**
    * method to create DC objects for resources
    * 
    * @param dataChangeAttributes
    *           The change attributes of the notification
    * @return A data change object that can perform the notification update
    */
   private BaseDataChange createDataChangeForResource(DataChangeAttributes dataChangeAttributes) {
      if (LogSystem.isTraceEnabled(DcFactoryImpl.class)) {
         LogSystem.trace(DcFactoryImpl.class, "Creating a DC Object for resource {0}", new Object[] { dataChangeAttributes });
      }

      BaseDataChange result = null;

      // Only a non-null URI is required; every such resource is treated as a user change.
      if (dataChangeAttributes.getUri() != null) {
         result = new UserDc(dataChangeAttributes, trackedResourceSetBuilder, functionalUserAuthenticationUtils);
         if (LogSystem.isDebugEnabled(DcFactoryImpl.class)) {
            String dcName = result.getClass().getSimpleName();
            LogSystem.debug(DcFactoryImpl.class, "Created a {0} from: {1}", new Object[] { dcName, dataChangeAttributes.getChangeType() });
         }
         return result;
      }

      LogSystem.error(DcFactoryImpl.class, "Failure Creating Data Change from: {0}", new Object[] { dataChangeAttributes });
      throw new RuntimeException("Cannot Create Data Change");
   }

   /**
    * method to create DC objects for configuration object
    * 
    * @param dataChangeAttributes
    *           The change attributes of the notification
    * @return A data change object that can perform the notification update
    */
   private BaseDataChange createDataChangeForConfiguration(DataChangeAttributes dataChangeAttributes) {

      String changeType = dataChangeAttributes.getChangeType();
      if (LogSystem.isTraceEnabled(DcFactoryImpl.class)) {
         LogSystem.trace(DcFactoryImpl.class, "Creating a DC Object from: {0}", new Object[] { changeType });
      }

      BaseDataChange result = null;

      // This list must match canCreateDataChangeForConfiguration exactly, or the check and the
      // build will disagree.
      if (BaseDataChange.ChangeType.CONFIGURATION_PUBLISH.is(changeType) || BaseDataChange.ChangeType.CONFIGURATION_DWA_SETTINGS.is(changeType)
            || BaseDataChange.ChangeType.CONFIGURATION_DOORS_SETTINGS.is(changeType) || BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_CREATE.is(changeType)
            || BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_CREATE.is(changeType) || BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_MODIFY.is(changeType)
            || BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_MODIFY.is(changeType) || BaseDataChange.ChangeType.CONFIGURATION_PROJECT_SHAPE_CREATE.is(changeType)) {
         result = new ConfigurationDc(dataChangeAttributes, this.trackedResourceSetBuilder, this.functionalUserAuthenticationUtils);

         if (LogSystem.isDebugEnabled(DcFactoryImpl.class)) {
            String dcName = result.getClass().getSimpleName();
            LogSystem.debug(DcFactoryImpl.class, "Created a {0} from: {1}", new Object[] { dcName, changeType });
         }

         return result;
      }

      LogSystem.error(DcFactoryImpl.class, "Failure Creating Data Change from: {0}", new Object[] { changeType });
      throw new RuntimeException("Cannot Create Data Change");
   }

   /**
    * Method that can be used to determine if a supported DC object type can
    * created for the dataChangeAttributes
    * 
    * @param dataChangeAttributes
    *           The attributes to pass into a new DC object.
    * @return True if can create a DC object like createDataChange would return
    *         for the same argument
    */
   public boolean canCreateDataChange(DataChangeAttributes dataChangeAttributes) {
      boolean result = false;
      DataChangeAttributes.DcChangeType changeType = dataChangeAttributes.getDcChangeType();

      if (changeType == null) {
         LogSystem.warn(DcFactoryImpl.class, "Skipping check to create DC object because the change type is uknown for <{0}>", new Object[] { dataChangeAttributes });
         return false;
      }

      // Each case should answer true exactly when the matching create method would return a DC
      // instead of throwing.
      switch (changeType) {
      case GUID_RESOURCE:
         String uri = dataChangeAttributes.getContainerUri();
         String absoluteNumber = dataChangeAttributes.getUri();
         String changeTypeName = dataChangeAttributes.getChangeType();
         // Builds the GUID the same way the create path does, so a malformed URI or number throws
         // here instead of returning false.
         result = canCreateDataChangeForGuid(uri, absoluteNumber, changeTypeName);
         break;

      case URI_RESOURCE:
         result = canCreateDataChangeForResource(dataChangeAttributes);
         break;

      case CONFIGURATION:
         String configChangeTypeName = dataChangeAttributes.getChangeType();
         result = canCreateDataChangeForConfiguration(configChangeTypeName);
         break;

      default:
         if (LogSystem.isDebugEnabled(DcFactoryImpl.class)) {
            LogSystem.debug(DcFactoryImpl.class, "Unable to determine if DC object can be created for unknown change type: {0}", new Object[] { changeType.name() });
         }
      }
      return result;
   }

   /**
    * Method that checks whether a DC can be created for a configuration change
    * type
    * 
    * @param changeTypeName
    * @return true id a DC can be created for a configration resource
    */
   private boolean canCreateDataChangeForConfiguration(String changeTypeName) {
      // Supported configurations
      if (BaseDataChange.ChangeType.CONFIGURATION_PUBLISH.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_DWA_SETTINGS.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_DOORS_SETTINGS.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_CREATE.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_CREATE.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_REQ_SHAPE_MODIFY.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_COLL_SHAPE_MODIFY.is(changeTypeName)) {
         return true;
      }

      if (BaseDataChange.ChangeType.CONFIGURATION_PROJECT_SHAPE_CREATE.is(changeTypeName)) {
         return true;
      }

      return false;
   }

   /**
    * Method that checks whether a DC can be created for a Resource
    * 
    * @param dataChangeAttributes
    * @return true id a DC can be created for a Resource
    */
   public boolean canCreateDataChangeForResource(DataChangeAttributes dataChangeAttributes) {
      // Currently only supported for users
      if (dataChangeAttributes != null && dataChangeAttributes.getUri() != null)
         return true;

      return false;
   }

   /**
    * Method that checks whether a DC can be created for the uri and second
    * identifying number
    * 
    * @param uri
    * @param absoluteNumber
    * @param changeTypeName
    * @return true id a DC can be created for a GUID
    */
   private boolean canCreateDataChangeForGuid(String uri, String absoluteNumber, String changeTypeName) {
      Guid dcGuid = identifyGuid(uri, absoluteNumber);

      GuidHelper gth = GuidFactory.getGuidTypeHelper(dcGuid);

      // Check the discussion change types
      if (gth.isGuidADiscussion(dcGuid) && BaseDataChange.ChangeType.COMMENTS.is(changeTypeName)) {
         return true;
      }

      if (gth.isGuidADiscussion(dcGuid) && BaseDataChange.ChangeType.STATE.is(changeTypeName)) {
         return true;
      }

      // Check the GUID tells us a supported object type
      if (gth.isGuidAnObject(dcGuid)) {
         return true;
      }

      if (gth.isGuidAModule(dcGuid)) {
         return true;
      }

      if (gth.isGuidAContainer(dcGuid)) {
         return true;
      }

      if (gth.isGuidALinkModule(dcGuid)) {
         return true;
      }

      return false;
   }

   /**
    * Identify the GUID that this notification update
    * 
    * @param uri
    *           The container URI
    * @param localUri
    *           The absolute number (if a container URI is given) -OR- the GUID
    *           itself (if no container URI is given)
    * @return The GUID constructed
    */
   private static Guid identifyGuid(String uri, String localUri) {
      Guid dcGuid;
      if (localUri != null) {
         if (uri == null) {
            dcGuid = GuidFactory.makeGuid(localUri);
         } else {
            dcGuid = calculateGuidFrom(uri, localUri);
         }
      } else {
         dcGuid = GuidFactory.makeGuid(uri);
      }
      return dcGuid;
   }

   /**
    * method that transforms the container uri & absolute number to its
    * constitutive guid
    * 
    * @param moduleGuidStr
    *           the string representation of the container guid
    * @param absoluteNumberStr
    *           The absolute number of the object
    * @return The constructed guid
    */
   protected static Guid calculateGuidFrom(String moduleGuidStr, String absoluteNumberStr) {
      // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "0x1F" and "31" give the
      // same object; a non-numeric value throws NumberFormatException.
      Integer absoluteNumber = Integer.decode(absoluteNumberStr);

      Guid moduleGuid = GuidFactory.makeGuid(moduleGuidStr);
      return GuidFactory.makeObjectGuid(moduleGuid, absoluteNumber);
   }

}
