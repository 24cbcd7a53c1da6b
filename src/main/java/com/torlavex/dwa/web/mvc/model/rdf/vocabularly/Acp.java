/*
 * Gives a prefix, a namespace and one Jena property, created from a private model when the class
 * initializes.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;

public class Acp {

    private static final String nsPrefix = "acp";
    private static final String uri = "http://jazz.net/ns/acp#";
    private static final Model model = ModelFactory.createDefaultModel();

    public static String getNsPrefix() {
        return nsPrefix;
    }

    public static String getURI() {
        return uri;
    }

    /** property declarations */
    public static final Property accessControl = model.createProperty(uri + "accessControl");
}
