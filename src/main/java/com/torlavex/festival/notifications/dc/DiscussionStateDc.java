package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * DiscussionStateDC -- DiscussionState Data Change
 */
public class DiscussionStateDc extends StateComponentDc {

   /**
    * Create a new DC that is used to update the discussion in response to
    * changes to its state
    * 
    * @param objectGuid
    *           The GUID of the discussion
    * @param dataChangeAttributes
    *           The attributes used by this DCN
    */
   public DiscussionStateDc(Guid objectGuid, DataChangeAttributes dataChangeAttributes) {
      // Stores the notification fields directly; no builders are passed because performUpdate has
      // no work to do.
      this.dcGuid = objectGuid;
      this.ersSequence = dataChangeAttributes.getErsSequence();
      this.changeType = dataChangeAttributes.getChangeType();
      this.workingSet = dataChangeAttributes.getWorkingSet();
   }

   @Override
   public void performUpdate() {
      // Nothing to prepare at this time
   }

   /**
    * Method used to identified the types of Data Changes handled by this DC
    * 
    * @return An immutable set of change types
    */
   protected static Set<BaseDataChange.ChangeType> getSupportedChangeTypes() {
      // The returned set holds only STATE, matching the factory rule that a discussion GUID with a
      // STATE change builds this DC.
      Set<BaseDataChange.ChangeType> supportedChangeTypes = new TreeSet<BaseDataChange.ChangeType>();
      supportedChangeTypes.add(BaseDataChange.ChangeType.STATE);
      Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypes);
      return unmodifiedTypes;
   }

}
