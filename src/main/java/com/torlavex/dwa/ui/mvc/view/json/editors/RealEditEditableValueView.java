/*
 * Renders a real-number attribute for editing as one editableValue object. It holds the stored
 * value as plain text and, for each MinMaxConstraint on the value type, double MIN and MAX
 * entries. The object is nested in the top object, which BaseEditableValueView opens and closes.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

public class RealEditEditableValueView extends BaseEditableValueView {

	public RealEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception {
		jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
		jsonWriter.object(); // editableValue

		// The value stays as text, as the plain-text transformation returns it. Only the bounds
		// are written as numbers.
		String currentTextValue = DrmlTransformations.transformValueToPlainTextString(editableValue.getValue());
		jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, currentTextValue); // editableValue -> value

		// With no MinMaxConstraint, the object carries only VALUE. Each additional constraint
		// writes another MIN and MAX pair.
		ValueTypeImpl.Constraint<?>[] constraints = editableValue.getType().getConstraints();
		for (ValueTypeImpl.Constraint<?> c : constraints) {
			if (c instanceof ValueTypeImpl.MinMaxConstraint) {
				// The cast assumes Double bounds. Both are unboxed without a null check, so each
				// must be present.
				ValueTypeImpl.MinMaxConstraint<Double> minMaxC = (ValueTypeImpl.MinMaxConstraint<Double>) c;
				Double min = minMaxC.getMinimumValue();
				Double max = minMaxC.getMaximumValue();
				jsonWriter.keyValue(DwaProtocolVocabulary.MIN, min.doubleValue()); // min
				jsonWriter.keyValue(DwaProtocolVocabulary.MAX, max.doubleValue()); // max
			}
		}

		jsonWriter.endObject(); // close editableValue
	}

}
