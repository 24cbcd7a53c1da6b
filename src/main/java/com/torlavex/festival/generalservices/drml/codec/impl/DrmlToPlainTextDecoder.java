package com.torlavex.festival.generalservices.drml.codec.impl;

import com.torlavex.festival.generalservices.drml.codec.DrmlDecoder;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * 
 * Decoder that takes a DRML XMLStreamReader and writes the
 * combined plain text (i.e. with XML escapes removed)
 * extracted from the drml xml to a Writer.
 * 
 */
public class DrmlToPlainTextDecoder implements DrmlDecoder
{

	private Writer outputWriter;

	/**
	 * Constructor
     * @param outputWriter
	 */
	public DrmlToPlainTextDecoder(Writer outputWriter)
	{
        this.outputWriter = outputWriter;
	}

	/* (non-Javadoc)
	 * @see com.torlavex.festival.generalservices.drml.codec.DrmlDecoder#decode(javax.xml.stream.XMLStreamReader)
	 */
	@Override
	public void decode(XMLStreamReader inputStream)
	{
		// Both checked failures are rethrown unchecked, so callers of decode see only
		// InternalException.
		try
		{
			copyAndTransformStreams(inputStream, this.outputWriter);
		}
		catch (IOException ioe)
		{
			throw new InternalException(ioe);
		}
		catch (XMLStreamException xse)
		{
			throw new InternalException(xse);
		}
	}

	private void copyAndTransformStreams(final XMLStreamReader inputIterator, final Writer outWriter)
		throws IOException, XMLStreamException
	{
		int event;
		// Reads until END_DOCUMENT, so the reader is consumed and positioned at the end when this
		// returns.
		while ((event = inputIterator.next()) != XMLStreamConstants.END_DOCUMENT)
		{
			switch (event)
			{
				// Only character and whitespace events are written, so element markup is dropped
				// and entity escapes arrive already resolved.
				case XMLStreamConstants.CHARACTERS :
				case XMLStreamConstants.SPACE :
					// Writes from the reader's shared buffer using its start and length, because
					// the buffer can be larger than the current text event.
					outWriter.write(inputIterator.getTextCharacters(), inputIterator.getTextStart(), inputIterator.getTextLength());
					break;
				default :
				// ignore other events
			}
		}
	}

}
