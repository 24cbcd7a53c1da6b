/*
 * Reports a failure by setting HTTP status 500 and printing the exception's class and localized
 * message as plain text straight to the response. It does this without using the JSON writer it is
 * given.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class DefaultErrorView extends JSONView {

	public DefaultErrorView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// EXCEPTION must be present. A null entry throws NullPointerException at getClass, after
		// the 500 status has already been set.
		final Throwable throwable = (Throwable) modelMap.get("EXCEPTION");
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		response.getWriter().print("ERROR: class[" +
				throwable.getClass() + "] message[" +
				throwable.getLocalizedMessage() + "]");
		// Flushing the buffer commits both the status and the text to the client.
		response.flushBuffer();
	}
}
