/*
 * Answers a request to create a requirement prefill with no response body, only a Location header
 * whose value joins the configured DWA base URI with the PREFILL_URL taken from the model map.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v1;

import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View implementation for creating a Requirement prefill.
 *
 */

public class OslcV1CreateRequirementPrefillView extends OslcV1RdfXmlView {

    private static final String LOCATION_HEADER = "Location";

    public OslcV1CreateRequirementPrefillView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    protected void renderModel(Map modelMap, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String prefillUrl = (String) modelMap.get("PREFILL_URL");

		// The prefill URL is relative to the configured DWA base URI.
		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		String baseUri = databaseConfiguration.getDwaUri();
		String url = baseUri + prefillUrl;

        if (logger.isDebugEnabled()) {
            logResponse(request, response, url);
        }

        response.setHeader(LOCATION_HEADER, url);
    }
}
