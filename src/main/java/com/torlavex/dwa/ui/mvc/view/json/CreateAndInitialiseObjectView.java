/*
 * Answers a create-and-initialise request with a JSON object holding a success flag of the string
 * "true" and the new object's URN, taken from the model's NEW_OBJECT_URN entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class CreateAndInitialiseObjectView extends JSONView implements WebConstants.CreateAndInitialiseObjectViewDefinition {

	public CreateAndInitialiseObjectView(final MessageSource messageSource, final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

        // The URN arrives already as a String and is written unchanged, with no Guid or
        // getObjectId step.
        String created = (String)model.get("NEW_OBJECT_URN");

		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.keyValue(DwaProtocolVocabulary.URN,created);
		jsonWriter.endObject();
	}
}
