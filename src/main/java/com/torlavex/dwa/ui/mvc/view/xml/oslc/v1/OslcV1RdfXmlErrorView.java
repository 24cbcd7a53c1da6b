/*
 * Writes an HTTP error as RDF/XML. writeError builds a Jena model holding one resource typed as
 * the RM error class, with the numeric status code and the message as literal properties. The
 * shared RDF/XML routine serialises the model, and the result is printed to the supplied writer.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.mvc.view.http.HttpErrorView;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;

import org.springframework.context.MessageSource;

/**
 * View implementation for an error in the RDF/XML domain model. Uses Jena API to 
 * generate RDF/XML. 
 *
 */

public class OslcV1RdfXmlErrorView extends HttpErrorView {

	public OslcV1RdfXmlErrorView(MessageSource messageSource) {
		super(messageSource);
	}
	
	@Override
	protected void writeError(PrintWriter writer, WebConstants.HttpStatusCode httpStatusCode, String msg, String globalisedExtendedMsg) throws Exception {
		
		// globalisedExtendedMsg is not included in the output.

    	Model model = ModelFactory.createDefaultModel();
    	model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
    	// createResource with no URI makes a blank node, and the serialisation below is given a
    	// null base URI.
    	Resource error = model.createResource();
    	error.addProperty(RDF.type, OslcV1Rm.Error);
        error.addProperty(OslcV1Rm.statusCode, Integer.toString(httpStatusCode.getHttpStatusCode()));
        error.addProperty(OslcV1Rm.message, msg);

    	String xml = OslcV1RdfXmlView.serialiseModel(model, null);
    	writer.print(xml);
	}

}
