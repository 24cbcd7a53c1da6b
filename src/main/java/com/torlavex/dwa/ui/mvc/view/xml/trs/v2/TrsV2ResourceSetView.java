/*
 * Renders the TRS version 2 tracked resource set as text. renderModel gets a Jena Model from
 * TrsV2ViewHelper.getTrackedResourceSet using the model map. It serialises the Model with the
 * inherited serialiseModel, passing the RDF_ABOUT_URL entry, and prints the string. For HEAD,
 * nothing is built and an empty string is printed.
 */
package com.torlavex.dwa.ui.mvc.view.xml.trs.v2;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.TrsV2ViewHelper;
import com.torlavex.dwa.ui.mvc.view.TrsView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class TrsV2ResourceSetView extends TrsView
{
    public TrsV2ResourceSetView(MessageSource messageSource)
    {
        super(messageSource);
    }
    
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) 
            throws Exception
    {
        // An empty default lets HEAD requests skip model building but still log and write.
        String xml = "";
        if (!request.getMethod().equalsIgnoreCase("HEAD"))
        {
            xml = getTrackedResourceSet(modelMap);
        }
        
        if (logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        
        response.getWriter().print(xml);
    }
    
    /**
     * Common code for getting and serializing the TrackedResourceSet.
     */
    private String getTrackedResourceSet(Map modelMap)
    {
        // A missing entry yields null here, and it is passed to serialiseModel as is.
        String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
        
        Model model = TrsV2ViewHelper.getTrackedResourceSet(modelMap);
        
        // Serialize it to an xml string.
        String xml = serialiseModel(model, rdfAboutUrl);
        
        return xml;
    }
}
