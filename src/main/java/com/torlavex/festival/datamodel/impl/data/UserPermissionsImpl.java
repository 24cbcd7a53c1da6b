package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * UserPermissionsImpl provides three static instances of user permissions: one that is maximally permissive,
 * one that is read-only and one that is minimally permissive.
 */
public class UserPermissionsImpl {

    /**
     * The three instances are shared singletons; their constructors are private, so no other
     * instances of these classes can be made.
     */
    public static final DefaultPermissions defaultPermissions = new DefaultPermissions();
    /**
     * Each toString text lists the same four flags the matching class returns, so the text and the
     * methods must be changed together.
     */
    private static final String DEFAULT_PERMISSIONS_TO_STRING = "DEFAULT=[modify=y,read=y,create=y,delete=y]";

    public static final ReadOnlyPermissions readOnlyPermissions = new ReadOnlyPermissions();
    private static final String READ_ONLY_PERMISSIONS_TO_STRING = "READ-ONLY=[modify=n,read=y,create=n,delete=n]";

    public static final NoPermissions noPermissions = new NoPermissions();
    private static final String NO_PERMISSIONS_PERMISSIONS_TO_STRING = "NONE=[modify=n,read=n,create=n,delete=n]";

    /**
     * Combining is refused for all shared sets, so code that merges permissions must not begin
     * with one of these instances.
     */
    public static abstract class BaseUserPermissions {
        public UserPermissions combineToLessPermissivePermissions(UserPermissions userPermissions) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    "cannot perform calculations on static permission sets");
        }
    }

    /**
     * Grants all four operations: modify, read, delete and create child.
     */
    public static final class DefaultPermissions extends BaseUserPermissions implements UserPermissions {

        /**
         * A construct for the sole use of the instantiation of the static class instances.
         */
        private DefaultPermissions() {
        }

        public boolean isModifiable() {
            return true;
        }

        public boolean isReadable() {
            return true;
        }

        public boolean isDeletable() {
            return true;
        }

        public boolean canCreateChild() {
            return true;
        }

        public String toString() {
            return DEFAULT_PERMISSIONS_TO_STRING;
        }
    }

    /**
     * Denies all four operations, reading included.
     */
    public static final class NoPermissions extends BaseUserPermissions implements UserPermissions {

        /**
         * A construct for the sole use of the instantiation of the static class instances.
         */
        private NoPermissions() {
        }

        public boolean isModifiable() {
            return false;
        }

        public boolean isReadable() {
            return false;
        }

        public boolean isDeletable() {
            return false;
        }

        public boolean canCreateChild() {
            return false;
        }

        public String toString() {
            return NO_PERMISSIONS_PERMISSIONS_TO_STRING;
        }
    }

    /**
     * Allows reading only; modify, delete and create child return false.
     */
    public static final class ReadOnlyPermissions extends BaseUserPermissions implements UserPermissions {

        /**
         * A construct for the sole use of the instantiation of the static class instances.
         */
        private ReadOnlyPermissions() {
        }

        public boolean isModifiable() {
            return false;
        }

        public boolean isReadable() {
            return true;
        }

        public boolean isDeletable() {
            return false;
        }

        public boolean canCreateChild() {
            return false;
        }

        public String toString() {
            return READ_ONLY_PERMISSIONS_TO_STRING;
        }
    }

}
