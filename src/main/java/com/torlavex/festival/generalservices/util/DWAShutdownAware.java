package com.torlavex.festival.generalservices.util;

/**
 * Implemented by beans that must release threads, connections or other resources when the
 * application is shut down; {@link DWAShutdownHandler} calls them when the context closes.
 */
public interface DWAShutdownAware {

	/**
	 * Release the bean's threads, connections and other resources here, as the context closes.
	 */
	void shutdown();
}
