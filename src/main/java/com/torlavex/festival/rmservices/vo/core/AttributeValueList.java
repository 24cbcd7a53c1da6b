package com.torlavex.festival.rmservices.vo.core;

import java.util.List;

/**
 * Contains the values of the standard and custom attributes for an object.
 */
public interface AttributeValueList {
    /**
     * @return The list of all attribute values, some of which may be custom, for this object.
     */
    public List<AttributeValue> getValues();

    /**
     * @return Whether the underlying object is marked as deleted.
     */
    public boolean isDeleted();

    /**
     * @return Whether the underlying object belongs to a baselined document.
     */
    public boolean isBaselinedDocument();

    /**
     * @param attribute A valid guid of an AttributeDefinition.
     * @return The value of the attribute with that guid or null if not found.
     */
    public AttributeValue getAttributeValue(String attribute);

    /**
     * @return The etag to be used for the update permissions to create or update this requirement via a PUT request
     */
    public String getEtag();
}
