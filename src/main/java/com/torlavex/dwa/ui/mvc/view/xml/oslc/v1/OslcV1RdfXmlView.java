package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.http.HttpView;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v1.OslcV1RdfUtils;
import com.torlavex.festival.generalservices.util.RdfUtils;

import org.springframework.context.MessageSource;

/**
 * Abstract view implementation for serialising RDF using the Jena API to 
 * generate RDF/XML. Adds additional functionality specific to RDF/XML. 
 *
 */

public abstract class OslcV1RdfXmlView extends HttpView {


	public OslcV1RdfXmlView(MessageSource messageSource) {
		super(messageSource);
	}
	
	/**
	 * The base URI may be null, as the error view passes it.
	 */
	protected static String serialiseModel(Model model, String baseUri) {
		
		String xml = RdfUtils.serialiseModel(model, baseUri);

    	// Strip the rdf:RDF wrapper from the root element.
        xml = OslcV1RdfUtils.stripRdfXmlFromRootElement(xml);

    	return xml;
	}

}
