/*
 * Writes a one-key JSON object that tells the client whether a baseline is present in a module,
 * taking the flag from the model.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Writes as JSON whether a baseline is present in a module.
 */
public class BaselinePresentInAModuleView extends JSONView implements WebConstants.BaselinePresentInAModuleViewDefinition
{
	public BaselinePresentInAModuleView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter sJsonWriter, Map modelMap,
			HttpServletRequest request, HttpServletResponse response) throws Exception 
	{

		boolean isBaselinePresent = false;

		// If the model has no entry, the flag stays false, so the response always holds a boolean
		// rather than null.
		if (modelMap.get("IS_BASELINE_PRESENT")!=null)
		{
			isBaselinePresent = (Boolean)modelMap.get("IS_BASELINE_PRESENT");
		}

		sJsonWriter.object();
		sJsonWriter.key(DwaProtocolVocabulary.IS_BASELINE_PRESENT);
		sJsonWriter.value(isBaselinePresent);
		sJsonWriter.endObject();
	}
}
