/*
 * Passes the user-settings string held in the model straight to the response through the JSON
 * writer.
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
 * Class to provide the view for getting the user settings.
 */
public class GetUserSettingsView extends JSONView implements WebConstants.GetUserSettingsViewDefinition {
	/**
	 * Constructs this view.
	 * @param messageSource messageSource
	 * @param viewMode mode
	 */
	public GetUserSettingsView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void renderMergedOutputModel(JSONWriter jsonWriter,
									       Map modelMap,
									       HttpServletRequest request,
									       HttpServletResponse response) throws Exception {
		String userSettings = (String)modelMap.get("USER_SETTINGS");
		// The string is written raw, with no enclosing object and no escaping, so its content must
		// already be well-formed JSON for the response to parse.
		jsonWriter.writeRaw(userSettings);
	}
}
