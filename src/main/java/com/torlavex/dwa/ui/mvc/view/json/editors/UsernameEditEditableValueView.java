/*
 * Renders an attribute value for a username edit control as JSON: renderEditableValue opens an
 * object under the editable-value key, writes the value as a plain text string under the value
 * key, and closes the object.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

public class UsernameEditEditableValueView extends BaseEditableValueView {

    public UsernameEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    @Override
    protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue attributeValue, HttpServletRequest request) throws Exception {
        jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
        jsonWriter.object();
        // The raw attribute value is converted to a plain text string before writing, and the key,
        // object and endObject calls around it must stay paired to keep the JSON well formed.
        String triStringAttrValue = DrmlTransformations.transformValueToPlainTextString(attributeValue.getValue());
        jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, triStringAttrValue);
        jsonWriter.endObject();
    }
}
