/*
 * Writes an edit lock's state as a JSON object under the lock key. The object holds a held flag,
 * an optional localised reason why editing is blocked, and the object ids to refresh. The writer
 * must already be inside an open JSON object, because the method starts with a key and closes only
 * the object it opens itself.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

public abstract class EditViewHelper {

  public static void renderLockAsJson(LockStatus lockStatus, JSONWriter writer) {
    // With no message source, the message entry is left out entirely.
    renderLockAsJson(lockStatus, writer, null);
  }

  public static void renderLockAsJson(LockStatus lockStatus, JSONWriter writer, FestivalMessageSource messageSource) {
    writer.key(DwaProtocolVocabulary.LOCK);
    writer.object();
    // The flag is written as the string "true" or "false", not as a JSON boolean, and a null lock
    // status counts as not held.
    String lockHeld = (lockStatus != null && lockStatus.isLockHeld()) ? "true" : "false";
    writer.keyValue(DwaProtocolVocabulary.HELD, lockHeld);
    // The message is chosen in order. A null scope gives the unknown-lock text. An empty user and
    // an empty lock time give the unavailable text. A scope other than Object, Module or Section,
    // compared ignoring case, gives the module text. Anything else gives the general text.
    if (null != messageSource) {
      String scopeStr = lockStatus.getScopeMessage(messageSource);
      String scope = lockStatus.getScope();
      String user = lockStatus.getUser();
      String lockTime = lockStatus.getLockedAt();
      //@formatter:off
      final String message = 
          (null == scope) 
          ? messageSource.getMessage(DWAGlobalisationKey.LOCK_UNKNOWN_CANNOT_LOCK_FOR_EDIT, new Object[] {user, lockStatus.getLockedAt()}) 
          : (user.isEmpty() && lockTime.isEmpty()) 
          ? messageSource.getMessage(DWAGlobalisationKey.LOCK_UNAVAILABLE_CANNOT_LOCK_FOR_EDIT) 
          : (!(scope.equalsIgnoreCase(LockStatus.ScopeTypes.Object.toString()) || scope.equalsIgnoreCase(LockStatus.ScopeTypes.Module.toString()) || scope.equalsIgnoreCase(LockStatus.ScopeTypes.Section.toString()))) 
            ? messageSource.getMessage(DWAGlobalisationKey.LOCK_MODULE_CANNOT_LOCK_FOR_EDIT, new Object[] {scopeStr, user, lockTime}) 
            : messageSource.getMessage(DWAGlobalisationKey.LOCK_CANNOT_LOCK_FOR_EDIT, new Object[] {scopeStr, user, lockTime});
      //@formatter:on
      writer.keyValue(DwaProtocolVocabulary.MESSAGE, message);
    }
    if (lockStatus != null) {
      GuidList inheritors = lockStatus.getInheritors();
      writer.key(DwaProtocolVocabulary.REFRESH_GUIDS);
      writer.array();
      // Each inheritor adds its object id, in the order the GuidList iterates.
      for (Guid inheritor : inheritors) {
        writer.value(inheritor.getObjectId());
      }
      writer.endArray();
    }
    // Closes the lock object opened above, so the caller's enclosing object can continue.
    writer.endObject();
  }
}
