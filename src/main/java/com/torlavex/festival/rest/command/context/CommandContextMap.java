package com.torlavex.festival.rest.command.context;

import java.util.Map;

/**
 * The contexts of a command request, keyed by kind.
 */
public interface CommandContextMap<K, V> extends Map<K, V> {

	/**
	 * The keys under which the contexts of one request are stored.
	 */
	enum CommandKey {
		DOCUMENT_BASIC
	}
}
