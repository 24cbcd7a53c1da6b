/*
 * Renders only the lock status found in the model under "LOCK_STATUS", wrapped in one JSON object
 * with no success flag and no value.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.EditViewHelper;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class EditLockStatusView extends JSONView {

	public EditLockStatusView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// The lock status is taken straight from the model and cast. A different type under this
		// key fails with ClassCastException.
		LockStatus lockStatus = (LockStatus) model.get("LOCK_STATUS");

		jsonWriter.object();
		EditViewHelper.renderLockAsJson(lockStatus, jsonWriter);
		jsonWriter.endObject();
	}

}
