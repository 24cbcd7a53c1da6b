/*
 * Renders a user record as RDF/XML. renderModel builds a Jena Model from the USER_RECORD entry
 * with OslcV2RdfResourceGenerator.getUserModel, serialises it with RDF_ABOUT_URL as the base URI
 * and prints it, logging it first when debug is enabled.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.festival.datamodel.impl.data.UserRecord;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2GetUserView extends OslcV2RdfXmlView
{

    public OslcV2GetUserView(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Model model = null;
        String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
        UserRecord userRecord = (UserRecord)modelMap.get("USER_RECORD");
        OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
        // Only the user record reaches the generator; the about URL is used just for
        // serialisation.
        model = oslcRdfResourceGenerator.getUserModel(userRecord);        
        String xml = serialiseModel(model, rdfAboutUrl);
        if(logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        response.getWriter().print(xml);
    }
}
