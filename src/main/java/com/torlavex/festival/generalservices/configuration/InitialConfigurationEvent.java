package com.torlavex.festival.generalservices.configuration;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} that indicates the initial configuration, including the database
 * configuration read from the repository, is complete.
 */
public class InitialConfigurationEvent extends ApplicationEvent {

    static final long serialVersionUID = 1L;

    /**
     * The source must not be null, because EventObject rejects a null source with an
     * IllegalArgumentException.
     */
    public InitialConfigurationEvent(Object source) {
        super(source);
    }
}
