package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of a container such as a folder or project (destination type CONTAINER).
 */
public interface ContainerAddress extends Address {

	/**
	 * After a CONTAINER destination type check, a cast to this interface yields the guid.
	 */
	Guid getContainerGuid();
}
