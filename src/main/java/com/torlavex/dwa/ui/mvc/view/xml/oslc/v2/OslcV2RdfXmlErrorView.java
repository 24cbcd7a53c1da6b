/*
 * Writes an HTTP error as an OSLC Error resource in RDF/XML. The writeError override of
 * HttpErrorView builds a Model with one blank oslc Error node that carries the numeric status code
 * and the message. It adds the details as extendedError only when they contain text, then prints
 * the serialised model to the given writer.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.mvc.view.http.HttpErrorView;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

public class OslcV2RdfXmlErrorView extends HttpErrorView
{

    public OslcV2RdfXmlErrorView(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void writeError(PrintWriter writer, WebConstants.HttpStatusCode httpStatusCode, String errorMsg, String details) throws Exception
    {
        Model model = ModelFactory.createDefaultModel();
        model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
        Resource error = model.createResource();
        error.addProperty(RDF.type, OslcCore.Error);
        // The code is stored as a plain string literal of its number, so a code of 404 becomes the
        // literal 404.
        error.addProperty(OslcCore.statusCode, Integer.toString(httpStatusCode.getHttpStatusCode()));
        error.addProperty(OslcCore.message, errorMsg);
        // hasText is false for null, empty and whitespace-only details, so none of these produce
        // an extendedError property.
        if(StringUtils.hasText(details))
        {
            error.addProperty(OslcCore.extendedError, details);
        }
        String xml = OslcV2RdfXmlView.serialiseModel(model, null);//Error response doesn't need base URI,so it is set to null 
        writer.print(xml);
        
    }
    
}
