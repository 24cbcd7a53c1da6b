/*
 * Answers a create-requirement prefill request by setting a Location header rather than writing a
 * body. The PREFILL_URL value from the model map is appended to the DWA base URI, which is read
 * from the DatabaseConfigurationImpl instance.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OslcV2CreateRequirementPrefillView extends OslcV2RdfXmlView {
	
	private static final String LOCATION_HEADER = "Location";

	public OslcV2CreateRequirementPrefillView(MessageSource messageSource) {
		super(messageSource);
	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		//Get pre-fill data
		String prefillUrl = (String) modelMap.get("PREFILL_URL");
		
		//Get the base URI
		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();  
		// The base URI and path are joined with no separator, so any slash must already be present
		// in one of them. For example, base "/dwa" and path "/prefill?id=1" give
		// "/dwa/prefill?id=1".
		String baseUri = databaseConfiguration.getDwaUri();
		
		//Set response to URL
		String url = baseUri + prefillUrl;
		
		// The full URL is logged before the header is set.
		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, url);
		}
		
		//Add to header
		response.setHeader(LOCATION_HEADER, url);
	}

}
