package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import org.springframework.context.MessageSource;

/**
 * View implementation for serialising a PUT Requirement collection. Uses Jena API to 
 * generate RDF/XML.
 *
 */

public class OslcV1PutRequirementCollectionView extends OslcV1GetRequirementCollectionView {

	/**
	 * Reuses the GET collection rendering unchanged, so a PUT responds with the updated
	 * collection.
	 */
	public OslcV1PutRequirementCollectionView(MessageSource messageSource) {
		super(messageSource);
	}

}
