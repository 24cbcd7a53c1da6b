/*
 * Builds an OSLC compact link rendering directly with Jena rather than through a resource
 * generator. renderModel delegates to getLinkRendering, which reads the titles, icon, preview URLs
 * and sizes from the model map. It creates one oslc Compact resource at RDF_ABOUT_URL, links a
 * small and a large preview node made by createPreviewResource, and serialises the Model. The
 * result is logged when debug is enabled and printed to the response.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.festival.generalservices.util.RdfUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2LinkRenderingLevel1View extends OslcV2RdfXmlView
{
    public OslcV2LinkRenderingLevel1View(MessageSource messageSource)
    {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String xml = getLinkRendering(modelMap);
        if(logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        response.getWriter().print(xml);
    }
 
    private String getLinkRendering(Map modelMap) throws Exception
    {     
        String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
        String title = (String)modelMap.get("TITLE");
        String shortTitle = (String)modelMap.get("SHORT_TITLE");
        String label = (String)modelMap.get("LABEL");
        String icon = (String)modelMap.get("ICON_URL");
        String smallPreviewUrl = (String)modelMap.get("SMALL_PREVIEW_URL");
        String largePreviewUrl = (String)modelMap.get("LARGE_PREVIEW_URL");
        // The four size entries are unboxed to int, so a missing or null entry throws
        // NullPointerException here.
        int smallPreviewWidth = (Integer)modelMap.get("SMALL_PREVIEW_WIDTH");
        int smallPreviewHeight = (Integer)modelMap.get("SMALL_PREVIEW_HEIGHT");
        int largePreviewWidth = (Integer)modelMap.get("LARGE_PREVIEW_WIDTH");
        int largePreviewHeight = (Integer)modelMap.get("LARGE_PREVIEW_HEIGHT");
        
        Model model = ModelFactory.createDefaultModel();
        
        // The dcterms prefix name comes from OslcV2DCTerms while its namespace URI comes from
        // OslcDCTerms; prefixes only change how the serialised XML abbreviates names.
        model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
        model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
        
        Resource linkRendering = model.createResource(rdfAboutUrl);
        linkRendering.addProperty(RDF.type, OslcCore.Compact);
        
        // Each preview call passes the height twice, so a preview's initialHeight always equals
        // its hintHeight.
        Resource smallPreview = createPreviewResource(model, smallPreviewUrl, smallPreviewWidth, smallPreviewHeight, smallPreviewHeight);
        linkRendering.addProperty(OslcCore.smallPreview, smallPreview);
        
        Resource largePreview = createPreviewResource(model, largePreviewUrl, largePreviewWidth, largePreviewHeight, largePreviewHeight);
        linkRendering.addProperty(OslcCore.largePreview, largePreview);
        
        linkRendering.addProperty(OslcCore.icon, model.createResource(icon));
        
        // A null or empty title, short title or label is left out rather than written as an empty
        // literal; each one present is escaped by RdfUtils and typed as xsd:string.
        if (title != null && title.length() > 0)
        {
            linkRendering.addProperty(OslcDCTerms.title, RdfUtils.createEscapedLiteral(model, title, XSDDatatype.XSDstring));
        }
        if (shortTitle != null && shortTitle.length() > 0)
        {
            linkRendering.addProperty(OslcCore.shortTitle, RdfUtils.createEscapedLiteral(model, shortTitle, XSDDatatype.XSDstring));
        }
        if (label != null && label.length() > 0)
        {
            linkRendering.addProperty(OslcCore.label, RdfUtils.createEscapedLiteral(model, label, XSDDatatype.XSDstring));
        }
        
        String xml = serialiseModel(model, rdfAboutUrl);
        return xml;
    }
    
    /**
     * Adds a new blank node of type oslc Preview to the model and returns it; the caller must
     * attach it to the compact resource, otherwise it stays unreferenced in the output.
     */
    private Resource createPreviewResource(Model model, String documentUri, int hintWidth, int hintHeight, int initialHeight)
    {
        final String TOKEN = "";
        Resource preview = model.createResource();
        preview.addProperty(RDF.type, OslcCore.Preview);
        // Concatenation with the String constant turns each int into a plain untyped literal, so a
        // height of 200 gives the literal text 200 rather than a typed integer.
        preview.addProperty(OslcCore.initialHeight, initialHeight + TOKEN);
        preview.addProperty(OslcCore.hintHeight, hintHeight + TOKEN);
        preview.addProperty(OslcCore.hintWidth, hintWidth + TOKEN);
        preview.addProperty(OslcCore.document, model.createResource(documentUri));
        
        return preview;
    }
}
