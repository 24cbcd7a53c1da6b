/*
 * Mirrors TrsV1 under the trs2 prefix and a separate base URI. It produces Jena constants for the
 * tracked resource set provider and set types, their base, changeLog and cutoffEvent links, the
 * ChangeLog type, and change entries with changed, order and the Creation, Modification and
 * Deletion types. It has no nextPage property.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class TrsV2 {
	private static final String nsPrefix = "trs2";
	private static final String uri = "http://open-services.net/ns/core/trs#";
	
	/**
	 * Kept above the constants for the same reason as in TrsV1: a static model declared later
	 * would be null while they initialise.
	 */
	private static final Model model = ModelFactory.createDefaultModel();
	public static final Resource Namespace                  = model.createResource(uri);
	public static final Property trackedResourceSet    		= model.createProperty(uri+"trackedResourceSet");
	public static final Resource TrackedResourceSetProvider = model.createResource(uri+"TrackedResourceSetProvider");
	
	public static final Resource TrackedResourceSet 		= model.createResource(uri+"TrackedResourceSet");
	public static final Property base            			= model.createProperty(uri+"base");
	public static final Property changeLog       			= model.createProperty(uri+"changeLog");
	public static final Property cutoffEvent     			= model.createProperty(uri+"cutoffEvent");
	
	public static final Resource ChangeLog 					= model.createResource(uri+"ChangeLog");
	/**
	 * Singular here, unlike TrsV1.changes. Because the namespaces differ, a Property from one
	 * class never equals the same-named Property from the other.
	 */
	public static final Property change     				= model.createProperty(uri+"change");
	public static final Property previous   			 	= model.createProperty(uri+"previous");
	
	public static final Property changed   					= model.createProperty(uri+"changed");
	public static final Property order           			= model.createProperty(uri+"order");
	
	
	public static final Resource Creation 				   = model.createResource(uri+"Creation");
	public static final Resource Modification               = model.createResource(uri+"Modification");
	public static final Resource Deletion                   = model.createResource(uri+"Deletion");
	
	
	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
	

}
