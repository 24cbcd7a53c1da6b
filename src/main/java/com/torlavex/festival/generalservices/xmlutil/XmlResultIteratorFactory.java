package com.torlavex.festival.generalservices.xmlutil;

import com.torlavex.festival.generalservices.exception.InternalException;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** 
 * Returns XmlResultIterators that iterate over xml strings. 
 * The underlying implementation is a StAX parser.
 */
public class XmlResultIteratorFactory {

	/**
	 * Built once per factory instance with DTD and external entity support disabled, and reused
	 * for every iterator.
	 */
	private final XMLInputFactory inputFactory = PlatformXmlFactories.newXmlInputFactory();

	/**
	 * Returns an iterator over the xml read from the given reader.
	 */
	public XmlResultIterator getIterator(StringReader xmlString) {
		
		XMLStreamReader xmlReader = getXmlStreamReader(xmlString);
		// The constructor advances the reader straight away, so the returned iterator already sits
		// on the first element.
		return new XmlResultIteratorXlxp(xmlReader);
	}
	
	public XmlResultIterator getIterator(String xmlString) {
		
		StringReader ioString = new StringReader(xmlString);
		return getIterator(ioString);
	}
	
	private XMLStreamReader getXmlStreamReader(StringReader xmlString) {
		try {
			// Parse errors found later, during iteration, come from the iterator rather than from
			// this call.
			return inputFactory.createXMLStreamReader(xmlString);
		} catch (XMLStreamException ex) {
			throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, ex);
		}
	}
}
