/*
 * Contract for turning an XML service description string into an OslcServiceDescription.
 */
package com.torlavex.festival.oslcservices.oslc.discovery;

public interface OslcServiceDescriptionParser {

	OslcServiceDescription parseServiceDescriptionDocument(String xmlString);

}
