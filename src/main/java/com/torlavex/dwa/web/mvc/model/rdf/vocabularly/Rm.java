/*
 * Defines the rm vocabulary as Jena constants. The resources are the project, module and
 * applied-view types, and the properties cover soft deletion, primary text, pictures, applied-view
 * links and the tracked resource set provider. Each URI is the base URI followed by a local name;
 * Module, for example, is the base URI plus Module.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

public class Rm {
	private static   final String nsPrefix = "rm";
	private static   final String uri      = "http://jazz.net/ns/rm#";
	/**
	 * Declared ahead of the constants so that it exists when their static initialisers run. It
	 * serves only to create the Resource and Property objects.
	 */
	private static   final Model model = ModelFactory.createDefaultModel();
	public static final Resource Namespace     =model.createResource(uri);
	public static final Resource DoorsProject  =model.createResource(uri+"DoorsProject");
	public static final Resource Module        =model.createResource(uri+"Module");
	
	public static final Resource AppliedView    =model.createResource(uri+"AppliedView");
	public static final Property softDeleted           = model.createProperty(uri+"softDeleted");
	public static final Property primaryText           = model.createProperty(uri+"primaryText");
	public static final Property insight_rri1          = model.createProperty(uri+"reporting-rr11");
	public static final Property picture               = model.createProperty(uri+"picture");
	public static final Property isAppliedViewOf       = model.createProperty(uri+"isAppliedViewOf");
	
	/**
	 * Has the same local name as the RdmRdf property but sits under the rm namespace, so the two
	 * are distinct Properties.
	 */
	public static final Property trackedResourceSetProvider = model.createProperty(uri+"trackedResourceSetProvider");
	
	public static String getNsPrefix() {
		return nsPrefix;
	}

	public static String getURI() {
		return uri;
	}
}
