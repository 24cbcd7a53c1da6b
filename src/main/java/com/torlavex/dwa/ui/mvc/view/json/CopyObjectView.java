/*
 * Renders the result of a copy as one JSON object. It holds a COPIED_GUID marker, a success flag,
 * the copied object's id, a nested description of the target view fragment and the estimated view
 * size. The model must supply COPIED_OBJECT_GUID and TARGET_VIEW_FRAGMENT. The fragment must have
 * both a first and a last entry, because their Guids are read without null checks.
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
 * connector の copyObject 命令の実行結果
 * 
 *
 */
public class CopyObjectView extends JSONView implements WebConstants.CopyObjectViewDefinition {

	public CopyObjectView(final MessageSource messageSource, final JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final Guid copied = (Guid) model.get("COPIED_OBJECT_GUID");
		final ViewFragment targetFragment = (ViewFragment) model.get("TARGET_VIEW_FRAGMENT");

		jsonWriter.object();
		// COPIED_GUID is the fragment's first object id when that object is first in the view.
		// Otherwise it is the id of the entry getAfter returns for that first Guid, so COPIED_GUID
		// never takes the copied object's own id from COPIED_OBJECT_GUID.
		final Guid firstGuid = targetFragment.getFirst().getObjectGuid();
		if (targetFragment.isFirstInView(firstGuid)) {
			jsonWriter.keyValue(DwaProtocolVocabulary.COPIED_GUID, firstGuid.getObjectId());
		} else {
			jsonWriter.keyValue(DwaProtocolVocabulary.COPIED_GUID, targetFragment.getAfter(firstGuid).getObjectGuid().getObjectId());			
		}
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.keyValue(DwaProtocolVocabulary.GUID, copied.getObjectId());
		jsonWriter.key(DwaProtocolVocabulary.TARGET_VIEW_FRAGMENT);
		
		// The nested object repeats the first and last ids and also records the count and whether
		// each end is the first or last of the whole view.
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.FIRST, targetFragment.getFirst().getObjectGuid().getObjectId());
		jsonWriter.keyValue(DwaProtocolVocabulary.LAST, targetFragment.getLast().getObjectGuid().getObjectId());
		jsonWriter.keyValue(DwaProtocolVocabulary.COUNT, targetFragment.getCount());
		jsonWriter.keyValue(DwaProtocolVocabulary.FIRST_IN_VIEW, targetFragment.isFirstInView(targetFragment.getFirst().getObjectGuid()));
		jsonWriter.keyValue(DwaProtocolVocabulary.LAST_IN_VIEW, targetFragment.isLastInView(targetFragment.getLast().getObjectGuid()));
		
		jsonWriter.endObject();
		
		// ESTIMATED_VIEW_SIZE sits outside the nested fragment object and comes from
		// getNumberOfObjects, not from the fragment's getCount.
		jsonWriter.keyValue(DwaProtocolVocabulary.ESTIMATED_VIEW_SIZE, targetFragment.getNumberOfObjects());
				
		jsonWriter.endObject();
	}
}
