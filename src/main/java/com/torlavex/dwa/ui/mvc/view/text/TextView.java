/*
 * Writes the BODY model entry as the plain text response, followed by a line break.
 */
package com.torlavex.dwa.ui.mvc.view.text;

import com.torlavex.dwa.ui.mvc.view.http.HttpView;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Non-HTML View
 */
public class TextView extends HttpView {
    
    public TextView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing BODY is printed as the text null, and a non-String value fails the cast.
        PrintWriter writer = response.getWriter();

        // write the model body as plain text
        writer.println((String)modelMap.get("BODY"));
    }

}
