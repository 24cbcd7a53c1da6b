package com.torlavex.festival.generalservices.messaging;

/**
 * A message send whose destination is chosen by {@link ManagedMessaging}: implementations only
 * construct the message, and the messaging service sets the destination before sending.
 */
public abstract class ManagedMessageSend extends AbstractMessageSend {

	/**
	 * The destination is unset until the messaging service assigns it.
	 */
	public ManagedMessageSend() {
		// Destination name and type start as null, and both setters must be called before the
		// message is sent.
		super(null, null);
	}

	/**
	 * @param destinationName the name of the destination to send to.
	 */
	public void setDestinationName(final String destinationName) {
		_setDestinationName(destinationName);
	}

	/**
	 * @param destinationType the type of the destination to send to.
	 */
	public void setDestinationType(final DestinationType destinationType) {
		_setDestinationType(destinationType);
	}
}
