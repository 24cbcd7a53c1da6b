package com.torlavex.festival.rmservices.vo.core;

import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * Represents the value of an attribute belonging to an object.
 */
public interface AttributeValue {
    /**
     * The stored value itself; getDisplayName gives the text shown to users for the same value.
     */
    public DrmlValue getValue();

    public String getDisplayName();

    /**
     * Guid of the attribute definition this value belongs to. ValueType.getEtag is tied to that
     * same definition.
     */
    public Guid getAttributeDefinition();

    public ValueType getType();

    /**
     * Read and modify rights of the current user on this value. They carry their own etag,
     * separate from getEtag here.
     */
    public AttributeValuePermissions getUserPermissions();

    public String getEtag();

    /**
     * @return The AttributeValue's special colour if it has one for it's current enum value, or its ValuType's default colour, or null.
     */
    public String getColour();

    /**
     * The Uri of the attribute value if requested.
     */
    public String getUri();

    /**
     * @return a list of linked enumeration value URIs, or null is none are available
     */
    public List<String> getEnumValueUriList();

    /**
     * @return the URI of the attribute vocabulary if one has been set, null otherwise.
     */
    public String getPredicateUri();

    /**
     * @return a list of URIs for all the possible predicates for this enumeration's values, null if none.
     */
    public List<String> getEnumValuePredicateUriList();

}
