package com.torlavex.festival.generalservices.configuration;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} that indicates the Festival Configuration should
 * be reloaded.
 * 
 */
public class ReloadConfigurationEvent extends ApplicationEvent {

    /**
     * reqd appev
     */
    static final long serialVersionUID = 1L;

    /**
     * Signals listeners that the configuration should be reloaded; the source must not be null.
     */
    public ReloadConfigurationEvent( Object source ) {
        super( source );
    }

}
