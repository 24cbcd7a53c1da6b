/*
 * Builds the same keys as the single-requirement mapping in the same way, minus IDENTIFIER. The
 * display names are those of collection attributes, such as "Name" and "Description".
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2;

import com.torlavex.dwa.web.mvc.model.rdf.resource.BaseAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;

/**
 * OSLC V2 mapping of General services VO's attribute display names to OSLC node
 */
public class OslcV2RmRequirementCollectionAttributeMapping extends BaseAttributeMapping {
	
	public final static String LAST_MODIFIED_ON = "LAST_MODIFIED_ON";
	public final static String CREATED_ON = "CREATED_ON";
	public final static String CREATED_BY = "CREATED_BY";
	public final static String TITLE = "TITLE";
	public final static String SHORT_TITLE = "SHORT_TITLE";
	public final static String DESCRIPTION = "DESCRIPTION";
	public final static String CONTRIBUTOR = "CONTRIBUTOR";
	
    public OslcV2RmRequirementCollectionAttributeMapping() {
        add(LAST_MODIFIED_ON, "Last Modified Time", OslcDCTerms.modified);
        add(CREATED_ON, "Created On",OslcDCTerms.created);
        add(CREATED_BY, "Created By", OslcDCTerms.creator);
        // "Name" is used for both TITLE and SHORT_TITLE, so title and shortTitle carry the same
        // attribute.
        add(TITLE, "Name", OslcDCTerms.title);
        add(SHORT_TITLE, "Name", OslcCore.shortTitle);
        add(DESCRIPTION, "Description", OslcDCTerms.description);
        // Only TITLE, SHORT_TITLE and DESCRIPTION use different display names from the requirement
        // mapping.
        add(CONTRIBUTOR,"Last Modified By", OslcDCTerms.contributor);
    }
}
