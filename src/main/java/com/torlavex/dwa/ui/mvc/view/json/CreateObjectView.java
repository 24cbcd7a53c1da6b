/*
 * Renders the result of creating an object as one JSON object. It holds a success flag, the new
 * object's id from NEW_OBJECT_GUID, a nested TARGET_VIEW_FRAGMENT summary built from the model's
 * VIEW_FRAGMENT, and the estimated view size. The summary gives the first and last object ids, the
 * count, and whether each end is the first or last of the whole view.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Connectorの createObject 命令の実行結果を出力します。
 * 
 *
 */
public class CreateObjectView extends JSONView implements WebConstants.CreateObjectViewDefinition {

	public CreateObjectView(final MessageSource messageSource, final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final Guid created = (Guid) model.get("NEW_OBJECT_GUID");

		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.keyValue(DwaProtocolVocabulary.GUID,created.getObjectId());
		
		// VIEW_FRAGMENT must be present and must have first and last entries, because each is
		// dereferenced without a null check. DeleteObjectView, by contrast, checks both ends.
		final ViewFragment targetFragment = (ViewFragment) model.get("VIEW_FRAGMENT");
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.key(DwaProtocolVocabulary.TARGET_VIEW_FRAGMENT);
		
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, targetFragment.getFirst().getObjectGuid().getObjectId());
		jsonWriter.keyValue(DwaProtocolVocabulary.LAST, targetFragment.getLast().getObjectGuid().getObjectId());
		jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, targetFragment.getCount());
		jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, targetFragment.isFirstInView(targetFragment.getFirst().getObjectGuid()));
		jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, targetFragment.isLastInView(targetFragment.getLast().getObjectGuid()));
		jsonWriter.endObject();
		
		// ESTIMATED_VIEW_SIZE is written after the nested object is closed, so it belongs to the
		// outer object. Its value comes from getNumberOfObjects, not from getCount.
		jsonWriter.keyValue(DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, targetFragment.getNumberOfObjects());
		
		jsonWriter.endObject();
	}
}
