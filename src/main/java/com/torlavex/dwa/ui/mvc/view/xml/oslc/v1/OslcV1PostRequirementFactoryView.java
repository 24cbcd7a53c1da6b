package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for creating a Requirement. Sets the Location header to the
 * created Requirement and serialises it. 
 *
 */

public class OslcV1PostRequirementFactoryView extends OslcV1GetRequirementView {

	public OslcV1PostRequirementFactoryView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
		// The header is set before the parent class writes the body, because headers cannot change
		// once the response is committed.
		response.setHeader("Location", rdfAboutUrl);

		// The body is the same requirement serialisation that a GET returns.
		super.renderModel(modelMap, request, response);
	}
}
