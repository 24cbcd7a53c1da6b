/*
 * Base class for the RDF/XML views. It passes the message source to HttpView and offers
 * serialiseModel, which hands a Jena Model and a base URI to RdfUtils.serialiseModel and returns
 * the text.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.http.HttpView;
import com.torlavex.festival.generalservices.util.RdfUtils;

import org.springframework.context.MessageSource;

public abstract class OslcV2RdfXmlView extends HttpView
{
	public OslcV2RdfXmlView(MessageSource messageSource)
	{
	    super(messageSource);
	}
	
     protected static String serialiseModel(Model model, String baseUri)
     {
         String xml = RdfUtils.serialiseModel(model, baseUri);
         return xml;
         
     }
}
