/*
 * Renders a single-valued enumeration attribute as a list of options. It takes the code-to-label
 * map from an EnumerationConstraint on the value type. It writes one option object per entry with
 * the label as NAME and the code as VALUE, and adds SELECTED "true" to the option whose code
 * equals the stored value. Without an enumeration constraint nothing is written for the value.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

public class SingleValueEnumEditEditableValueView extends BaseEditableValueView {

	public SingleValueEnumEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);

	}

	protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception {
		SortedMap<Integer, String> values = null;

		ValueTypeImpl.Constraint<?>[] constraints = editableValue.getType().getConstraints();
		for (ValueTypeImpl.Constraint<?> c : constraints) {
			// Any EnumerationConstraint matches here, multi-value or not. If there are several,
			// the last one's map is used.
			if (c instanceof ValueTypeImpl.EnumerationConstraint) {
				ValueTypeImpl.EnumerationConstraint<Integer> enumC = (ValueTypeImpl.EnumerationConstraint<Integer>) c;
				values = enumC.getEnumerationValues();
			}
		}

		if (null != values) {
			String currentTextValue = DrmlTransformations.transformValueToPlainTextString(editableValue.getValue());

			jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
			jsonWriter.object(); // editableValue
			jsonWriter.key(DwaProtocolVocabulary.VALUE);
			jsonWriter.array(); // values

			// Options come out in ascending code order, since the map is a SortedMap.
			for (Map.Entry<Integer, String> entry : values.entrySet()) {
				String key = entry.getValue();
				Integer value = entry.getKey();
				jsonWriter.object(); // value 1
				jsonWriter.keyValue(DwaProtocolVocabulary.NAME, key); // v1
				jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, value.intValue()); // v1 value

				// The stored text is trimmed and parsed for each option, and the Integer is
				// unboxed, so the comparison is numeric. Stored "2" marks only the option with
				// code 2. Empty text marks none. Non-numeric text throws NumberFormatException.
				if (!"".equals(currentTextValue) && value == Integer.parseInt(currentTextValue.trim())) {
					jsonWriter.keyValue(DwaProtocolVocabulary.SELECTED, "true"); // v1
																					// selected
				}

				jsonWriter.endObject(); // close value 1
			}

			jsonWriter.endArray(); // close values
			jsonWriter.endObject(); // close editableValue
		}

	}
}
