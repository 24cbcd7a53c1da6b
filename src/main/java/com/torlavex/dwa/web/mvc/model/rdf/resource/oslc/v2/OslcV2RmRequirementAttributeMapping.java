/*
 * Pairs each OSLC key for a single requirement with the display name of its source attribute and
 * its RDF property. The constructor does this by calling the inherited add once per key. TITLE and
 * SHORT_TITLE both use "Object Heading", so one attribute feeds two properties.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2;

import com.torlavex.dwa.web.mvc.model.rdf.resource.BaseAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;

/**
 * OSLC V2 mapping of General services VO's attribute display names to OSLC node
 */
public class OslcV2RmRequirementAttributeMapping extends BaseAttributeMapping {

	/**
	 * Each key's string value is spelled the same as its constant name.
	 */
	public static final String LAST_MODIFIED_ON = "LAST_MODIFIED_ON";
	public static final String CREATED_ON = "CREATED_ON";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String TITLE = "TITLE";
	public static final String SHORT_TITLE = "SHORT_TITLE";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String CONTRIBUTOR = "CONTRIBUTOR";
	public static final String IDENTIFIER = "IDENTIFIER";

	public OslcV2RmRequirementAttributeMapping() {
		add(LAST_MODIFIED_ON, "Last Modified Time", OslcDCTerms.modified);
		add(CREATED_ON, "Created On", OslcDCTerms.created);
		add(CREATED_BY, "Created By", OslcDCTerms.creator);
		add(TITLE, "Object Heading", OslcDCTerms.title);
		add(SHORT_TITLE, "Object Heading", OslcCore.shortTitle);
		add(DESCRIPTION, "Object Short Text", OslcDCTerms.description);
		add(CONTRIBUTOR, "Last Modified By", OslcDCTerms.contributor);
		// Only this mapping has IDENTIFIER, and it reads "Absolute Number"; the collection mapping
		// has no such key.
		add(IDENTIFIER, "Absolute Number", OslcDCTerms.identifier);
	}
}
