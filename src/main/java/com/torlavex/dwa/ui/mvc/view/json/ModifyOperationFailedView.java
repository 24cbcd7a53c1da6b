/*
 * Reports a failed modify operation as JSON: an object whose success entry is the string "false"
 * and whose failure reason is a nested object. That nested object holds the error message key and
 * the log message, both read from the model; either may be null if the controller did not set it.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ModifyOperationFailedView extends JSONView {

	public ModifyOperationFailedView(MessageSource messageSource,
			JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter,
			Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		final String dwaErrorMessage = (String) model.get("ERROR_MESSAGE");
		final String logMessage = (String) model.get("LOG_MESSAGE");
		
		jsonWriter.object();
			jsonWriter.keyValue(DwaProtocolVocabulary.SUCCESS, "false");
			this.renderFailedError(jsonWriter, dwaErrorMessage, logMessage);
		jsonWriter.endObject();
		
	}
	
	/**
	 * Writes a key followed by a nested object, so it must be called while an enclosing object is
	 * open and before that object is closed.
	 */
	protected void renderFailedError ( final JSONWriter jsonWriter, final String dwaErrorMessage, final String logMessage ) {
		jsonWriter.key(DwaProtocolVocabulary.FAILURE_REASON);
		jsonWriter.object();
			jsonWriter.keyValue(DwaProtocolVocabulary.MSG_KEY, dwaErrorMessage );
			jsonWriter.keyValue(DwaProtocolVocabulary.LOG_MSG, logMessage );
		jsonWriter.endObject();
	}

}
