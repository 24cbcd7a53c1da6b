/*
 * Serialises a requirement collection to RDF/XML. The about URL, display name, attribute values,
 * link type groups and requirement URL set are read from the model map and wrapped in a collection
 * value object. The resource generator builds a Jena model from that object and its own attribute
 * display names, and the shared serialiser turns the model into XML, which is logged at debug
 * level and printed to the response writer.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1.OslcV1RdfResourceGenerator;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV1RequirementCollectionImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV1RequirementCollection;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for serialising a Requirement collection include metadata information for each requirement. 
 * Uses Jena API to generate RDF/XML. 
 *
 */

public class OslcV1GetRequirementCollectionView extends OslcV1RdfXmlView {

	public OslcV1GetRequirementCollectionView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
		String viewDisplayName = (String)modelMap.get("VIEW_DISPLAY_NAME");
        AttributeValueList attributeValueList = (AttributeValueList) modelMap.get("ATTRIBUTE_VALUE_LIST");
        Map<String, List<String>> calmLinkTypeGroups = (Map<String, List<String>>) modelMap.get("CALM_LINK_TYPE_GROUPS");
        
        @SuppressWarnings("unchecked")
		Set<String> requirementURLs = (Set) modelMap.get("REQUIREMENT_LINKS_LIST");

        OslcV1RequirementCollection requirementCollection = new OslcV1RequirementCollectionImpl(rdfAboutUrl, viewDisplayName,attributeValueList, requirementURLs, calmLinkTypeGroups);
        OslcV1RdfResourceGenerator oslcRdfResourceGenerator = new OslcV1RdfResourceGenerator();
        // The generator's collection attribute mapping supplies the display names that are passed
        // back to the same generator as additional attributes, so one instance provides both the
        // names and the model.
        List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
        Model model = oslcRdfResourceGenerator.getRequirementCollectionModel(requirementCollection, additionalAttributeNames);
        // The about URL is also given as the base URI for serialisation.
        String xml = serialiseModel(model, rdfAboutUrl);

        if (logger.isDebugEnabled()) {
			logResponse(request, response, xml);
		}
		
		response.getWriter().print(xml);
	}
}
