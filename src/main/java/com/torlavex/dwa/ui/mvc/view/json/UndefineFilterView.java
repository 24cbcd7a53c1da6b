/*
 * Replies to a filter removal with a JSON object holding only the object id of the affected view,
 * taken from the model's VIEW_GUID entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class UndefineFilterView extends JSONView 
{

	public UndefineFilterView(MessageSource messageSource, JSONWriter.Mode viewMode) 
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
		// The entry is required: if it is missing, viewGuid is null and getObjectId below throws a
		// NullPointerException.
		Guid viewGuid = (Guid)model.get("VIEW_GUID"); //$NON-NLS-1$
		
		jsonWriter.object();		

		// Only the Guid's object id is written, not the Guid object itself as other views do.
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_GUID, viewGuid.getObjectId());
		
		jsonWriter.endObject();
	}
}
