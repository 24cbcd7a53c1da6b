/*
 * Renders a text attribute for editing as an editableValue object whose VALUE is the stored value
 * converted to XHTML. The converter is built from the request's context path, the same way as in
 * StringEditEditableValueView, so both produce the same JSON shape.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.dwa.web.mvc.util.DrmlToHtmlTextEditorConverter;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

public class TextEditEditableValueView extends BaseEditableValueView {

	public TextEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception {
		jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
		jsonWriter.object(); // editableValue

		// The context path is passed to the converter, so its output can differ between
		// deployments.
		String contextPath = req.getContextPath();
		DrmlToHtmlTextEditorConverter drml2html = new DrmlToHtmlTextEditorConverter(contextPath);
		// One converter is created for each render call. The attribute value is handed to it as
		// is, not as plain text.
		String xhtmlTextValue = drml2html.transform(editableValue.getValue());

		jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, xhtmlTextValue); // editableValue -> xhtml
																			// formatted value

		jsonWriter.endObject(); // close editableValue
	}

}
