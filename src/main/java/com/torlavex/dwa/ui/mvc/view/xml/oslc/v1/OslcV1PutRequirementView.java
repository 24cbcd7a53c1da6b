package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import org.springframework.context.MessageSource;

/**
 * View implementation for serialising a PUT Requirement. Uses Jena API to 
 * generate RDF/XML. 
 *
 */

public class OslcV1PutRequirementView extends OslcV1GetRequirementView {

	/**
	 * Reuses the GET rendering unchanged, so a PUT responds with the requirement itself.
	 */
	public OslcV1PutRequirementView(MessageSource messageSource) {
		super(messageSource);
	}

}
