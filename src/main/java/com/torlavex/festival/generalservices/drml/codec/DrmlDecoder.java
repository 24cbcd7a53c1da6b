package com.torlavex.festival.generalservices.drml.codec;

import javax.xml.stream.XMLStreamReader;

/**
 * Reads DRML from an XML stream and writes it out in another form.
 */
public interface DrmlDecoder {

	/**
	 * Consumes the stream to its end.
	 */
	void decode(XMLStreamReader inputStream);
}
