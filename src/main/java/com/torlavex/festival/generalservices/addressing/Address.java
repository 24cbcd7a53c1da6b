package com.torlavex.festival.generalservices.addressing;

/**
 * An address resolvable by a repository: says which kind of item it leads to. The kind decides
 * which of the sub-interfaces ({@link DatabaseAddress}, {@link ContainerAddress},
 * {@link DocumentAddress}, {@link ObjectAddress}) the address implements.
 */
public interface Address {

	/**
	 * The kind of item an address resolves to.
	 */
	enum DestinationType {
		DATABASE,
		CONTAINER,
		MODULE,
		/**
		 * ObjectAddress extends DocumentAddress, so an OBJECT address also yields a document guid
		 * and an optional view.
		 */
		OBJECT
	}

	/**
	 * @return the kind of item this address resolves to.
	 */
	DestinationType getDestinationType();
}
