package com.torlavex.festival.generalservices.authentication;

/**
 * Opens {@link Session}s.
 */
public interface SessionFactory {

	/**
	 * Options a session is opened with.
	 */
	public enum SessionParameter {
		/** The session may change the repository's type system. */
		WRITABLE_TYPE_SYSTEM
	}
}
