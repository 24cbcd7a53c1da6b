/*
 * Renders an empty body: getJazzRegistration returns an empty string, which renderModel logs at
 * debug level and prints to the response writer.
 */
package com.torlavex.dwa.ui.mvc.view.xml.jazz;

import com.torlavex.dwa.ui.mvc.view.xml.oslc.v2.OslcV2RdfXmlView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Jazz Registration view; renders an empty response body.
 */
public class GetJazzRegistrationView extends OslcV2RdfXmlView {

  public GetJazzRegistrationView(MessageSource messageSource) {
    super(messageSource);
  }

  protected void renderModel(Map model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String rdfXml = getJazzRegistration(model);

    if (logger.isDebugEnabled()) {
      logResponse(request, response, rdfXml);
    }

    // Return the Response
    response.getWriter().print(rdfXml);
  }
  
  private String getJazzRegistration(Map model) {
    // The model argument is never read, so values put in it by the controller have no effect on
    // the output.
    String rdfXml = "";
    return rdfXml;
   }

}
