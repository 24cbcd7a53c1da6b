package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of a database (destination type DATABASE).
 */
public interface DatabaseAddress extends Address {

	/**
	 * After a DATABASE destination type check, a cast to this interface yields the guid.
	 */
	Guid getDatabaseGuid();
}
