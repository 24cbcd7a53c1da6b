/*
 * Writes a one-entry JSON object reporting the fail-on-error setting read from the model.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * The view to get the reporting rr11 configuration
 */
public class GetReportingRR11ConfigurationView extends JSONView {

	/**
	 * Constructs this view.
	 * @param messageSource messageSource
	 * @param viewMode mode
	 */
	public GetReportingRR11ConfigurationView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void renderMergedOutputModel(JSONWriter jsonWriter,
			Map modelMap,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
	    // The model entry is cast and unboxed to a primitive, so it must be present and a Boolean.
	    // A missing entry throws NullPointerException before any output is written.
	    boolean failOnError = (Boolean)(modelMap.get(WebConstants.GetReportingRR11ConfigurationViewDefinition.RRTL_FAIL_ON_ERROR));
		jsonWriter.object();
		// The flag is written as the string "true" or "false", not as a JSON boolean, under the
		// same key used to read it from the model.
		jsonWriter.keyValue(WebConstants.GetReportingRR11ConfigurationViewDefinition.RRTL_FAIL_ON_ERROR, String.valueOf(failOnError));
		jsonWriter.endObject();
	}
}
