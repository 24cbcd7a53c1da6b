package com.torlavex.festival.generalservices.xmlutil;

/**
 * An element of a result document read by an {@link XmlResultIterator}.
 */
public interface ResultElement {

	/**
	 * @return the tag name of the element in the XML.
	 */
	String getXmlTag();
}
