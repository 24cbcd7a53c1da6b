/*
 * Renders a baseline's signature labels as JSON: an object holding the baseline Guid and a LABELS
 * array with one object per non-null label string. The output follows the same outer shape as the
 * other signature views.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class SignatureLabelsView extends JSONView implements WebConstants.SignatureLabelsViewDefinition
{
	public SignatureLabelsView(MessageSource messageSource, JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, 
				HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		Guid baselineGuid = (Guid)modelMap.get("BASELINE_GUID"); //$NON-NLS-1$
		// A null LABELS entry makes the loop below throw a NullPointerException, while an empty
		// collection yields an empty LABELS array.
		Collection<String> labelValues = (Collection<String>)modelMap.get("LABELS"); //$NON-NLS-1$
		
		jsonWriter.object();

		jsonWriter.key(DwaProtocolVocabulary.BASELINE_GUID);
		jsonWriter.value(baselineGuid);

		jsonWriter.key(DwaProtocolVocabulary.LABELS);
		jsonWriter.array();

		// Null labels are skipped, so the array can be shorter than the collection; for example,
		// the input ["A", null] gives one entry.
		for(String label : labelValues)
		{
			if(null != label)
			{
				// Each entry repeats the same string under both LABEL and VALUE; "A" becomes an
				// object whose LABEL and VALUE are both "A".
				jsonWriter.object();
				jsonWriter.key(DwaProtocolVocabulary.LABEL);
				jsonWriter.value(label);

				jsonWriter.key(DwaProtocolVocabulary.VALUE);
				jsonWriter.value(label);
				jsonWriter.endObject();
			}
		}

		jsonWriter.endArray();
		jsonWriter.endObject();
		
	}

}
