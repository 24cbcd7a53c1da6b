/*
 * Writes a JSON object holding the object id of the heading GUID found in the model under
 * "HEADING_GUID".
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class GetRowHeadingGuidView extends JSONView implements WebConstants.GetRowHeadingGuidViewDefinition {
	public GetRowHeadingGuidView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Guid headingGuid = (Guid)modelMap.get("HEADING_GUID");
		jsonWriter.object();
		// Without a heading GUID the object is written empty, so the absence of the heading key
		// means the model held no GUID.
		if (headingGuid != null) {
			jsonWriter.key(DwaProtocolVocabulary.HEADING_GUID);
			jsonWriter.value(headingGuid.getObjectId());
		}
		jsonWriter.endObject();
	}
}
