package com.torlavex.festival.generalservices.configuration;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} that indicates the Festival Configuration was
 * changed.
 * 
 */
public class BrokerConfigurationEvent extends ApplicationEvent {

    /**
     * reqd appev
     */
    static final long serialVersionUID = 1L;

    /**
     * The source is passed to ApplicationEvent, which rejects null.
     */
    public BrokerConfigurationEvent(Object source) {
        super(source);
    }
}
