/*
 * Renders the result of a deletion as a JSON object with the deleted object's id and a
 * SOURCE_VIEW_FRAGMENT summary built from the model's VIEW_FRAGMENT. Unlike the create and copy
 * views, the fragment's ends may be missing. FIRST and LAST are each written only when present,
 * while COUNT is written in every case.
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
 * Connector の deleteObject 命令の実行結果を出力します。
 * 
 *
 */
public class DeleteObjectView extends JSONView implements WebConstants.DeleteObjectViewDefinition {

	public DeleteObjectView(final MessageSource messageSource, final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// DELETED_OBJECT_GUID and VIEW_FRAGMENT themselves must be present, since both are
		// dereferenced without checks.
		final Guid deletedGuid = (Guid) model.get("DELETED_OBJECT_GUID");
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.DELETED_OBJECT_GUID, deletedGuid.getObjectId());
		
		final ViewFragment fragment = (ViewFragment) model.get("VIEW_FRAGMENT");
		jsonWriter.key(DwaProtocolVocabulary.SOURCE_VIEW_FRAGMENT);
		jsonWriter.object();
		
		// When getFirst is null, both FIRST and FIRST_IN_VIEW are omitted, and the same holds for
		// the last end below. A fragment with neither end yields a nested object with only COUNT.
		if (fragment.getFirst() != null) {
			jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, fragment.getFirst().getObjectGuid().getObjectId());
			jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, fragment.isFirstInView(fragment.getFirst().getObjectGuid()));
		}
		if (fragment.getLast() != null) {
			jsonWriter.keyValue(DwaProtocolVocabulary.LAST, fragment.getLast().getObjectGuid().getObjectId());
			jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, fragment.isLastInView(fragment.getLast().getObjectGuid()));
		}
		jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, fragment.getCount());

		jsonWriter.endObject();
		// The first endObject closes the fragment and this one closes the outer object. No success
		// flag is written.
		jsonWriter.endObject();
	}

}
