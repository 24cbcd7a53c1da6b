/*
 * Renders an OSLC Publisher description as RDF/XML. renderModel gets the serialised text from
 * getPublisher, logs it when debug logging is on, then prints it to the response writer.
 * getPublisher reads five string values from the Spring model, builds a fresh Jena model with two
 * namespace prefixes, and attaches a type, icon, identifier, description and title to one resource
 * named by RDF_ABOUT_URL before passing it to the inherited serialiser.
 */
package com.torlavex.dwa.ui.mvc.view.xml.jazz;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.ui.mvc.view.xml.oslc.v2.OslcV2RdfXmlView;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Jazz Publisher view built from the model values with prefix and namespaces
 * assignment.
 */
public class GetJazzPublisherView extends OslcV2RdfXmlView {

  public GetJazzPublisherView(MessageSource messageSource) {
    super(messageSource);
  }

  protected void renderModel(Map model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    // The body is built and printed for every HTTP method, HEAD included, since no method check is
    // made here.
    String rdfXml = getPublisher(model);

    if (logger.isDebugEnabled()) {
      logResponse(request, response, rdfXml);
    }

    // Return the Response
    response.getWriter().print(rdfXml);
  }

  private String getPublisher(Map model) {

    // Each value is cast straight to String, so a missing key gives null and a non-String value
    // throws ClassCastException.
    String rdfAboutUrl = (String) model.get("RDF_ABOUT_URL");
    String icon = (String) model.get("ICON");
    String identifier = (String) model.get("IDENTIFIER");
    String title = (String) model.get("TITLE");
    String description = (String) model.get("DESCRIPTION");

    Model unwrappedModel = ModelFactory.createDefaultModel();
    // The prefix name comes from OslcV1DCTerms while the namespace URI comes from OslcDCTerms, so
    // the output binds that prefix to OslcDCTerms's URI.
    unwrappedModel.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
    unwrappedModel.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());

    // OSLC Publisher
    Resource resPublisher = unwrappedModel.createResource(rdfAboutUrl);
    resPublisher.addProperty(RDF.type, OslcCore.Publisher);
    // The icon is added as a resource node (a URI reference), while identifier, description and
    // title below are added as plain literals.
    resPublisher.addProperty(OslcCore.icon, unwrappedModel.createResource(icon));
    resPublisher.addProperty(OslcV2DCTerms.identifier, identifier);
    resPublisher.addProperty(OslcV2DCTerms.description, description);
    resPublisher.addProperty(OslcV2DCTerms.title, title);

    // Serialise the model for the Response
    String rdfXml = super.serialiseModel(unwrappedModel, rdfAboutUrl);
    
    return rdfXml;
  }
}
