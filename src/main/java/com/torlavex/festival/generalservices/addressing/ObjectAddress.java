package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of an object inside a document (destination type OBJECT).
 */
public interface ObjectAddress extends DocumentAddress {

	/**
	 * The object inside the document given by getDocumentGuid.
	 */
	Guid getObjectGuid();
}
