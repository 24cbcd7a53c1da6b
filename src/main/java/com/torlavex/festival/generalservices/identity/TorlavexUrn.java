package com.torlavex.festival.generalservices.identity;

import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * Festival specific implementation of Urn interface.
 */
public class TorlavexUrn implements Urn {
    private static final long serialVersionUID = 1;

    private static final String ERS = "ers";

    protected static final String VERSION = "1";
    protected static final char SEPARATOR_CHAR = '-';
    protected static final String SEPARATOR_STR = "-";
    protected static final char SEPARATOR = ':';

    public static final String TORLAVEX_PREFIX = "urn:torlavex:";
    public static final String RATIONAL_PREFIX = "urn:rational:";

    protected final String repositoryId;
    protected final String objectId;
    protected final String urn;


    /**
     * Creates a Rational specific URN for a specific object.
     *
     * @param repositoryId Repository identifier.
     * @param objectId Object identifier.
     */
    protected TorlavexUrn(String repositoryId, String objectId) {
        this.repositoryId = repositoryId;
        this.objectId = objectId;
        // Objects built this way always carry the rational prefix, whichever prefix the caller
        // started from.
        this.urn = RATIONAL_PREFIX + this.repositoryId + SEPARATOR + this.objectId;
    }

    /**
     * Construct from String representation.
     * 
     * @param urn
     *            the pre-formatted String to parse
     */
    public TorlavexUrn(String urn) {
        if (!(urn.startsWith(TORLAVEX_PREFIX) || urn.startsWith(RATIONAL_PREFIX))) {
            throw new InternalException(InternalException.Reason.INVALID_URN, urn);
        }

        // Both prefixes are accepted on input. The stored urn is always rebuilt with
        // RATIONAL_PREFIX, so "urn:torlavex:r:o" becomes "urn:rational:r:o".
        int repStart = urn.startsWith(TORLAVEX_PREFIX) ? TORLAVEX_PREFIX.length() : RATIONAL_PREFIX.length();
        if (repStart > urn.length()) {
            throw new InternalException(InternalException.Reason.INVALID_URN, urn);
        }
        // The first ':' after the prefix ends the repository id. Any later ':' characters stay in
        // the object id, so "urn:rational:r:a:b" gives repository "r" and object "a:b".
        int repEnd = urn.indexOf(SEPARATOR, repStart);
        if (repEnd < 0) {
            throw new InternalException(InternalException.Reason.INVALID_URN, urn);
        }

        this.repositoryId = urn.substring(repStart, repEnd);
        this.objectId = urn.substring(repEnd + 1);
        // indexOf only returns positions holding SEPARATOR, so this check always passes.
        if (urn.charAt(repEnd) != SEPARATOR) {
            throw new InternalException(InternalException.Reason.INVALID_URN, urn);
        }

        StringBuilder urnStringBuilder = new StringBuilder();
        urnStringBuilder.append(RATIONAL_PREFIX).append(this.repositoryId).append(SEPARATOR).append(this.objectId);
        this.urn = urnStringBuilder.toString();
    }

    public String getNamespace() {
        return "rational";
    }

    /**
     * Gets the repository identifier.
     * 
     * @return Identifier.
     */
    public String getRepositoryId() {
        return repositoryId;
    }

    /**
     * Gets the URN of the repository.
     * 
     * @return Repository URN.
     */
    public Urn getRepositoryUrn() {
        // A trailing separator yields an empty object id, and the constructor accepts that.
        return new TorlavexUrn(RATIONAL_PREFIX + repositoryId + SEPARATOR);
    }

    /**
     * Gets the object identifier.
     * 
     * @return Identifier.
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Converts the object to its URN string representation.
     * 
     * @return URN.
     */
    public String toUrnString() {
        return urn;
    }

    /**
     * Create string visualization of object.
     * 
     * @return String visualization
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("URN_STRING[");
        buffer.append(toUrnString());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Get whether object equals given object. Two URNs are equal if they have
     * the same String representation.
     * 
     * @return whether object equals given object. Two URNs are equal if they
     *         have the same String representation.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof TorlavexUrn)) {
            return false;
        }
        TorlavexUrn that = (TorlavexUrn) obj;
        // Equality ignores which prefix was parsed, which matches the normalised urn string.
        // hashCode combines the same two fields, so it stays consistent with equals.
        return this.repositoryId.equals(that.repositoryId) && this.objectId.equals(that.objectId);
    }

    /**
     * Get hash code for this object. Two objects equal in the equals
     * comparison have equal hash codes.
     */
    public int hashCode() {
        return this.repositoryId.hashCode() ^ this.objectId.hashCode();
    }
}
