/*
 * Prints a prepared text body from the model map straight to the servlet response, reusing the
 * text view base built from the supplied message source.
 */
package com.torlavex.dwa.ui.mvc.view.xml.rdfs;

import com.torlavex.dwa.ui.mvc.view.text.TextView;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class GetXmlRdfsVocabularyView extends TextView
{
    public GetXmlRdfsVocabularyView(MessageSource messageSource)
    {
        super(messageSource);
    }

    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) 
            throws Exception
    {
        // The BODY entry must hold a String or the cast fails; println adds a line separator after
        // it, with no escaping.
        PrintWriter output = response.getWriter();
        output.println((String)modelMap.get("BODY"));
    }
}
