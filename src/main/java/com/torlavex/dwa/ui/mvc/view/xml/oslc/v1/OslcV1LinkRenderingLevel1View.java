/*
 * Builds a compact link rendering as RDF/XML: a resource at the about URL, typed as a compact
 * rendering, with a title, an icon and small and large preview resources. After the Jena model is
 * serialised, text replacement adds preferred width and height attributes to the preview elements,
 * because those values are never added to the model as properties.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Jp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for returning a Link Rendering. Uses Jena API to generate RDF/XML. 
 *
 */

public class OslcV1LinkRenderingLevel1View extends OslcV1RdfXmlView {

	public OslcV1LinkRenderingLevel1View(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String xml = getLinkRendering(modelMap);

		if (logger.isDebugEnabled()) {
			logResponse(request, response, xml);
		}
		
		response.getWriter().print(xml);
	}
	
	private String getLinkRendering(Map modelMap) throws Exception {

    	String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
    	String title = (String)modelMap.get("TITLE");
    	String icon = (String)modelMap.get("ICON_URL");
    	String smallPreview = (String)modelMap.get("SMALL_PREVIEW_URL");
    	String largePreview = (String)modelMap.get("LARGE_PREVIEW_URL");
    	// The preview sizes are unboxed from Integer, so a missing key throws a
    	// NullPointerException before any model is built.
    	int smallPreviewWidth = (Integer)modelMap.get("SMALL_PREVIEW_WIDTH");
    	int smallPreviewHeight = (Integer)modelMap.get("SMALL_PREVIEW_HEIGHT");
    	int largePreviewWidth = (Integer)modelMap.get("LARGE_PREVIEW_WIDTH");
    	int largePreviewHeight = (Integer)modelMap.get("LARGE_PREVIEW_HEIGHT");

    	Model model = ModelFactory.createDefaultModel();
    	// The dcterms prefix name comes from the OSLC v1 terms class, while its namespace URI
    	// comes from the general terms class that also defines the title property used below.
    	model.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
    	model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
    	model.setNsPrefix(Jp.getNsPrefix(), Jp.getURI());
    	Resource linkRendering = model.createResource(rdfAboutUrl);
    	linkRendering.addProperty(Jp.largePreview, model.createResource(largePreview));
    	linkRendering.addProperty(Jp.smallPreview, model.createResource(smallPreview));
    	linkRendering.addProperty(Jp.icon, model.createResource(icon));
    	linkRendering.addProperty(OslcDCTerms.title, title);
    	linkRendering.addProperty(RDF.type, Jp.CompactRendering);

    	String xml = serialiseModel(model, rdfAboutUrl);
    	
    	// Include the attributes jp:preferred_width and jp:preferred_height
    	String smallName = Jp.getNsPrefix() + ":" + Jp.smallPreview.getLocalName();
    	// String.replace rewrites each occurrence of the prefixed name in the serialised text;
    	// with width 200 and height 150, jp:smallPreview becomes jp:smallPreview
    	// jp:preferred_width="200" jp:preferred_height="150". The jp attribute prefix is written
    	// literally here and is not taken from the vocabulary.
    	xml = xml.replace(smallName, smallName + " jp:preferred_width=\"" + smallPreviewWidth + "\" jp:preferred_height=\"" + smallPreviewHeight + "\"");
    	String largeName = Jp.getNsPrefix() + ":" + Jp.largePreview.getLocalName();
    	xml = xml.replace(largeName, largeName + " jp:preferred_width=\"" + largePreviewWidth + "\" jp:preferred_height=\"" + largePreviewHeight + "\"");

    	return xml;
	}
}
