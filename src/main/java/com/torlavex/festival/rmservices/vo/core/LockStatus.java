package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.globalisation.FestivalMessageSource;

/**
 * Contains information about the presence (or lack thereof) and type of locks on an object.
 */
public interface LockStatus {

    /**
     * @return Whether any lock is held on the respective object.
     */
    public boolean isLockHeld();

    /**
     * @return The user currently holding the lock (if one is held).
     */
    public String getUser();

    /**
     * @return The time and date of when the lock was obtained by the user
     */
    public String getLockedAt();

    /**
     * @return The enhanced lock scope.
     */
    public String getScope();

    /**
     * @param messageSource The g11n message source to load the string from.
     * @return The existing bundle key + the local substitution variable(s) if there is any. The text may be localized.
     */
    public String getScopeMessage(FestivalMessageSource messageSource);

    /**
     * @return The GUID to which the lock is forwarded if any.
     */
    public GuidList getInheritors();

    /**
     * Scopes a lock can cover, from a single object up to a whole module. The constant names are
     * the enum's name() text, so renaming or reordering one changes any stored or compared string
     * and any ordinal.
     */
    public enum ScopeTypes {

        Object,
        Section,
        Module
    }
}
