/*
 * Writes the model's "FIND_RESULT" as a single JSON object holding the matched flag, the wrapped
 * flag and the object id of the found item's GUID.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class FindResultView extends JSONView implements WebConstants.FindResultViewDefinition {

	public FindResultView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter,
			Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FindResult findResult = (FindResult)modelMap.get("FIND_RESULT");

		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.MATCHED);
		jsonWriter.value(findResult.getMatched());
		jsonWriter.key(DwaProtocolVocabulary.WRAPPED);
		jsonWriter.value(findResult.getWrapped());
		jsonWriter.key(DwaProtocolVocabulary.GUID);
		Guid found = findResult.getGuid();
		// A missing GUID is written as an empty string rather than skipped, so the guid key is
		// present whether or not anything was found.
		if (null == found) {
			jsonWriter.value("");
		} else {
			jsonWriter.value(found.getObjectId());
		}
		jsonWriter.endObject();
	}
}
