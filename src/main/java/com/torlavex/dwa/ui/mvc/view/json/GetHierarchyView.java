package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Writes the outline of a module's view: the number of headings per level ("outline", comma
 * separated, level 1 first), the deepest level reported, and the headings down to that level in view
 * order. In a sorted view every heading counts as top level, so all of them are written. A model
 * without headings (the controller keeps the model empty when reading them failed) gives an empty
 * outline.
 */
public class GetHierarchyView extends DWAJSONView implements WebConstants.GetHierarchyViewDefinition
{
	/** Keys of this view that the protocol vocabulary does not name. */
	static final String KEY_OUTLINE = "outline";
	static final String KEY_LEVEL = "level";
	static final String KEY_PARAGRAPH_NUMBER = "paragraphNumber";

	public GetHierarchyView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map model,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A missing heading list is read as empty, so the items array is then empty while the
		// other keys are still written.
		List<HeadingDefinition> headings = (List<HeadingDefinition>) model.get(VIEW_HEADINGS);
		if (null == headings)
		{
			headings = Collections.emptyList();
		}
		// A missing or non-Boolean value counts as not sorted.
		final boolean sorted = Boolean.TRUE.equals(model.get(SHOW_SORTED));
		final Integer maxLevel = (Integer) model.get(MAX_REPORTED_LEVEL);
		final String outline = (String) model.get(VIEW_OUTLINE);

		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_IS_SORTED, sorted);
		jsonWriter.keyValue(KEY_OUTLINE, null == outline ? "" : outline);
		// A missing level is written as 0; unless the view is sorted, no heading is then written.
		jsonWriter.keyValue(DwaProtocolVocabulary.MAX, null == maxLevel ? 0 : maxLevel.intValue());
		jsonWriter.key(DwaProtocolVocabulary.ITEMS);
		jsonWriter.array();
		// Outside a sorted view, headings below level 1 are never written. With a maximum of 2,
		// levels 1 and 2 are kept and level 3 is left out.
		for (HeadingDefinition heading : headings)
		{
			// the outline only counts the levels up to the deepest reported one
			if (sorted || (null != maxLevel && heading.getLevel() >= 1 && heading.getLevel() <= maxLevel.intValue()))
			{
				jsonWriter.object();
				jsonWriter.keyValue(DwaProtocolVocabulary.HEADING_GUID, heading.getGuid().getObjectId());
				jsonWriter.keyValue(KEY_LEVEL, heading.getLevel());
				jsonWriter.keyValue(KEY_PARAGRAPH_NUMBER, heading.getParagraphNumber());
				jsonWriter.keyValue(DwaProtocolVocabulary.TITLE, heading.getHeadingText());
				jsonWriter.endObject();
			}
		}
		jsonWriter.endArray();
		jsonWriter.endObject();
	}
}
