package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;

import java.util.List;

/**
 * Represents the type of an AttributeValue. Can have different types depending on what it is supposed to contain.
 */
public interface ValueType {

    /**
     * NOTE: If you add any new type here, make sure to update the StandardAttributeTypes when it comes to special handling.
     */
    public enum FundamentalType {
        /**
         * Not looked into.
         */
        OTHER,
        /**
         * Custom - Enumeration.
         */
        ENUMERATION,
        /**
         * Custom - Date & Time.
         */
        DATETIME,
        /**
         * Custom - Date only.
         */
        DATE,
        /**
         * Custom - Integer.
         */
        INTEGER,
        /**
         * Custom - Decimal.
         */
        DECIMAL,
        /**
         * Custom - String.
         */
        STRING,
        /**
         * Custom - Text (multi-line String)
         */
        TEXT,
        /**
         * Not looked into.
         */
        BOOLEAN,
        /**
         * Not looked into.
         */
        USERNAME
    }

    /**
     * The broad kind of this value type. Per the enum's note, adding a kind also needs matching
     * special handling wherever standard attribute types are treated separately.
     */
    public FundamentalType getFundamentalType();

    /**
     * True for types defined by the system rather than by users.
     */
    public boolean isSystemDefined();

    /**
     * True when values of this type are kept up to date by the system.
     */
    public boolean isSystemMaintained();

    /**
     * Whether this value type is private.
     */
    public boolean isPrivate();

    /**
     * @return The constraints that are set in this value type (empty array if none).
     */
    public ValueTypeImpl.Constraint<?>[] getConstraints();

    /**
     * @return The etag to be used for the creation of/updates to AttributeValues that have this AttributeDefinition's GUID.
     */
    public String getEtag();

    /**
     * @return A list of colour descriptors available for the ValueType, or null if not applicable.
     */
    public List<String> getColours();
}
