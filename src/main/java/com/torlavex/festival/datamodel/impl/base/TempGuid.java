/*
 * Gives locally created objects a placeholder identity until the server supplies a real one. Each
 * instance takes the next value of a shared counter as its object id, and RemoteObjectImp uses
 * isTemp to start such objects in MODIFIED and report them as new. The comparison and version
 * methods answer false or 0, so a temporary id never matches, precedes or follows another Guid.
 */
package com.torlavex.festival.datamodel.impl.base;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The <code>TempGuid</code> class is a <code>Guid</code> implementation that is unique only within an execution context. It is intended to be used only
 * within the <code>DataModel</code> layer.
 */
public class TempGuid implements Guid {
    static final long serialVersionUID = 1L;

    private final String objectId;
    /**
     * Shared by all instances and only ever incremented, so ids stay distinct while this class is
     * loaded.
     */
    private static int objectCount = 0;
    private static String TMP_START = "[";
    private static String TMP_END = "]";
    private final String repositoryId;

    public TempGuid(final String repositoryId) {
        super();
        this.objectId = getNextObjectId();
        this.repositoryId = repositoryId;
    }

    public static boolean isTemp(final Guid aGuid) {
        return (aGuid instanceof TempGuid);
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {

        // The brackets mark the id as temporary; the third instance created prints "[2]".
        return TMP_START + objectId + TMP_END;

    }

    @Override
    public boolean equals(final Object testObject) {
        // Equality and hashCode use the object id alone; the repository id plays no part.
        if (!(testObject instanceof TempGuid)) {
            return false;
        }

        final TempGuid tg = (TempGuid) testObject;
        return tg.objectId.equals(objectId);
    }

    @Override
    public int hashCode() {
        return objectId.hashCode();
    }

    @Override
    public boolean isLaterThan(final Guid testGuid) {
        return false;
    }

    @Override
    public boolean isEarlierThan(final Guid testGuid) {
        return false;
    }

    @Override
    public boolean isEqualId(final Guid guid) {
        return false;
    }

    @Override
    public long getVersion() {
        return 0;
    }

    private String getNextObjectId() {
        // Post-increment returns the count before raising it: the first call yields "0", the next
        // "1".
        return Integer.toString(objectCount++);
    }

    @Override
    public boolean isVersioned() {
        return false;
    }

    public String getRepositoryIdentifier() {
        return this.repositoryId;
    }

    public boolean isModule() {
        return false;
    }

    @Override
    public boolean isVersionOf(final Guid guid) {
        return false;
    }

    public boolean isUser() {
        return false;
    }

    public boolean isLayoutDxl() {
        return false;
    }
}
