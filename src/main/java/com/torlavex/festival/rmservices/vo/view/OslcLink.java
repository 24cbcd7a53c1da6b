package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.rmservices.vo.core.LinkContent;

/**
 * Represents an OSLC link of a requirement.
 */
public interface OslcLink {
    
    /**
     * Target URI of the link.
     */
    public String getUri();
    
    /**
     * Display name of the link.
     */
    public String getName();
    
    /**
     * Whether the link points in or out from this requirement.
     */
    public LinkContent.Direction getDirection();
}
