package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering OSLC 2.0 query result.
 */
public class OslcV2GetQueryView extends OslcV2RdfXmlView {

	public OslcV2GetQueryView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Get the RDF about url
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// Get the requirements
		Map<Model, Resource> members = (Map<Model, Resource>) modelMap
				.get("MEMBERS");

		// Get the module URI
		String moduleUri = (String) modelMap.get("MODULE_URI");

		// Get the response title
		String responseTitle = (String) modelMap.get("RESPONSE_TITLE");

		// Get the query base URI
		String queryBaseUri = (String) modelMap.get("QUERY_BASE_URI");
		
		// Construct RDF model
		OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
		// MEMBERS here maps each member's model to its resource. The generator combines them into
		// the single response model serialised below.
		Model model = oslcRdfResourceGenerator.getResponseQueryModel(
				rdfAboutUrl, queryBaseUri, moduleUri, responseTitle, members);
		
		// Serialise
		String xml = this.serialiseModel(model, rdfAboutUrl);
		
		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);
	}
}
