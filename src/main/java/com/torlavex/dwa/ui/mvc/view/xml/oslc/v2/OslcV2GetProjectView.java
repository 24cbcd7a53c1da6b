package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV2ProjectImpl;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering OSLC 2.0 get project response.
 */
public class OslcV2GetProjectView extends OslcV2RdfXmlView {

	public OslcV2GetProjectView(MessageSource messageSource) {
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

		// Get the ACP URI
		String acpUri = (String) modelMap.get("ACP_URI");

		// Create project
		OslcV2Project oslcV2Project = new OslcV2ProjectImpl(rdfAboutUrl,
				resourceShapeUri, acpUri, title, description, null);

		// Construct RDF model
		OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
		// The project is built from the map values, with its last constructor argument passed as
		// null.
		model = oslcRdfResourceGenerator.getProjectModel(oslcV2Project);
		
		//Serialise
		String xml = this.serialiseModel(model, rdfAboutUrl);
		
		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);
	}
}
