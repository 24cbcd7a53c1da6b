/*
 * Writes the model's CONFIGURATION map as a flat JSON object, with one string key and string value
 * per map entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ConfigurationView extends JSONView implements WebConstants.ConfigurationViewDefinition {

	public ConfigurationView(MessageSource messageSource,
			JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// CONFIGURATION must be present, since a missing entry makes entrySet throw
		// NullPointerException. An empty map produces {}. Keys are written in the map's iteration
		// order, so the JSON key order depends on the map implementation the model supplies.
		final Map<String, String> configuration = (Map<String, String>) modelMap.get("CONFIGURATION");
		jsonWriter.object();
		for (Map.Entry<String, String> configurationKey : configuration.entrySet()) {
			jsonWriter.key(configurationKey.getKey()).value(configurationKey.getValue());
		}
		jsonWriter.endObject();
	}
}
