/*
 * Carries the input for one change log insert: change type, resource URI, sequence id and, for
 * matching-URI inserts, a condition. Both constructors reject a null type or URI; the condition
 * may be null. equals and hashCode cover all four fields, so the commands' sets drop duplicate
 * entries. compareTo orders by resource URI only.
 */
package com.torlavex.festival.datalayer.trs.impl;

import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * TRS change log event data.
 */
public class TRSChangeLogEventData implements Comparable<TRSChangeLogEventData> {

    private String changeTypeId;
    private String resourceUri;
    /**
     * The -1 default is always overwritten by the constructors; any long, including a negative
     * one, is accepted.
     */
    private long sequenceId = -1;
    private String matchingCondition;

    public TRSChangeLogEventData(String changeTypeId, String resourceUri, long sequenceId) {

        if (changeTypeId == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The change type can not be null"});
        }

        if (resourceUri == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The resource uri can not be null"});
        }

        this.changeTypeId = changeTypeId;
        this.resourceUri = resourceUri;
        this.sequenceId = sequenceId;
        // A null condition marks a plain insert; toString prints it as empty brackets.
        this.matchingCondition = null;

    }

    public TRSChangeLogEventData(String changeTypeId, String resourceUri, long sequenceId, String matchingCondition) {

        if (changeTypeId == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The change type can not be null"});
        }

        if (resourceUri == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The resource uri can not be null"});
        }

        this.changeTypeId = changeTypeId;
        this.resourceUri = resourceUri;
        this.sequenceId = sequenceId;
        this.matchingCondition = matchingCondition;

    }

    public String getChangeTypeId() {
        return changeTypeId;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public String getMatchingCondition() {
        return matchingCondition;
    }

    @Override
    public int hashCode() {

        // Sums the field hashes starting from 1; objects that are equal hold equal fields, so they
        // always hash alike.
        int result = 1;

        if (changeTypeId != null) {
            result += changeTypeId.hashCode();
        }

        if (resourceUri != null) {
            result += resourceUri.hashCode();
        }

        // Adding a long through += narrows the sum back to int, so only the low 32 bits of the
        // sequence id count; for example, ids 5 and 5 + 2^32 add the same amount.
        result += sequenceId;

        if (matchingCondition != null) {
            result += matchingCondition.hashCode();
        }

        return result;

    }

    @Override
    public boolean equals(Object object) {

        // Object.equals is identity, so this is only a shortcut for the same instance.
        if (super.equals(object)) {
            return true;
        }

        if (object instanceof TRSChangeLogEventData) {

            TRSChangeLogEventData data = (TRSChangeLogEventData) object;

            // Both constructors refuse a null type and URI, so for these objects the two fields
            // are in practice compared with String.equals.
            if ((data.getChangeTypeId() != null) && (this.getChangeTypeId() == null)) {
                return false;
            }

            if ((data.getChangeTypeId() != null) && (this.getChangeTypeId() != null) && (data.getChangeTypeId().equals(this.getChangeTypeId()) == false)) {
                return false;
            }

            if ((data.getResourceUri() == null) && (this.getResourceUri() != null)) {
                return false;
            }

            if ((data.getResourceUri() != null) && (this.getResourceUri() != null) && (data.getResourceUri().equals(this.getResourceUri()) == false)) {
                return false;
            }
            
            // Sequence ids must match exactly; the same URI and type with another sequence id
            // count as a different entry.
            if (data.sequenceId != this.sequenceId) {
                return false;
            }

            // A null condition on one side with a non-null one on the other is refused in either
            // direction, so equals is symmetric for conditions.
            if ((data.getMatchingCondition() == null) != (this.getMatchingCondition() == null)) {
                return false;
            }

            if ((data.getMatchingCondition() != null) && (this.getMatchingCondition() != null) && (data.getMatchingCondition().equals(this.getMatchingCondition()) == false)) {
                return false;
            }

            return true;

        }

        return false;

    }

    @Override
    public int compareTo(TRSChangeLogEventData data) {
        // Orders by resource URI alone, so entries that differ only in type, sequence id or
        // condition compare as 0, and a sorted set or map would keep just one of them.
        return this.getResourceUri().compareTo(data.getResourceUri());
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();

        buf.append("Change Type [" + changeTypeId + "]");
        buf.append(", Resource Uri [" + resourceUri + "]");
        buf.append(", Sequence Id [" + sequenceId + "]");
        buf.append(", Matching Condition  [" + ((matchingCondition == null) ? "" : matchingCondition) + "]");

        return buf.toString();

    }

}
