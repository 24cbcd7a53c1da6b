/*
 * Answers a failed attempt to lock an attribute for editing with a JSON object that holds a
 * success flag set to false and the lock status. The lock is rendered through the helper overload
 * that also takes this view's message source.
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

public class EditLockFailedView extends JSONView {

	public EditLockFailedView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);

	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		LockStatus lockStatus = (LockStatus) model.get("LOCK_STATUS");

		jsonWriter.object();
		// The flag is written as the string "false", not as a JSON boolean.
		jsonWriter.keyValue("success", "false");
		// Unlike EditLockStatusView, this passes the message source, so the helper gets it for
		// rendering this lock.
		EditViewHelper.renderLockAsJson(lockStatus, jsonWriter,getMessageSource());
		jsonWriter.endObject();
	}

}
