package com.torlavex.festival.generalservices.xmlutil;

/**
 * An attribute of a result document read by an {@link XmlResultIterator}.
 */
public interface ResultAttribute {

	/**
	 * @return the name of the attribute in the XML.
	 */
	String getXmlTag();
}
