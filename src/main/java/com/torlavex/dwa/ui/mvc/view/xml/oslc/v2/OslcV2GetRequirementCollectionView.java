/*
 * Renders a requirement collection as RDF/XML. renderModel reads the collection, its member set,
 * shape, query, access context and project area from the controller's model map. It has an
 * OslcV2RdfResourceGeneratorOptimised build a Jena Model from them, then serialises it with
 * RDF_ABOUT_URL as the base URI through the inherited serialiseModel. The text is logged when
 * debug is on, then printed to the response writer.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.query.QueryWriter;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGeneratorOptimised;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2GetRequirementCollectionView extends OslcV2RdfXmlView
{
	public OslcV2GetRequirementCollectionView(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");
        // The query must be present, because only its property selection is passed on below; a
        // missing QUERY_DEFINITION entry makes query.getProperties() throw a NullPointerException.
        QueryWriter query = (QueryWriter) modelMap.get("QUERY_DEFINITION");
        OslcV2RdfResourceGeneratorOptimised oslcV2RdfResourceGeneratorOptimised = new OslcV2RdfResourceGeneratorOptimised();
        Shapes shape = (Shapes)modelMap.get("SHAPE");
        OslcV2RequirementCollection requirementCollection = (OslcV2RequirementCollection) modelMap.get("REQUIREMENT_COLLECTION");
        String accessContext = (String) modelMap.get("ACCESS_CONTEXT");
        String projectArea = (String) modelMap.get("PROJECT_AREA");
        String contentType = (String) modelMap.get("CONTENT_TYPE");
        // format changes are avoided when the request asks for the XML MIME type
        boolean avoidFormatChanges = (contentType != null) && contentType.equals(WebConstants.MimeType.XML.getIdentifier());
        Set<OslcV2Requirement> members = (Set<OslcV2Requirement>)modelMap.get("MEMBERS");
        Model model = oslcV2RdfResourceGeneratorOptimised.getRequirementCollectionModel(requirementCollection, shape, avoidFormatChanges, query.getProperties(), members, accessContext, projectArea);
        String xml = serialiseModel(model, rdfAboutUrl); 
        // The debug check keeps logResponse from running on every request; the body is printed
        // either way.
        if(logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        response.getWriter().print(xml);
    }

}
