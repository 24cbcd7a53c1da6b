/*
 * Answers with a redirect by copying the LOCATION model entry into the Location response header
 * and writing no body.
 */
package com.torlavex.dwa.ui.mvc.view.text;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Redirect response: no body is written, only the Location header is set
 */
public class MovedPermanentlyView extends TextView {

    private static final String LOCATION_HEADER = "Location";

    public MovedPermanentlyView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // set "Location" header
        String location = (String) modelMap.get("LOCATION");
        // A null or empty LOCATION leaves the header unset, yet the debug log below still records
        // the value.
        if (location != null && location.length() > 0) {
            response.setHeader(LOCATION_HEADER, location);
        }

        // log transaction
        if (logger.isDebugEnabled()) {
            logResponse(request, response, "(Location) " + location);
        }
    }
}
