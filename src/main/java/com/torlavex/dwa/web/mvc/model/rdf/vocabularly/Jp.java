/*
 * Supplies a namespace as a resource, one class resource and five properties, each URI the
 * namespace with a local name appended; all are created once, when the class initializes.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Jp {

    private static final String nsPrefix = "jp";
    private static final String uri = "http://jazz.net/xmlns/prod/jazz/presentation/1.0/";
    private static final Model model = ModelFactory.createDefaultModel();

    public static String getNsPrefix() {
        return nsPrefix;
    }

    public static String getURI() {
        return uri;
    }

    /** class declarations */
    public static final Resource Namespace = model.createResource(uri);
    /**
     * A class term, unlike the bare namespace resource above it.
     */
    public static final Resource CompactRendering = model.createResource(uri + "CompactRendering");

    /** property declarations */
    public static final Property icon = model.createProperty(uri + "icon");
    public static final Property smallPreview = model.createProperty(uri + "smallPreview");
    public static final Property largePreview = model.createProperty(uri + "largePreview");
    /**
     * The underscore is part of the local name, so the URI carries it unchanged.
     */
    public static final Property preferred_width = model.createProperty(uri + "preferred_width");
    public static final Property preferred_height = model.createProperty(uri + "preferred_height");

}
