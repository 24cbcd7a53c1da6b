/*
 * Renders the outcome of a discussion status change as one JSON object. The object holds the
 * discussion's object id, a status and a success flag. The status is read from the model's STATUS
 * entry and written flipped: "open" is reported as "closed", and every other value is reported as
 * "open".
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

public class ChangeDiscussionStatusView extends JSONView implements WebConstants.ChangeDiscussionStatusViewDefinition {

	public ChangeDiscussionStatusView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		final Guid discussionGuid = (Guid) modelMap.get("DISCUSSION_GUID");
		// STATUS must be present, because equals is called on it below and a null entry throws
		// NullPointerException. The match is exact and case-sensitive, so "Open" or "closed" both
		// come out as "open".
		final String status = (String) modelMap.get("STATUS");
		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.DISCUSSION_ID).value(discussionGuid.getObjectId());
		// the reported status is the toggled one
		jsonWriter.key(DwaProtocolVocabulary.STATUS).value( status.equals("open")?"closed":"open");
		// SUCCESS is written as the string "true", not as a JSON boolean.
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.endObject();

	}

}
