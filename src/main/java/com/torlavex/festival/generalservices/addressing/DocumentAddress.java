package com.torlavex.festival.generalservices.addressing;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * The address of a document (module), optionally shown through a view.
 */
public interface DocumentAddress extends Address {

	/**
	 * Also supplied by every ObjectAddress, which extends this interface.
	 */
	Guid getDocumentGuid();

	/**
	 * @return the view the document is addressed through, or null if none was given.
	 */
	Guid getViewGuid();
}
