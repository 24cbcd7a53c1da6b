package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * One column of a document view.
 */
public interface Column {

    /**
     * Gets the title of the Column
     */
    String getTitle();

    Guid getGuid();

    /**
     * return width of the column
     */
    int getWidth();

    /**
     * return the Alignment candidate value
     */
    String getAlignment();

    /**
     * return true if the content of the report column should be displayed as an identifier,
     * i.e. tooltips and related objects cannot be shown for the column
     */
    boolean isIdentifier();

    /**
     * return true if this is the main column
     */
    boolean isMainColumn();

    /**
     * return true if this report column is built-in to display the object number
     */
    boolean isObjectNumber();

    /**
     * return true if this report column is built in to display the level of this object
     */
    boolean isObjectLevel();

    /**
     * return true if this report column is built in to display the hotlink for this object
     */
    boolean isLink();

    /**
     * return true if this column is one build from DXL callback
     */
    boolean isDXL();

    /**
     * Gets the name of the attribute value I hold
     * @return name of my attribute if any
     */
    String getAttrName();

    /**
     * get colour GUID for colouring heading, will be null if there is none
     */
    Guid getColourGuid();

    /**
     * tell if viewing column has enhanced formating defined
     */
    boolean isEnhanced();
}
