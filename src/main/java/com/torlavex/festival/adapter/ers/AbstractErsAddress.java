package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.addressing.Address;

/**
 * Base of the ERS addresses: holds the kind of item the address resolves to.
 */
public abstract class AbstractErsAddress implements Address {

	/**
	 * Fixed at construction; the constructor does not check it for null.
	 */
	private final Address.DestinationType destinationType;

	protected AbstractErsAddress(Address.DestinationType destinationType) {
		this.destinationType = destinationType;
	}

	public Address.DestinationType getDestinationType() {
		return destinationType;
	}
}
