/*
 * Answers requirement creation by setting the Location header to RDF_ABOUT_URL, then rendering the
 * requirement exactly as the GET view does.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2PostRequirementFactoryView extends OslcV2GetRequirementView
{

    public OslcV2PostRequirementFactoryView(MessageSource messageSource)
    {
        super(messageSource);
    }
    
    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
        // Set before super writes the body, because headers are ignored once the response is
        // committed.
        response.setHeader("Location", rdfAboutUrl);
        super.renderModel(modelMap, request, response);
    }
}
