package com.torlavex.festival.generalservices.messaging;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} published when the connection to a broker has been lost. The
 * source is the broker name.
 */
public class BrokerConnectionLostEvent extends ApplicationEvent {

	static final long serialVersionUID = 1L;

	/**
	 * The broker name becomes the event source. java.util.EventObject rejects a null source with
	 * IllegalArgumentException, so brokerName must not be null.
	 */
	public BrokerConnectionLostEvent(String brokerName) {
		super(brokerName);
	}
}
