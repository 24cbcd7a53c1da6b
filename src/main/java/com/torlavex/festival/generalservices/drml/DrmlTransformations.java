package com.torlavex.festival.generalservices.drml;

import com.torlavex.festival.generalservices.drml.codec.impl.DrmlToPlainTextDecoder;
import com.torlavex.festival.generalservices.drml.codec.impl.PlainTextToDrmlEncoder;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Conversions between plain text and DRML values.
 */
public class DrmlTransformations {

	/**
	 * Only static conversions are offered here, so no instances are made.
	 */
	private DrmlTransformations() {
	}

	/**
	 * Escapes the text so that it stands as a DRML text value, e.g. "a < b" becomes "a &lt; b".
	 *
	 * @param plainText the text; null gives an empty value.
	 * @return the DRML value holding the text.
	 */
	public static DrmlValue transformPlainTextToDrmlValue(String plainText) {
		StringWriter drml = new StringWriter();
		// The encoder writes into the StringWriter, which is read out once encoding has consumed
		// the whole text.
		new PlainTextToDrmlEncoder(drml).encode(null == plainText ? null : new StringReader(plainText));
		return new DrmlValueImpl(drml.toString());
	}

	/**
	 * Extracts the text of a DRML value: the markup is dropped and escapes are resolved, e.g.
	 * "&lt;b&gt;x &amp;amp; y&lt;/b&gt;" as DRML gives "x &amp; y".
	 *
	 * @param drmlValue the value; null gives null.
	 * @return the plain text.
	 * @throws XMLStreamException if the value's stream cannot be closed
	 */
	public static String transformValueToPlainTextString(DrmlValue drmlValue) throws XMLStreamException {
		if (null == drmlValue) {
			return null;
		}
		StringWriter text = new StringWriter();
		XMLStreamReader reader = drmlValue.getXmlStream();
		try {
			new DrmlToPlainTextDecoder(text).decode(reader);
		} finally {
			// The reader is closed even when decoding throws. A failure while closing replaces any
			// decoding exception, because it is thrown from the finally block.
			reader.close();
		}
		return text.toString();
	}
}
