/*
 * Renders a multi-valued enumeration attribute as a list of selectable options. It looks for a
 * multi-value EnumerationConstraint on the value type and takes its code-to-label map. It splits
 * the stored comma-separated text into the selected codes and writes one option object per map
 * entry, marking those whose code is among them. If no such constraint exists, nothing is written,
 * so the top object carries only the lock and attribute parts from BaseEditableValueView.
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

public class MultiValueEnumEditEditableValueView extends BaseEditableValueView {

	public MultiValueEnumEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception {

		SortedMap<Integer, String> values = null;

		ValueTypeImpl.Constraint<?>[] constraints = editableValue.getType().getConstraints();
		// If several multi-value enumeration constraints exist, the last one wins, because values
		// is overwritten on each match.
		for (ValueTypeImpl.Constraint<?> c : constraints) {
			if (c instanceof ValueTypeImpl.EnumerationConstraint
					&& ((ValueTypeImpl.EnumerationConstraint) c).isMultiValue()) {
				ValueTypeImpl.EnumerationConstraint<Integer> enumC = (ValueTypeImpl.EnumerationConstraint<Integer>) c;
				values = enumC.getEnumerationValues();
			}
		}

		if (null != values) {
			String currentTextValue = DrmlTransformations.transformValueToPlainTextString(editableValue.getValue());

			String[] selectedValues = new String[0];

			// a multi value is stored as a comma separated list of enumeration values
			if (!"".equals(currentTextValue)) {
				// "1, 3" splits into "1" and " 3". The spaces are removed later by trim before
				// parsing.
				selectedValues = currentTextValue.split(",");
			}

			jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
			jsonWriter.object(); // editableValue
			jsonWriter.key(DwaProtocolVocabulary.VALUE);
			jsonWriter.array(); // selectionValues

			// A SortedMap yields the options in ascending code order, so the client sees them
			// sorted by integer code, not by label.
			for (Map.Entry<Integer, String> entry : values.entrySet()) {
				// In the enumeration map the key is the integer code and the value is the label,
				// so the local names are the reverse of the entry's.
				String key = entry.getValue();
				Integer value = entry.getKey();
				jsonWriter.object(); // selection
				jsonWriter.keyValue(DwaProtocolVocabulary.NAME, key); // v1
				jsonWriter.keyValue(DwaProtocolVocabulary.VALUE, value.intValue()); // v1 value

				// Every selected part is parsed again for every option. A part that is not an
				// integer throws NumberFormatException and ends the rendering.
				for (String s : selectedValues) {
					int intVal = Integer.parseInt(s.trim());
					// Comparing the Integer with an int unboxes it, so codes compare by number.
					// With map {1:Red, 2:Green, 3:Blue} and text "1,3", Red and Blue get SELECTED
					// "true", and Green gets no SELECTED key. A code listed twice writes the key
					// twice.
					if (!"".equals(currentTextValue) && value == intVal) {
						jsonWriter.keyValue(DwaProtocolVocabulary.SELECTED, "true"); // v1 selected
					}

				}

				jsonWriter.endObject(); // close selection
			}

			jsonWriter.endArray(); // close selectionValues
			jsonWriter.endObject(); // close editableValue
		}
	}
}
