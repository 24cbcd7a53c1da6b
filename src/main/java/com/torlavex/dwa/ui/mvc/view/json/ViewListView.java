/*
 * Lists the document views the client can select, as a JSON array. The model's view list is sorted
 * with the session locale's comparator, each view is written as an object, and a fixed Standard
 * View entry is appended. Every entry carries the same disableOslcLinks and isBaselineView flags
 * read once from the model.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ViewListComparator;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ViewListView extends JSONView implements WebConstants.ViewListViewDefinition
{
	/**
	 * The display name used for the appended entry that has no Guid or URI.
	 */
	public final static String STANDARD_VIEW_NAME = "Standard View";
	
	public ViewListView(MessageSource messageSource, JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}

	/* (non-Javadoc)
	 * @see com.torlavex.dwa.web.mvc.view.json.JSONView#renderMergedOutputModel(com.torlavex.festival.json.JSONWriter, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		List<DocumentViewDefinition> viewList = (List<DocumentViewDefinition>)modelMap.get("VIEW_DEF_LIST"); //$NON-NLS-1$
		// The entry is unboxed directly, so a missing disableOslcLinks throws a
		// NullPointerException.
		boolean disableOslcLinks = (Boolean)modelMap.get("disableOslcLinks"); //$NON-NLS-1$
		boolean isBaselineView = false;
		// isBaselineView is optional and defaults to false when absent.
		if ( (modelMap).get("isBaselineView") != null) //$NON-NLS-1$
			isBaselineView = (Boolean)modelMap.get("isBaselineView"); //$NON-NLS-1$
		
		// The comparator takes the current user session's locale, so ordering can differ per user.
		ViewListComparator viewComp = new ViewListComparator(UserSession.getUserSessionContext().getLocale());
		// Sorting happens in place, which reorders the list held in the model itself.
		Collections.sort(viewList, viewComp);
		
		// The top-level value is an array, not an object.
		jsonWriter.array();
		
		for (DocumentViewDefinition view : viewList)
		{
			jsonWriter.object();
		
			jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_NAME, view.getViewName());
			// Each view must have a Guid, since toString is called on it without a null check.
			jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_GUID, view.getViewGuid().toString());
			jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_URI, view.getUri());
			jsonWriter.keyValue(DwaProtocolVocabulary.DISABLE_OSLC_LINKS, disableOslcLinks);
			jsonWriter.keyValue(DwaProtocolVocabulary.IS_BASELINE_VIEW, isBaselineView);
			
			jsonWriter.endObject();
		}
		
		// we always add the default "standard" view, written the same way
		// as the other views but with an empty view Guid and URI.
		
		jsonWriter.object();
		
		// Written after the sorted views, so this entry always comes last whatever its name.
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_NAME, STANDARD_VIEW_NAME);
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_GUID, "");
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_URI, "");
		// Uses the same flag values as every other entry.
		jsonWriter.keyValue(DwaProtocolVocabulary.DISABLE_OSLC_LINKS, disableOslcLinks);
		jsonWriter.keyValue(DwaProtocolVocabulary.IS_BASELINE_VIEW, isBaselineView);
		
		jsonWriter.endObject();
	
		jsonWriter.endArray();
	}

}
