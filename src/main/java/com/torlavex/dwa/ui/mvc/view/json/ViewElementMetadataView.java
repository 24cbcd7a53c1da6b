/*
 * Maps each view element to its paragraph number as one flat JSON object, keyed by the element's
 * object id. Elements are visited in list order, and null entries are skipped.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ViewElementMetadataView extends JSONView implements WebConstants.CopyObjectViewDefinition
{
	/**
	 * @param messageSource the Spring MessageSource
	 * @param viewMode Mode of JSONWriter to use
	 */
	public ViewElementMetadataView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.dwa.web.mvc.view.json.JSONView#renderMergedOutputModel(com.torlavex.festival.json.JSONWriter, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// A missing VIEW_ELEMENTS entry makes the loop throw, while an empty list gives an empty
		// object.
		List<ViewElement> viewElements = (List<ViewElement>)model.get("VIEW_ELEMENTS"); //$NON-NLS-1$

		jsonWriter.object();

		for(ViewElement elem : viewElements)
		{
			// Null elements are skipped rather than written, so the object can hold fewer keys
			// than the list has entries.
			if(elem != null)
			{
				// The object id serves as the key; for example, an element with id X and paragraph
				// number 3 yields a member named X with value 3.
				jsonWriter.key(elem.getObjectGuid().getObjectId());
				jsonWriter.value(elem.getParagraphNumber());
			}
		}

		jsonWriter.endObject();
	}

}
