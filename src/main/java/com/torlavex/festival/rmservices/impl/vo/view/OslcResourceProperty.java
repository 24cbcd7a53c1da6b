package com.torlavex.festival.rmservices.impl.vo.view;

/**
 * OSLC Resource property 
 */
public interface OslcResourceProperty {

    /**
     * Get the value of the property
     */
    public String getValue();
    
    /**
     * The Uri of the field
     */
    public String getPredicateUri();

}
