package com.torlavex.festival.generalservices.messaging;

import org.springframework.context.ApplicationEvent;

/**
 * An {@link ApplicationEvent} published when the connection to a broker has been (re)started and
 * its consumers configured. The source is the broker name.
 */
public class BrokerConnectionStartedEvent extends ApplicationEvent {

	/**
	 * ApplicationEvent is Serializable. Changing this value breaks reading events serialised with
	 * the old value.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Listeners read the broker name back with getSource(). A null name is rejected by
	 * EventObject.
	 */
	public BrokerConnectionStartedEvent(String brokerName) {
		super(brokerName);
	}
}
