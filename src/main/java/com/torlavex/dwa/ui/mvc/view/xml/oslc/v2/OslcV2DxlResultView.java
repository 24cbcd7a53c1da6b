package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View class for rendering a DXL service result.
 * 
 */
public class OslcV2DxlResultView extends OslcV2RdfXmlView {

	public OslcV2DxlResultView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String xml = getDxlServiceResult(modelMap);

		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, xml);
		}

		response.getWriter().print(xml);

	}

	/**
	 * Gets DXL service result.
	 */
	private String getDxlServiceResult(Map modelMap) {

		// Get the RDF about url
		String rdfAboutUrl = (String) modelMap.get("RDF_ABOUT_URL");

		// Value returned by the DXL service
		String returnValue = (String) modelMap.get("RETURN_VALUE");

		// Construct RDF model
		OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
		// The generator wraps the DXL return value in a model; this view only serialises it
		// against rdfAboutUrl.
		Model model = oslcRdfResourceGenerator.getDxlServiceResultModel(
				rdfAboutUrl, returnValue);
		String result = serialiseModel(model,rdfAboutUrl);

		return result;
	}
}
