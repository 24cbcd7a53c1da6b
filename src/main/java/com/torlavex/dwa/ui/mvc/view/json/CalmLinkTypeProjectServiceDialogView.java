/*
 * Writes a provider's OSLC service dialogs as a JSON object with a values array, sorted with
 * ServiceDialogComparator first. Each dialog object always carries a title and URL, and carries
 * the resource type and the width and height hints only when those hold text.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.util.StringUtils;

/**
 * Writes the OSLC service dialog descriptors of a provider, sorted, as a JSON object.
 */
public class CalmLinkTypeProjectServiceDialogView extends JSONView 
{
	public CalmLinkTypeProjectServiceDialogView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter sJsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<OslcServiceDialogResource> services = (List<OslcServiceDialogResource>) model.get("SERVICE");
		// Sorts the model's own list in place, so the list must be present and modifiable, and the
		// caller sees the new order afterwards.
		Collections.sort(services, new ServiceDialogComparator());
		sJsonWriter.object();
		{		
			sJsonWriter.key(DwaProtocolVocabulary.VALUES);
			sJsonWriter.array();
			for(OslcServiceDialogResource resource : services)
			{
				sJsonWriter.object();
				{
					sJsonWriter.keyValue(DwaProtocolVocabulary.TITLE, resource.getTitle());
					sJsonWriter.keyValue(DwaProtocolVocabulary.URL, resource.getResourceUrl());
					// hasText rejects null, empty and whitespace-only strings, so a resource type
					// of "  " leaves the key out entirely.
					if (StringUtils.hasText(resource.getResourceType()))
					{
						sJsonWriter.keyValue(DwaProtocolVocabulary.RESOURCE_TYPE, resource.getResourceType());
					}
					// The dimensions of the dialog, if they are available.
					if (StringUtils.hasText(resource.getHintWidth()))
					{
						sJsonWriter.keyValue(DwaProtocolVocabulary.HINT_WIDTH, resource.getHintWidth());
					}
					if (StringUtils.hasText(resource.getHintHeight()))
					{
						sJsonWriter.keyValue(DwaProtocolVocabulary.HINT_HEIGHT, resource.getHintHeight());
					}

				}
				sJsonWriter.endObject();
			}
		}
		// The array is closed after the block, but it was opened inside it, so the nesting still
		// matches.
		sJsonWriter.endArray();
		sJsonWriter.endObject();
	}
}
