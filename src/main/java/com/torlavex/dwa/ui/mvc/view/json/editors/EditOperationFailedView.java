/*
 * Answers a failed edit operation with one JSON object that holds a success flag set to false, the
 * lock status and a failure reason. renderMergedOutputModel reads the lock, an error message enum
 * and a log text from the model. It writes the flag and the lock, then lets renderFailedError
 * append the failureReason object before it closes the top object.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.EditViewHelper;
import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.LockStatus;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class EditOperationFailedView extends JSONView {

	public EditOperationFailedView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);

	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		LockStatus lockStatus = (LockStatus) model.get("LOCK_STATUS");

		// The error message is an enum constant, and only its name is sent, so the client receives
		// a message key rather than localized text.
		WebConstants.DwaErrorMessage errorMessage = (WebConstants.DwaErrorMessage) model.get("ERROR_MESSAGE");
		String logMessage = (String) model.get("LOG_MESSAGE");

		jsonWriter.object();
		jsonWriter.keyValue(DwaProtocolVocabulary.SUCCESS, "false");
		EditViewHelper.renderLockAsJson(lockStatus, jsonWriter);

		// The failure reason is written inside the still-open top object, after the lock fields.
		renderFailedError(jsonWriter, errorMessage, logMessage);
		jsonWriter.endObject();
	}

	/**
	 * Writes a nested object holding the enum constant's name as the message key and the raw log
	 * message. errorMessage must not be null, because name() is called on it.
	 */
	protected void renderFailedError(JSONWriter jsonWriter, WebConstants.DwaErrorMessage errorMessage,
			String logMessage) {
		jsonWriter.key(DwaProtocolVocabulary.FAILURE_REASON);
		jsonWriter.object();
				jsonWriter.keyValue(DwaProtocolVocabulary.MSG_KEY,
				 errorMessage.name());
				jsonWriter.keyValue(DwaProtocolVocabulary.LOG_MSG, logMessage);
		jsonWriter.endObject();
	}
}
