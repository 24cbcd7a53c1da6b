package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ViewHeaderView extends JSONView implements WebConstants.ViewHeaderViewDefinition
{
	/**
	 * Fixed pixel-style widths for auxiliary columns the client draws whatever the view holds.
	 */
	private static final int DISCUSS_COL_WIDTH = 23;
	private static final int LINKS_COL_WIDTH = 23;
	private static final int CHANGE_BAR_COL_WIDTH = 9;
	
	/**
	 * Standard constructor
	 * 
	 * @param messageSource the MessageSource being used
	 * @param viewMode the json output mode
	 */
	public ViewHeaderView(MessageSource messageSource, JSONWriter.Mode viewMode) 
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
		// The view definition must be present; its guid may be null and is then sent as an empty
		// string.
		DocumentViewDefinition viewDef = (DocumentViewDefinition)model.get("VIEW_DEF"); //$NON-NLS-1$
		List<DocumentViewDefinition.Column> columns = viewDef.getColumns();
		
		Guid viewGuid = viewDef.getViewGuid();
		String viewGuidStr = viewGuid != null ? viewGuid.toString() : ""; //$NON-NLS-1$

		jsonWriter.object();
		
		jsonWriter.keyValue(DwaProtocolVocabulary.DOCUMENT_NAME, (String)model.get("MODULE_NAME")); //$NON-NLS-1$
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_GUID, viewGuidStr);
		// The unsupported-options flag is passed through as is, so a missing entry is written as
		// null.
		jsonWriter.keyValue(DwaProtocolVocabulary.HAS_UNSUPPORTED_VIEW_OPTIONS, ((Boolean)model.get("UNSUPPORTED_VIEW_OPTIONS"))); //$NON-NLS-1$
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_SHOW_DELETIONS, viewDef.showDeletedObjects());
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_IS_SORTED, viewDef.showSorted()); 
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_IS_FILTERED, viewDef.showFiltered()); 
		
		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_IS_PARTIAL, viewDef.isPartial());

		jsonWriter.keyValue(DwaProtocolVocabulary.VIEW_SHOW_CHANGEBARS, viewDef.showChangeBars());

		jsonWriter.key(DwaProtocolVocabulary.COLUMNS);
		jsonWriter.array();

		// The change bar column exists only when change bars are shown, so clients cannot assume a
		// fixed index for the view's own columns.
		if (viewDef.showChangeBars())
		{
			jsonWriter.object();

			jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_NAME, ""); //$NON-NLS-1$
			jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_WIDTH, Integer.toString(CHANGE_BAR_COL_WIDTH) );
			jsonWriter.keyValue(DwaProtocolVocabulary.AUXILIARY_COLUMN, "true" );
			
			jsonWriter.endObject();
		}

		// in many cases, we may have a persisted view that doesn't show discussions and/or links
		// but the client will still want to show discussions/links for a particular element
		// so, rather than the client "re-inventing" the links column and discuss column widths,
		// at this point in the JSON, I'll specify usable widths for the client to use.
		//
		// Lastly, this is going to be columns in this FIXED ORDER:
		//	1. [auxiliary] Change Bar column (only when change bars are shown)
		//	2. [auxiliary] Indication of Links column
		//	3. [auxiliary] Indication of Discussions column
		//	4. [auxiliary] further fixed-width column
		//	5. actual view's columns.
		//
		// organize in a logical grouped order
		jsonWriter.object();
		// Links column, always sent even when the stored view hides links.
		jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_NAME, "" ); //$NON-NLS-1$
		jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_WIDTH, Integer.toString(LINKS_COL_WIDTH) );
		jsonWriter.keyValue(DwaProtocolVocabulary.AUXILIARY_COLUMN, "true" );
		jsonWriter.endObject();

		// Discussions column, also always sent.
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_NAME, "" ); //$NON-NLS-1$
		jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_WIDTH, Integer.toString(DISCUSS_COL_WIDTH) );
		jsonWriter.keyValue(DwaProtocolVocabulary.AUXILIARY_COLUMN, "true" );
		jsonWriter.endObject();

		// Fourth auxiliary column, written with the discussion width as well.
		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_NAME, "" ); //$NON-NLS-1$
		jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_WIDTH, Integer.toString(DISCUSS_COL_WIDTH) );
		jsonWriter.keyValue(DwaProtocolVocabulary.AUXILIARY_COLUMN, "true" );
		jsonWriter.endObject();
		
		// View columns follow the auxiliary ones and carry no auxiliary flag. Example: with change
		// bars on and two view columns, the array holds 3 + 1 + 2 = 6 entries.
		for (DocumentViewDefinition.Column col : columns) 
		{
			jsonWriter.object();
			
			jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_NAME, col.getTitle());
			jsonWriter.keyValue(DwaProtocolVocabulary.COLUMN_WIDTH, Integer.toString(col.getWidth()));

			jsonWriter.endObject();
		}
		
		jsonWriter.endArray();
		jsonWriter.endObject();
	}
}
