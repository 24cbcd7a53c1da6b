/*
 * Lock status value object recording whether a lock is held, who holds it, when, at what scope,
 * and a list of inheritors, all set once in the constructor. The two shorter constructors delegate
 * to the full one with null user, time and scope, so callers of those getters must handle null.
 * getScopeMessage turns the raw scope string into a localized message through the message source
 * it is given.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.globalisation.FestivalMessageSource;
import com.torlavex.festival.rmservices.RmServicesGlobalisationKey;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

public class LockStatusImpl implements LockStatus
{
   private final boolean held;
   private final String user;
   private final String lockedAt;
   private final String scope;
   private final GuidList inheritors;

   /** Constructs LockStatus value-object without user, time or scope details and no inheritors. */
   public LockStatusImpl(final boolean held)
   {
      // Passes the shared empty list as inheritors, unlike a null.
      this(held, (String)null, null, null, GuidList.EMPTY_LIST);
   }

   /** Constructs LockStatus value-object without user, time or scope details. */
   public LockStatusImpl(final boolean held, final GuidList inheritors)
   {
      this(held, (String)null, null, null, inheritors);
   }

   /** Constructs LockStatus value-object with full lock details. */
   public LockStatusImpl(final boolean held, final String user, final String lockedAt, final String scope, final GuidList inheritors)
   {
      this.held = held;

      this.user = user;
      this.lockedAt = lockedAt;
      this.scope = scope;

      // The inheritor list is kept by reference as passed.
      this.inheritors = inheritors;
   }

   public boolean isLockHeld()
   {
      return this.held;
   }

   public String getLockedAt()
   {
      return this.lockedAt;
   }

   public String getScope()
   {
      return this.scope;
   }

   public String getScopeMessage(FestivalMessageSource messageSource)
   {
      final String scopeMessage;
      // A null scope maps to the unknown-scope message. Object, Module and Section are matched
      // case-insensitively against the ScopeTypes names, so "module" and "MODULE" both give the
      // module message. Any other text is returned unchanged, without localization.
      if (null == scope)
         scopeMessage = messageSource.getMessage(RmServicesGlobalisationKey.LOCK_SCOPE_UNKNOWN);
      else if (scope.equalsIgnoreCase(ScopeTypes.Object.toString()))
         scopeMessage = messageSource.getMessage(RmServicesGlobalisationKey.LOCK_SCOPE_OBJECT);
      else if (scope.equalsIgnoreCase(ScopeTypes.Module.toString()))
         scopeMessage = messageSource.getMessage(RmServicesGlobalisationKey.LOCK_SCOPE_MODULE);
      else if (scope.equalsIgnoreCase(ScopeTypes.Section.toString()))
         scopeMessage = messageSource.getMessage(RmServicesGlobalisationKey.LOCK_SCOPE_SECTION);
      else
         scopeMessage = scope; // else just use the scope we have
      return scopeMessage;
   }

   public String getUser()
   {
      return this.user;
   }

   public GuidList getInheritors()
   {
      return this.inheritors;
   }
}
