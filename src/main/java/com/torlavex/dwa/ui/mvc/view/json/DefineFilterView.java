/*
 * Returns a filter's object id as a one-key JSON object, read from the model's FILTER_GUID entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class DefineFilterView extends JSONView {

	public DefineFilterView(final MessageSource messageSource, final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, 
			@SuppressWarnings("rawtypes") Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// FILTER_GUID is required, because getObjectId is called on it without a check. Unlike the
		// create and copy views, no success flag is written.
		final Guid filterGuid = (Guid) model.get("FILTER_GUID");
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.FILTER_GUID, filterGuid.getObjectId());
		jsonWriter.endObject();
	}

}
