package com.torlavex.festival.generalservices.oslc.constants.vocabularies;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

/**
 * Terms of the DOORS RDF vocabulary (beside the attribute vocabulary
 * http://jazz.net/ns/rm/doors/attribute#).
 */
public class DOORS {

	/**
	 * Each property URI is this namespace followed by its local name, for example NS +
	 * "externalLinkIn".
	 */
	public static final String NS = "http://jazz.net/ns/rm/doors#";

	/** Link type of an incoming external link. */
	public static final Property externalLinkIn = ResourceFactory.createProperty(NS, "externalLinkIn");

	/** Link type of an outgoing external link. */
	public static final Property externalLinkOut = ResourceFactory.createProperty(NS, "externalLinkOut");

	/**
	 * Exposes the namespace in the style of Jena vocabulary classes.
	 */
	public static String getURI() {
		return NS;
	}
}
