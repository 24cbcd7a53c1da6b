package com.torlavex.festival.generalservices.configuration;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} that indicates processing of a FESTIVAL_CONFIGURATION should commence.
 * 
 */
public class PreConfigurationEvent extends ApplicationEvent {

    /**
     * reqd appev
     */
    static final long serialVersionUID = 1L;

    /**
     * Signals listeners to begin configuration processing; the source must not be null.
     */
    public PreConfigurationEvent( Object source ) {
        super( source );
    }
}
