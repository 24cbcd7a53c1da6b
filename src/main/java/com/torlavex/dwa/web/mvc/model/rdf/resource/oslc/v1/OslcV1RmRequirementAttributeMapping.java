/*
 * Registers six OSLC RM attribute keys, each paired with a DOORS display name and a Dublin Core
 * property. The generator resolves these keys through getDisplayName, e.g. TITLE to "Object
 * Heading", the same name its inbound title edits target.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1;

import com.torlavex.dwa.web.mvc.model.rdf.resource.BaseAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;

public class OslcV1RmRequirementAttributeMapping extends BaseAttributeMapping
{

    public static final String LAST_MODIFIED_ON = "LAST_MODIFIED_ON";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String CREATED_BY = "CREATED_BY";
    public static final String TITLE = "TITLE";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String CONTRIBUTOR = "CONTRIBUTOR";

    public OslcV1RmRequirementAttributeMapping()
    {
        add(LAST_MODIFIED_ON, "Last Modified On", OslcDCTerms.modified);
        add(CREATED_ON, "Created On", OslcDCTerms.created);
        add(CREATED_BY, "Created By", OslcDCTerms.creator);
        add(TITLE, "Object Heading", OslcDCTerms.title);
        add(DESCRIPTION, "Object Short Text", OslcDCTerms.description);
        // The contributor property is backed by the "Last Modified By" attribute.
        add(CONTRIBUTOR, "Last Modified By", OslcDCTerms.contributor);
    }
}
