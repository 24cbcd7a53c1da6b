/*
 * Defines the trs tracked-resource-set vocabulary as Jena constants. They cover the provider and
 * set types; the set's base, changeLog and cutoffEvent links; paging through nextPage; the
 * ChangeLog type with its changes and previous links; and the per-change changed and order
 * properties with the Creation, Modification and Deletion types. TrsV2 mirrors most of these under
 * another namespace.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class TrsV1 {
	private static final String nsPrefix = "trs";
	private static final String uri = "http://jazz.net/ns/trs#";
	
	
	/**
	 * Must come before every constant below, because static initialisers run top to bottom and a
	 * model declared later would still be null when they ran.
	 */
	private static final Model model = ModelFactory.createDefaultModel();
	
	public static final Resource Namespace               	= model.createResource(uri);
	public static final Property trackedResourceSet    		= model.createProperty(uri+"trackedResourceSet");
	public static final Resource TrackedResourceSetProvider = model.createResource(uri+"TrackedResourceSetProvider");
	
	public static final Resource TrackedResourceSet = model.createResource(uri+"TrackedResourceSet");
	public static final Property base            = model.createProperty(uri+"base");
	public static final Property changeLog       = model.createProperty(uri+"changeLog");
	public static final Property cutoffEvent     = model.createProperty(uri+"cutoffEvent");
	public static final Property nextPage        = model.createProperty(uri+"nextPage");
	
	public static final Resource ChangeLog   = model.createResource(uri+"ChangeLog");
	/**
	 * The name is plural here, while TrsV2 names the same link change.
	 */
	public static final Property changes     = model.createProperty(uri+"changes");
	public static final Property previous    = model.createProperty(uri+"previous");
	
	public static final Property changed   = model.createProperty(uri+"changed");
	public static final Property order           = model.createProperty(uri+"order");
	public static final Resource Creation   = model.createResource(uri+"Creation");
	public static final Resource Modification   = model.createResource(uri+"Modification");
	public static final Resource Deletion   = model.createResource(uri+"Deletion");
	
	
	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
	

}
