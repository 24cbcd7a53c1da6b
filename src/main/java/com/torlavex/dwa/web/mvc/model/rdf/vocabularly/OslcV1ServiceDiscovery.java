/*
 * Holds the version 1 discovery terms as Jena constants: two Resources and three Properties, built
 * from one namespace string on a private model. getNsPrefix and getURI return the oslc_disc prefix
 * and that namespace.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 *  Vocabularly definition for oslc_disc namespace for version 1.0
 * 
 */
public class OslcV1ServiceDiscovery {

    /** <p>The prefix used for the vocabulary namespace</p>*/ 
    private static final String nsPrefix = "oslc_disc";
    private static final String uri = "http://open-services.net/xmlns/discovery/1.0/";
    private static final Model model = ModelFactory.createDefaultModel();
    
    /**
     * <p>
     * The namespace of the vocabulary as a resource
     * </p>
     */
    public static final Resource Namespace = model.createResource( uri );
    public static final Resource ServiceProvider = model.createResource( uri+"ServiceProvider" ); 
    /**
     * These share local names with OslcCore.ServiceProvider and ServiceProviderCatalog but not the
     * namespace, so their URIs and constants differ.
     */
    public static final Resource ServiceProviderCatalog = model.createResource( uri+"ServiceProviderCatalog" ); 
    public static final Property entry = model.createProperty( uri+"entry" ); 
    public static final Property services = model.createProperty( uri+"services" ); 
    public static final Property details  = model.createProperty( uri+"details" ); 
    
    public static String getNsPrefix(){
    	return nsPrefix;
    }
    
    public static String getURI(){
    	return uri;
    }
    
}
