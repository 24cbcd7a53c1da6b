/*
 * Supplies one namespace of this vocabulary as a resource and four properties, each URI built by
 * appending the field's local name to the namespace.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class DoorsV1 {

    /**
     * DoorsV2 uses the same prefix string with a different namespace, so one Jena prefix mapping
     * can bind it to only one of the two at a time.
     */
    private static final String nsPrefix = "doors";
    private static final String uri = "http://jazz.net/doors/xmlns/prod/jazz/doors/1.0/";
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
    public static final Property attrVal = model.createProperty(uri + "attrVal");
    public static final Property attrDef = model.createProperty(uri + "attrDef");
    public static final Property baseType = model.createProperty(uri + "baseType");
    public static final Property name = model.createProperty(uri + "name");
}
