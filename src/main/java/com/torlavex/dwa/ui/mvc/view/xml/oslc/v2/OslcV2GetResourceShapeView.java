/*
 * Renders a resource shape document as RDF/XML. renderModel reads the title, the described
 * resource, the property and specialisation collections, and the service provider and project area
 * URIs from the model map. It passes them with RDF_ABOUT_URL to
 * OslcV2RdfResourceGenerator.getResourceShapeModel, then serialises the Model and prints it,
 * logging it first when debug is enabled.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceShapeProperty;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2GetResourceShapeView extends OslcV2RdfXmlView
{
    public OslcV2GetResourceShapeView(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
        String title = (String)modelMap.get("TITLE");
        // DESCRIBES holds a Jena Resource, not a URI string like the other address entries.
        Resource describes = (Resource)modelMap.get("DESCRIBES");
        Collection<OslcV2ResourceShapeProperty> properties = (Collection<OslcV2ResourceShapeProperty>)modelMap.get("PROPERTIES");
        Collection<OslcV2Resource.Specialisation> specialisations = (Collection<OslcV2Resource.Specialisation>) modelMap.get("SPECIALISATIONS");
        String serviceProviderUri = (String)modelMap.get("SERVICE_PROVIDER_URI");
        String projectAreaUri = (String)modelMap.get("PROJECT_AREA_URI");
        OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
        // RDF_ABOUT_URL is used twice: it is an argument to the generator, and it is the base URI
        // when serialising.
        Model model = oslcRdfResourceGenerator.getResourceShapeModel(rdfAboutUrl, title, describes, properties, specialisations, serviceProviderUri, projectAreaUri);
        String xml = serialiseModel(model, rdfAboutUrl);
        if(logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        response.getWriter().print(xml);
    }
}
