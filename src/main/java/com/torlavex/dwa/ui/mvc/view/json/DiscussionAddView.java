/*
 * Answers the adding of a discussion with a JSON object holding the document id, the discussion's
 * object id, the permissions string and a success flag of "true".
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

public class DiscussionAddView extends JSONView implements WebConstants.DiscussionAddViewDefinition {

	public DiscussionAddView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		final Guid documentGuid = (Guid) modelMap.get("DOCUMENT_GUID");
		final Guid discussionGuid = (Guid) modelMap.get("DISCUSSION_GUID");
		final String permissions = (String) modelMap.get("PERMISSIONS");
		// The document id is optional and is written with Guid.toString, not with getObjectId as
		// the discussion id is. A missing DOCUMENT_GUID gives an empty string, whereas
		// DISCUSSION_GUID must be present.
		final String discussionId = documentGuid != null ? documentGuid.toString() : "" ;
		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.DOCUMENT_ID).value(discussionId);
		jsonWriter.key(DwaProtocolVocabulary.DISCUSSION_ID).value(discussionGuid.getObjectId());
		// PERMISSIONS is written exactly as the model holds it, with no null check or parsing.
		jsonWriter.key(DwaProtocolVocabulary.PERMISSIONS).value(permissions);
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.endObject();
	}
}
