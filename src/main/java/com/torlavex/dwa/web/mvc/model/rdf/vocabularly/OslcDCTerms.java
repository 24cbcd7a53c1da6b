/*
 * Declares Dublin Core terms as shared Jena Property constants on one private model, each built
 * from the namespace string plus a local name. The class is abstract and has no prefix of its own.
 * OslcV1DCTerms and OslcV2DCTerms inherit the same constants and each adds a static getNsPrefix,
 * so the same URIs are written under dc or dcterms depending on which subclass a caller names.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * Vocabulary definitions from http://purl.org/dc/terms/
 * 
 */
public abstract class OslcDCTerms {

	/**
	 * <p>
	 * The namespace of the vocabulary as a string
	 * </p>
	 */
	private static final String uri = "http://purl.org/dc/terms/";
	/**
	 * The model must come before the constants, which call it during class initialization in
	 * textual order.
	 */
	private static final Model model = ModelFactory.createDefaultModel();

	/**
	 * <p>
	 * The namespace of the vocabulary as a resource
	 * </p>
	 */
	public static final Resource Namespace = model.createResource(uri);

	/**
	 * The namespace ends in '/', so each term is that string with its local name appended
	 * directly.
	 */
	public static final Property title = model.createProperty(uri + "title");
	public static final Property creator = model.createProperty(uri + "creator");
	public static final Property subject = model.createProperty(uri + "subject");
	public static final Property description = model.createProperty(uri + "description");
	public static final Property publisher = model.createProperty(uri + "publisher");
	public static final Property contributor = model.createProperty(uri + "contributor");
	public static final Property date = model.createProperty(uri + "date");
	public static final Property type = model.createProperty(uri + "type");
	public static final Property format = model.createProperty(uri + "format");
	public static final Property identifier = model.createProperty(uri + "identifier");
	public static final Property source = model.createProperty(uri + "source");
	public static final Property language = model.createProperty(uri + "language");
	public static final Property relation = model.createProperty(uri + "relation");
	public static final Property coverage = model.createProperty(uri + "coverage");
	public static final Property rights = model.createProperty(uri + "rights");
	public static final Property created = model.createProperty(uri + "created");
	public static final Property modified = model.createProperty(uri + "modified");
	public static final Property references = model.createProperty(uri + "references");
	public static final Property isReferencedBy = model.createProperty(uri + "isReferencedBy");
	public static final Property isPartOf = model.createProperty(uri + "isPartOf");
    
    /**
     * There is no getNsPrefix here. Because the subclass versions are static, the one used is
     * chosen by the class named at compile time, not by any object.
     */
    public static String getURI(){
    	return uri;
    }
}
