/*
 * Provides a prefix, a namespace, a resource for the namespace itself and one property, all fixed
 * at class initialization.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Calm {

    private static final String nsPrefix = "calm";
    private static final String uri = "http://jazz.net/xmlns/prod/jazz/calm/1.0/";
    /**
     * Used only as a factory for the static terms; creating them adds no statements to it.
     */
    private static final Model model = ModelFactory.createDefaultModel();

    public static String getNsPrefix() {
        return nsPrefix;
    }

    public static String getURI() {
        return uri;
    }

    /** class declarations */
    public static final Resource Namespace = model.createResource(uri);

    /** property declarations */
    public static final Property resource = model.createProperty(uri + "resource");

}
