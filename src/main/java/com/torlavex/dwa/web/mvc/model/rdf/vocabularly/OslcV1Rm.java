/*
 * Defines the version 1 requirements terms as Jena Resources and Properties. Each is the namespace
 * string plus a local name, created once on a private model when the class initializes. The class
 * uses the same oslc_rm prefix as OslcV2Rm but a different namespace, so the prefix alone does not
 * show which version a term belongs to.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 *  Vocabulary definitions from http://open-services.net/xmlns/rm/1.0
 * 
 */
public class OslcV1Rm {

    /**<p>The prefix used for the vocabulary namespace</p>*/ 
    private static final String nsPrefix = "oslc_rm";
    /**
     * This namespace ends in '/', unlike the '#' of OslcV2Rm. Terms with the same local name in
     * the two classes, such as Requirement, therefore have different URIs and are not equal.
     */
    private static final String uri = "http://open-services.net/xmlns/rm/1.0/";
    /**
     * The model must stay above every constant, because the constants call it while static fields
     * initialize in textual order.
     */
    private static final Model model = ModelFactory.createDefaultModel();
    
    /**
     * <p>
     * The namespace of the vocabulary as a resource
     * </p>
     */
    public static final Resource Namespace = model.createResource( uri );
    public static final Resource ServiceDescriptor = model.createResource( uri+"ServiceDescriptor" ); 
    public static final Resource Contributor = model.createResource( uri+"Contributor" ); 
    public static final Resource Home = model.createResource( uri+"Home" ); 
    public static final Resource RmServiceProviders = model.createResource( uri+"RmServiceProviders" ); 
    public static final Resource Requirement = model.createResource( uri+"Requirement" ); 
    public static final Resource RequirementCollection = model.createResource( uri+"RequirementCollection" ); 
    public static final Resource Dialog = model.createResource( uri+"Dialog" ); 
    public static final Resource Factory = model.createResource( uri+"Factory" ); 
    /**
     * Dialog and Error share local names with OslcCore terms but sit in this namespace, so they
     * never equal the OslcCore constants.
     */
    public static final Resource Error = model.createResource( uri+"Error" ); 
    public static final Property requirementFactory = model.createProperty( uri+"requirementFactory" ); 
    public static final Property factory = model.createProperty( uri+"factory" ); 
    public static final Property requirementCreationDialog = model.createProperty( uri+"requirementCreationDialog" ); 
    public static final Property requirementSelectionDialog = model.createProperty( uri+"requirementSelectionDialog" ); 
    public static final Property requirementCollectionSelectionDialog = model.createProperty( uri+"requirementCollectionSelectionDialog" ); 
    public static final Property statusCode = model.createProperty( uri+"statusCode" ); 
    public static final Property message = model.createProperty( uri+"message" ); 
    public static final Property url = model.createProperty( uri+"url" ); 
    public static final Property rel = model.createProperty( uri+"rel" ); 
    public static final Property hintWidth = model.createProperty( uri+"hintWidth" ); 
    public static final Property hintHeight = model.createProperty( uri+"hintHeight" ); 
    public static final Property widget = model.createProperty( uri+"widget" ); 
    public static final Property icon = model.createProperty( uri+"icon" ); 
    /**
     * home and Home differ only in case, which is part of the URI, so one is a Property and the
     * other is a separate Resource.
     */
    public static final Property home = model.createProperty( uri+"home" ); 
    public static final Property application = model.createProperty( uri+"application" ); 
    public static final Property rmServiceProviders = model.createProperty( uri+"rmServiceProviders" ); 
    
    public static String getNsPrefix(){
    	return nsPrefix;
    }
    
    public static String getURI(){
    	return uri;
    }

}
