package com.torlavex.festival.datalayer.util;

import java.nio.charset.Charset;

import org.springframework.web.util.UriUtils;

/**
 * URI helpers for the data layer.
 */
public class UriHelper {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private UriHelper() {
	}

	/**
	 * Encodes a value so that it can stand as a parameter name or value inside a query: besides
	 * the characters not allowed in a query, '&amp;', '=' and '%' are encoded, so an already
	 * encoded value is encoded again ("a%2Fb" gives "a%252Fb").
	 *
	 * @param value the value to encode
	 * @param encoding the character encoding, e.g. "UTF-8"
	 * @return the encoded value
	 */
	public static String encodeWithinQuery(String value, String encoding) {
		// Charset.forName throws for an unknown or malformed encoding name.
		return UriUtils.encodeQueryParam(value, Charset.forName(encoding));
	}
}
