package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.query.QueryWriter;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGeneratorOptimised;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering OSLC 2.0 query result.
 */
public class OslcV2GetQueryOptimisedView extends OslcV2RdfXmlView {

	public OslcV2GetQueryOptimisedView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Get the RDF about url
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// Get the requirements
		Set<OslcV2Requirement> members = (Set<OslcV2Requirement>) modelMap
				.get("MEMBERS");

		// Get the module URI
		String moduleUri = (String) modelMap.get("MODULE_URI");

		// Get the response title
		String responseTitle = (String) modelMap.get("RESPONSE_TITLE");

		// Get the query base URI
		String queryBaseUri = (String) modelMap.get("QUERY_BASE_URI");
		
		//Get defined query
		QueryWriter query = (QueryWriter) modelMap.get("QUERY_DEFINITION");
		
		// Construct RDF model
		OslcV2RdfResourceGeneratorOptimised oslcRdfResourceGenerator = new OslcV2RdfResourceGeneratorOptimised();
		
		//Get the shape that we're working with
		Shapes shape = (Shapes) modelMap.get("SHAPE");
		
		// Unlike the non-optimised view, MEMBERS here is a Set of requirement objects. The query
		// definition and shape are also passed, so the generator receives everything it needs to
		// build the result model.
		Model model = oslcRdfResourceGenerator.getResponseQueryModel(
				rdfAboutUrl, queryBaseUri, moduleUri, responseTitle, members, query, shape);
		
		// Serialise
		String xml = this.serialiseModel(model, rdfAboutUrl);
		
		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);
	}
}
