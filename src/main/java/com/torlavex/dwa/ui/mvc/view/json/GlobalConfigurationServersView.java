/*
 * Writes the model's "GLOBAL_CONFIGURATION_SERVERS" map as a JSON array with one object per entry,
 * pairing a server title with its configuration picker URL.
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
 * The view to get the GlobalConfiguration Servers
 */
public class GlobalConfigurationServersView extends JSONView implements WebConstants.GlobalConfigurationServersViewDefinition {

	/**
	 * Constructs this view.
	 * @param messageSource messageSource
	 * @param viewMode mode
	 */
	public GlobalConfigurationServersView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void renderMergedOutputModel(JSONWriter jsonWriter,
			Map modelMap,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		Map<String, String> globalConfigurationServers = (Map<String, String>)modelMap.get("GLOBAL_CONFIGURATION_SERVERS");
		// An empty map produces an empty array.
		jsonWriter.array();
		// Each map key becomes the server title and its value becomes the picker URL. Array order
		// follows the iteration order of whichever Map implementation was placed in the model.
		for(Map.Entry<String, String> configurationKey : globalConfigurationServers.entrySet()) {
			jsonWriter.object();
			jsonWriter.key(DwaProtocolVocabulary.GC_SERVER_TITLE);
			jsonWriter.value(configurationKey.getKey());
			jsonWriter.key(DwaProtocolVocabulary.GC_SERVER_CONFIGURATION_PICKER_URL);
			jsonWriter.value(configurationKey.getValue());
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
	}
}
