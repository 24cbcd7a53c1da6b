package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.EditViewHelper;
import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.LockStatus;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Base JSON view for editors of a single attribute value.
 */
public abstract class BaseEditableValueView extends JSONView {

	public BaseEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	/**
	 * output editableValue type specific json pseudo object.
	 * 
	 * @param jsonWriter
	 * @param editableValue
	 * @param req
	 */
	abstract void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception;

	/**
	 * Renders the lock status, the attribute name and the type specific editable value as one json object.
	 */
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest req,
			HttpServletResponse resp) throws Exception {

		// The model must hold a LockStatus under "LOCK_STATUS" and an AttributeValue under
		// "EDITABLE_VALUE"; a missing value fails the cast target lookups with a null that later
		// calls dereference.
		LockStatus lockStatus = (LockStatus) model.get("LOCK_STATUS");

		jsonWriter.object(); // obj 1
		EditViewHelper.renderLockAsJson(lockStatus, jsonWriter);

		AttributeValue editableValue = (AttributeValue) model
				.get("EDITABLE_VALUE");

		jsonWriter.key(DwaProtocolVocabulary.ATTRIBUTE);
		jsonWriter.object(); // obj 2
		jsonWriter.keyValue(DwaProtocolVocabulary.NAME, editableValue.getDisplayName());

		// The attribute object is closed before the subclass writes, so the editable value lands
		// as a sibling key in the outer object, not inside the attribute.
		jsonWriter.endObject(); // close obj 2

		// Subclasses must leave the writer at the same nesting depth they found it, or the closing
		// call below ends the wrong object.
		renderEditableValue(jsonWriter, editableValue, req);

		jsonWriter.endObject(); // close obj 1

	}

}
