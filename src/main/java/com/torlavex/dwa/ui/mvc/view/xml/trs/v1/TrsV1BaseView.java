/*
 * Renders the TRS version 1 Base resource as text. renderModel builds a Jena Model from the model
 * map through TrsV1ViewHelper.getBase, serialises it with the inherited serialiseModel and the
 * RDF_ABOUT_URL entry, and prints the result. HEAD requests skip building and print nothing.
 */
package com.torlavex.dwa.ui.mvc.view.xml.trs.v1;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.TrsV1ViewHelper;
import com.torlavex.dwa.ui.mvc.view.TrsView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class TrsV1BaseView extends TrsView
{
    public TrsV1BaseView(MessageSource messageSource)
    {
        super(messageSource);
    }
    
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) 
            throws Exception
    {
        // Starts empty so a HEAD request still passes through logging and the write, just with no
        // body.
        String xml = "";
        // The match ignores case, so "head" is treated the same as "HEAD".
        if (!request.getMethod().equalsIgnoreCase("HEAD"))
        {
            xml = getBase(modelMap);
        }
        
        if (logger.isDebugEnabled())
        {
            logResponse(request, response, xml);
        }
        
        response.getWriter().print(xml);
    }
    
    /**
     * Common code for getting and serializing the Base.
     */
    private String getBase(Map modelMap)
    {
        String rdfAboutUrl = (String)modelMap.get("RDF_ABOUT_URL");
        
        Model model = TrsV1ViewHelper.getBase(modelMap);
        
        // Serialize it to an xml string.
        String xml = serialiseModel(model, rdfAboutUrl);
        
        return xml;
    }
}
