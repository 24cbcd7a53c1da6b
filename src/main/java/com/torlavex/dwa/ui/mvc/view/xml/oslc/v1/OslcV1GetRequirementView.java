/*
 * Serialises a single requirement to RDF/XML for the response body. The about URL, attribute
 * values and link type groups from the model map become a requirement value object. The resource
 * generator turns that object into a Jena model using the display names from its requirement
 * attribute mapping, and the shared serialiser produces XML that is logged at debug level and
 * printed to the writer.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1.OslcV1RdfResourceGenerator;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV1RequirementImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV1Requirement;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for serialising a Requirement. Uses Jena API to 
 * generate RDF/XML. 
 *
 */

public class OslcV1GetRequirementView extends OslcV1RdfXmlView {

	public OslcV1GetRequirementView(MessageSource messageSource) {
		super(messageSource);
	}

	/**
	 * The POST factory view runs this whole method after it sets its Location header, and the PUT
	 * view inherits it unchanged.
	 */
	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
        AttributeValueList attributeValueList = (AttributeValueList) modelMap.get("ATTRIBUTE_VALUE_LIST");
        Map<String, List<String>> calmLinkTypeGroups = (Map<String, List<String>>) modelMap.get("CALM_LINK_TYPE_GROUPS");

        OslcV1Requirement requirement = new OslcV1RequirementImpl(rdfAboutUrl, attributeValueList, calmLinkTypeGroups);
        OslcV1RdfResourceGenerator oslcRdfResourceGenerator = new OslcV1RdfResourceGenerator();
        List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementAttributeMapping().getDisplayNames();
        Model model = oslcRdfResourceGenerator.getRequirementModel(requirement, additionalAttributeNames);
        // The about URL is also the base URI given to serialisation.
        String xml = serialiseModel(model, rdfAboutUrl);

        if (logger.isDebugEnabled()) {
			logResponse(request, response, xml);
		}
		
		response.getWriter().print(xml);
	}
}
