package com.torlavex.festival.generalservices.drml.codec;

import java.io.Reader;

/**
 * Reads content in another form and writes it out as DRML.
 */
public interface DrmlEncoder {

	/**
	 * Consumes the reader to its end.
	 */
	void encode(Reader inputReader);
}
