/*
 * Writes the JSON error body used when a controller reports a type mismatch. The body is one
 * object filled by the inherited writeFailure with the CONTROLLER_TYPE_ERROR message and the
 * model's EXCEPTION entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Implementation of {@link ErrorView} for JSON representations.
 */
public class TypeMismatchView extends ErrorView 
{
	public TypeMismatchView(MessageSource messageSource, JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torlavex.dwa.ui.mvc.view.json.ErrorView#renderMergedOutputModel(com.torlavex.festival.json.JSONWriter, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// The entry is passed on unchecked, so it reaches writeFailure as null when the model has
		// no EXCEPTION.
		Exception exception = (Exception)modelMap.get("EXCEPTION"); //$NON-NLS-1$
		
		jsonWriter.object();
		// The object and endObject calls around this line must stay, because writeFailure adds
		// members into an object that is already open.
		writeFailure( jsonWriter, WebConstants.DwaErrorMessage.CONTROLLER_TYPE_ERROR, exception );
		jsonWriter.endObject();
	}

}
