package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.drml.DrmlValue;

/**
 * The value of one attribute of a hierarchy object, held as DRML and converted to and from its
 * display and server forms through the attribute definition.
 */
public interface AttributeValue
{
    /**
     * Empties the value and marks it undefined.
     */
    void clear();

    /**
     * Converts the stored DRML through the definition, the reverse of setDisplayValue(ad,
     * displayValue).
     */
    String getDisplayValue(AttributeDefinition ad);

    /**
     * The value in the plain text form the server stores for this definition.
     */
    String getServerPlainValue(AttributeDefinition ad);

    /**
     * Converts a display value through the definition and stores it.
     */
    void setDisplayValue(AttributeDefinition ad, String displayValue);

    void setDisplayValue(String displayValue);

    boolean isBlank();

    /**
     * False after clear(), which marks the value undefined.
     */
    boolean isDefined();

    void setValue(DrmlValue drmlValue);

    DrmlValue getValue();

    UserPermissions getUserPermissions();

    /**
     * True when the server has not sent the value yet; it is loaded on first use.
     */
    boolean isDeferred();
}
