package com.torlavex.dwa.ui.mvc.view.turtle.trs.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.TrsV2ViewHelper;
import com.torlavex.dwa.ui.mvc.view.TrsView;
import com.torlavex.festival.generalservices.util.RdfUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * TRS 2.0 base view, rendered as Turtle.
 */
public class TrsV2BaseView extends TrsView {

  public TrsV2BaseView(MessageSource messageSource) {
    super(messageSource);
  }

  protected void renderModel(Map model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String rdfXml = "";
    // HEAD requests skip building and serialising the base, so the body stays empty while the same
    // headers and writer path are used.
    if (!request.getMethod().equalsIgnoreCase("HEAD")) {
      rdfXml = getBase(model);
    }

    if (logger.isDebugEnabled()) {
      logResponse(request, response, rdfXml);
    }

    // Return the Response
    response.getWriter().print(rdfXml);
  }

  /**
   * Generate Base based on the model supplied.
   * 
   * @param model
   *          The model from the @ModelAttribute.
   * @return String of Turtle
   */
  private String getBase(Map model) {

    String rdfAboutUrl = (String) model.get("RDF_ABOUT_URL");
    
    // The helper builds the Jena model from the map; serialisation uses RDF_ABOUT_URL as the base
    // URI, in Turtle rather than RDF/XML.
    Model unwrappedModel = TrsV2ViewHelper.getBase(model);
    String rdfXml = super.serialiseModel(unwrappedModel, rdfAboutUrl, RdfUtils.RdfFormat.TURTLE);
      
    return rdfXml;
  }
}
