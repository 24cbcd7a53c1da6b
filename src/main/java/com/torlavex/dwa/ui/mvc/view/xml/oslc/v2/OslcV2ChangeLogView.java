/*
 * Writes the CHANGE_LOG string from the model map straight to the response writer, without
 * building or serialising an RDF model.
 */
package com.torlavex.dwa.ui.mvc.view.xml.oslc.v2;

import com.torlavex.dwa.ui.mvc.view.xml.oslc.v1.OslcV1RdfXmlView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View for rendering DOORS Web Access change log.
 * 
 */
public class OslcV2ChangeLogView extends OslcV1RdfXmlView {

	public OslcV2ChangeLogView(MessageSource messageSource) {

		super(messageSource);

	}

	@Override
	protected void renderModel(Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Get change log data
		String changeLog = (String) modelMap.get("CHANGE_LOG");

		// The same string is logged, only when debug logging is on, and then printed unchanged.
		if (logger.isDebugEnabled()) {
			this.logResponse(request, response, changeLog);
		}

		// Write response
		response.getWriter().print(changeLog);

	}

}
