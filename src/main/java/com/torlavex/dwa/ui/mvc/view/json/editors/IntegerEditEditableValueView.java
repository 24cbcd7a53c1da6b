/*
 * Renders an integer attribute for editing as one editableValue object. It holds the stored value
 * as plain text and, for each MinMaxConstraint on the value type, integer MIN and MAX entries. The
 * object is written as a key of the top object, which BaseEditableValueView opens and closes.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

public class IntegerEditEditableValueView extends BaseEditableValueView {

	public IntegerEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);

	}

	protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception {

		jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
		jsonWriter.object(); // editableValue

		// The value is written as a string, while the bounds are numbers. An attribute with no
		// value would give the empty string here.
		String textValue = DrmlTransformations.transformValueToPlainTextString(editableValue.getValue());
		jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, textValue); // editableValue -> simpleValue

		// With no MinMaxConstraint, only VALUE is written. With several, MIN and MAX appear once
		// for each of them, inside the same object.
		ValueTypeImpl.Constraint<?>[] constraints = editableValue.getType().getConstraints();
		for (ValueTypeImpl.Constraint<?> c : constraints) {
			if (c instanceof ValueTypeImpl.MinMaxConstraint) {
				// The cast assumes Integer bounds. Both bounds are unboxed without a null check,
				// so each must be present.
				ValueTypeImpl.MinMaxConstraint<Integer> minMaxC = (ValueTypeImpl.MinMaxConstraint<Integer>) c;

				Integer min = minMaxC.getMinimumValue();
				Integer max = minMaxC.getMaximumValue();
				jsonWriter.keyValue(DwaProtocolVocabulary.MIN, min.intValue()); // min
				jsonWriter.keyValue(DwaProtocolVocabulary.MAX, max.intValue()); // max
			}
		}

		jsonWriter.endObject(); // close editableValue
	}

}
