/*
 * Registers four attributes for OSLC v1 requirement collections in the constructor, pairing each
 * key constant with a display label and an OslcDCTerms property; TITLE is labelled "Name" rather
 * than "Title".
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1;

import com.torlavex.dwa.web.mvc.model.rdf.resource.BaseAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;

public class OslcV1RmRequirementCollectionAttributeMapping extends BaseAttributeMapping{
	
	public static final String LAST_MODIFIED_ON = "LAST_MODIFIED_ON";
	public static final String CREATED_ON = "CREATED_ON";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String TITLE = "TITLE";
	
	public OslcV1RmRequirementCollectionAttributeMapping(){
		add(LAST_MODIFIED_ON, "Last Modified On", OslcDCTerms.modified);
		add(CREATED_ON, "Created On", OslcDCTerms.created);
		add(CREATED_BY, "Created By", OslcDCTerms.creator);
		add(TITLE, "Name", OslcDCTerms.title);
		
	}
}
