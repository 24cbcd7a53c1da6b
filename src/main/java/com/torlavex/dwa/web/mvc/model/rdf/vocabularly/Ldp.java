/*
 * Supplies a namespace resource, a container class resource and four properties from a linked-data
 * namespace, each formed by appending a local name to the namespace string.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Ldp {

    private static final String nsPrefix = "ldp";
    /**
     * Ends in '#', so each term below becomes a fragment of this namespace.
     */
    private static final String uri = "http://www.w3.org/ns/ldp#";
    private static final Model model = ModelFactory.createDefaultModel();

    public static String getNsPrefix() {
        return nsPrefix;
    }

    public static String getURI() {
        return uri;
    }

    /** class declarations */
    public static final Resource Namespace = model.createResource(uri);
    public static final Resource DirectContainer = model.createResource(uri + "DirectContainer");

    /** property declarations */
    public static final Property membershipResource = model.createProperty(uri + "membershipResource");
    public static final Property hasMemberRelation = model.createProperty(uri + "hasMemberRelation");
    public static final Property member = model.createProperty(uri + "member");
    /**
     * Created after the model field, as every term here must be, since static fields initialize in
     * order.
     */
    public static final Property nextPage = model.createProperty(uri + "nextPage");

}
