package com.torlavex.festival.generalservices.configuration;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} that indicates a configuration property value has changed.
 */
public class ConfigurationEvent extends ApplicationEvent {

    static final long serialVersionUID = 1L;

    /**
     * The source must not be null: EventObject rejects null with an IllegalArgumentException.
     */
    public ConfigurationEvent(Object source) {
        super(source);
    }
}
