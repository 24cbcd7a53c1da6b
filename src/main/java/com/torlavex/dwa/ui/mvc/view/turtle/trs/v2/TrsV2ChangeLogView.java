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
 * TRS 2.0 Tracked Resource Set Change Log view, rendered as Turtle.
 */
public class TrsV2ChangeLogView extends TrsView {

  public TrsV2ChangeLogView(MessageSource messageSource) {
    super(messageSource);
  }

  protected void renderModel(Map model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String rdfXml = "";
    // HEAD requests skip building the change log, leaving an empty string as the body.
    if (!request.getMethod().equalsIgnoreCase("HEAD")) {
      rdfXml = getTrackedResourceSet(model);
    }

    if (logger.isDebugEnabled()) {
      logResponse(request, response, rdfXml);
    }

    // Return the Response
    response.getWriter().print(rdfXml);
  }

  /**
   * Generate ChangeLog based on the model supplied.
   * 
   * @param model
   *          The model from the @ModelAttribute.
   * @return String of Turtle
   */
  private String getTrackedResourceSet(Map model) {

    String rdfAboutUrl = (String) model.get("RDF_ABOUT_URL");

    // Uses the change-log variant of the helper, not the plain tracked resource set, so this view
    // differs from TrsV2ResourceSetView only here.
    Model unwrappedModel = TrsV2ViewHelper.getTrackedResourceSetForChangeLog(model);
    String rdfXml = super.serialiseModel(unwrappedModel, rdfAboutUrl, RdfUtils.RdfFormat.TURTLE);

    return rdfXml;
  }
}
