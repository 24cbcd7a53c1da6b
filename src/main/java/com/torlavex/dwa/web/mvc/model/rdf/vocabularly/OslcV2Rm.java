/*
 * Defines the version 2 requirements terms as Jena constants, each the '#'-terminated namespace
 * plus a local name, created on a private model during class initialization. getNsPrefix returns
 * oslc_rm, the same prefix OslcV1Rm returns for its other namespace.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Vocabulary definitions from http://open-services.net/ns/rm#
 * 
 */
public class OslcV2Rm {

	/** <p> The prefix used for the vocabulary namespace</p> */
	private static final String nsPrefix = "oslc_rm";
	private static final String uri = "http://open-services.net/ns/rm#";
	private static final Model model = ModelFactory.createDefaultModel();
    
	/**
	 * The bare namespace as a Resource, with the '#' included, so it is not equal to any term
	 * below.
	 */
	public static final Resource Namespace = model.createResource( uri );
	public static final Resource Requirement = model.createResource( uri+"Requirement" ); 
	public static final Resource RequirementCollection = model.createResource( uri+"RequirementCollection" ); 
	public static final Resource ResponseInfo = model.createResource( uri+"ResponseInfo" ); 
	public static final Property uses = model.createProperty( uri+"uses" ); 
	public static final Property requirement = model.createProperty( uri+"requirement" ); 
	/**
	 * RequirementQuery is capitalised but created as a Property. Since a Jena Property is also a
	 * Resource, it can still serve as an object value.
	 */
	public static final Property RequirementQuery = model.createProperty( uri+"RequirementQuery" ); 
	public static final Property home = model.createProperty( uri+"home" ); 
	/**
	 * Several relation terms come in pairs, such as elaboratedBy and elaborates, but each is a
	 * separate URI. Nothing here links a pair, so a caller that writes one direction does not get
	 * the other.
	 */
	public static final Property elaboratedBy = model.createProperty( uri+"elaboratedBy" ); 
	public static final Property elaborates = model.createProperty( uri+"elaborates" ); 
	public static final Property specifiedBy = model.createProperty( uri+"specifiedBy" ); 
	public static final Property specifies = model.createProperty( uri+"specifies" ); 
	public static final Property affectedBy = model.createProperty( uri+"affectedBy" ); 
	public static final Property trackedBy = model.createProperty( uri+"trackedBy" ); 
	public static final Property implementedBy = model.createProperty( uri+"implementedBy" ); 
	public static final Property validatedBy = model.createProperty( uri+"validatedBy" ); 
	public static final Property satisfiedBy = model.createProperty( uri+"satisfiedBy" ); 
	public static final Property satisfies = model.createProperty( uri+"satisfies" ); 
	public static final Property decomposedBy = model.createProperty( uri+"decomposedBy" ); 
	public static final Property decomposes = model.createProperty( uri+"decomposes" ); 
	public static final Property constrainedBy = model.createProperty( uri+"constrainedBy" ); 
   
    public static String getNsPrefix(){
    	return nsPrefix;
    }
    
    public static String getURI(){
    	return uri;
    }
}
