package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering OSLC 2.0 DXL service help.
 */
public class OslcV2DxlHelpView extends OslcV2RdfXmlView {

	public OslcV2DxlHelpView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String xml = getDxlServiceHelp(modelMap);

		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);

	}

	/**
	 * Gets help for a DXL service.
	 */
	private String getDxlServiceHelp(Map modelMap) {

		// Get the RDF about url
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// DXL help text for the service
		String helpString = (String) modelMap.get("HELP");

		// Construct RDF model
		OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
		// The generator builds the whole help model; this view only serialises it against
		// rdfAboutUrl.
		Model model = oslcRdfResourceGenerator.getDxlServiceHelpModel(
				rdfAboutUrl, helpString);
		String result = serialiseModel(model,rdfAboutUrl);

		return result;
	}
}
