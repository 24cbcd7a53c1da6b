package com.torlavex.festival.notifications.dc;

import com.torlavex.festival.generalservices.dc.BaseDataChange;
import com.torlavex.festival.generalservices.dc.DataChangeAttributes;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * DiscussionCommentsDC -- DiscussionComments Data Change
 */
public class DiscussionCommentsDc extends StateComponentDc {

   /**
    * Create a new DC that is used to update the discussion in response to a new
    * comment added to it
    * 
    * @param objectGuid
    *           The GUID of the discussion
    * @param dataChangeAttributes
    *           The attributes used by this DCN
    */
   public DiscussionCommentsDc(Guid objectGuid, DataChangeAttributes dataChangeAttributes) {
      // Only the GUID and notification fields are kept; no builders or RM layers are needed
      // because performUpdate does nothing.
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
      // The returned set holds only COMMENTS, matching the factory rule that a discussion GUID
      // with a COMMENTS change builds this DC.
      Set<BaseDataChange.ChangeType> supportedChangeTypes = new TreeSet<BaseDataChange.ChangeType>();
      supportedChangeTypes.add(BaseDataChange.ChangeType.COMMENTS);
      Set<BaseDataChange.ChangeType> unmodifiedTypes = Collections.unmodifiableSet(supportedChangeTypes);
      return unmodifiedTypes;
   }

}
