package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGeneratorOptimised;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering OSLC 2.0 get project area response.
 */
public class OslcV2GetProjectAreaView extends OslcV2RdfXmlView {

	public OslcV2GetProjectAreaView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The model is assigned once from the generator and is never used while still null.
		Model model = null;

		// Get the RDF about url
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// Get the title
		String title = (String) modelMap.get("TITLE");

		// Get the description
		String description = (String) modelMap.get("DESCRIPTION");

		// Get the resource shape URI
		String resourceShapeUri = (String) modelMap.get("RESOURCE_SHAPE_URI");

		// Get the access context URI
		String accessContextUri = (String) modelMap.get("ACCESS_CONTEXT");

		// Get the service provider URI
		String serviceProviderUri = (String) modelMap
				.get("SERVICE_PROVIDER_URI");
		
		//Get the project area
		OslcV2RdfResourceGeneratorOptimised oslcRdfResourceGenerator = new OslcV2RdfResourceGeneratorOptimised();
		
		// The arguments are passed in a different order from how they are read above: shape comes
		// before title and description.
		model = oslcRdfResourceGenerator
				.getProjectAreaModel(rdfAboutUrl, resourceShapeUri, title,
						description, accessContextUri, serviceProviderUri);
				
		// Serialise
		String xml = this.serialiseModel(model, rdfAboutUrl);

		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);
	}
}
