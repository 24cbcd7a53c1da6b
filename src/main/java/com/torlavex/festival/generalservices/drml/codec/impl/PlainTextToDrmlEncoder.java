/*
 * Escapes plain text into DRML text by copying characters one at a time from a Reader to the
 * Writer given at construction, replacing the five XML-special characters with entity references.
 */
package com.torlavex.festival.generalservices.drml.codec.impl;

import com.torlavex.festival.generalservices.drml.codec.DrmlEncoder;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * 
 * Encoder that escapes a plain text value to produce a DRML text value.
 * 
 * 
 */
public class PlainTextToDrmlEncoder implements DrmlEncoder
{

	private Writer outputWriter;

	/**
	 * Constructor
     * @param outputWriter
	 */
	public PlainTextToDrmlEncoder(Writer outputWriter)
	{
		this.outputWriter = outputWriter;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.festival.generalservices.drml.codec.DrmlEncoder#encode(java
	 * .io.Reader)
	 */
	@Override
	public void encode(Reader inputReader)
	{
		try
		{
		  // The writer is neither flushed nor closed here, so the caller keeps it; an IOException
		  // from either stream surfaces as an InternalException.
		  writeEscaped(inputReader, outputWriter);
		}
		catch (IOException ioe)
		{
			throw new InternalException(ioe);
		}
    }

	private static void writeEscaped(Reader inReader, Writer outWriter) throws IOException
	{
		// A null reader writes nothing and returns normally.
		if (null == inReader)
			return;

		int charRead = -1;
		while ((charRead = inReader.read()) != -1)
		{
			switch (charRead)
			{
				case '&' :
					outWriter.write("&amp;");
					break;
				case '<' :
					outWriter.write("&lt;");
					break;
				case '>' :
					outWriter.write("&gt;");
					break;
				case '"' :
					outWriter.write("&quot;");
					break;
				case '\'' :
					outWriter.write("&apos;");
					break;
				default :
					// Any other character, including each half of a surrogate pair, is written
					// unchanged; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
					outWriter.write(charRead);
					break;
			}
		}
	}
}
