/*
 * Extends Jena's FOAF vocabulary, inheriting its constants and getURI, and adds an account
 * Property and the foaf prefix.
 */
package com.torlavex.dwa.web.mvc.model.rdf.vocabularly;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;

/**
 * Vocabulary definitions from http://xmlns.com/foaf/0.1/
 * 
 */
@SuppressWarnings("deprecation")
public class OslcV2Foaf extends FOAF {

    /** <p>The prefix used for the vocabulary namespace</p> */
	private static final String nsPrefix = "foaf";
	private static final Model model = ModelFactory.createDefaultModel();
    
    /**
     * Built from the inherited FOAF namespace; the superclass initializes first, so getURI is
     * ready here.
     */
    public static final Property account = model.createProperty( getURI()+"account");
 
    public static String getNsPrefix(){
    	return nsPrefix;
    }
}
