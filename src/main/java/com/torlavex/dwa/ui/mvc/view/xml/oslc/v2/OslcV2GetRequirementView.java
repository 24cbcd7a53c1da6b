/*
 * Renders a single requirement as RDF/XML. renderModel takes the requirement, its shape, the query
 * definition, the access context and the project area from the model map, and has an
 * OslcV2RdfResourceGeneratorOptimised build a Jena Model from them. It serialises the model with
 * RDF_ABOUT_URL as the base URI and prints it. The POST and PUT requirement views reuse this
 * method.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGeneratorOptimised;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2GetRequirementView extends OslcV2RdfXmlView
{

	public OslcV2GetRequirementView(MessageSource messageSource)
    {
        super(messageSource);
    }
    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Model model = null;
        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
        Shapes shape = (Shapes)modelMap.get("SHAPE"); 
        OslcV2Requirement requirement = (OslcV2Requirement) modelMap.get("REQUIREMENT");
        // Unlike the collection view, the whole query object goes to the generator, and it is cast
        // to DoorsQueryWriter, so a value of another type fails with ClassCastException.
        DoorsQueryWriter query = (DoorsQueryWriter) modelMap.get("QUERY_DEFINITION");         
        String accessContext = (String) modelMap.get("ACCESS_CONTEXT");
        String projectArea = (String) modelMap.get("PROJECT_AREA");
        OslcV2RdfResourceGeneratorOptimised oslcRdfResourceGenerator = new OslcV2RdfResourceGeneratorOptimised();
        model = oslcRdfResourceGenerator.getRequirementModel(requirement, shape, query, accessContext, projectArea);          
        String xml = serialiseModel(model, rdfAboutUrl);
        if(logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        response.getWriter().print(xml);
    }
}
