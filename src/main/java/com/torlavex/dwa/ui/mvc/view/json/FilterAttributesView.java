/*
 * Writes a JSON array describing each attribute in the model's "ATTRIBUTES" list, giving the
 * client what it needs to build filter editors. The attributes pass through an AttributeSorter
 * built with the session locale, and system attributes are written before user attributes. Each
 * attribute becomes an object holding its display name and an editor type mapped from its value
 * type. Attributes with an enumeration constraint also get their labels as a "values" array.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.mvc.view.editors.EditorTypes;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.widget.AttributeSorter;

import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class FilterAttributesView extends JSONView {

	public FilterAttributesView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		jsonWriter.array();
		AttributeValueList avl = (AttributeValueList)model.get("ATTRIBUTES");
		// Suppressing all elements does not matter here, because the context is used only to carry
		// the session locale into the sorter.
		DrmlToXhtmlContext conversionContext =
		    new DrmlToXhtmlContext(DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
		        UserSession.getUserSessionContext().getLocale());
		AttributeSorter sorter = new AttributeSorter(conversionContext.getLocale(), false);
		sorter.addAll(avl.getValues());
		LinkedList<AttributeValue> displayedAttrVals = new LinkedList<AttributeValue>();
		// System values are appended before user values, so they lead the output array; within
		// each group the sorter's own order is kept.
		displayedAttrVals.addAll(sorter.getSystemAttributeValues());
		displayedAttrVals.addAll(sorter.getUserAttributeValues());
		for (AttributeValue av : displayedAttrVals) {
			jsonWriter.object();
			jsonWriter.keyValue(DwaProtocolVocabulary.NAME, av.getDisplayName());
			jsonWriter.keyValue("option", EditorTypes.mapValueTypeToEditorType(av.getType()));
			ValueTypeImpl.Constraint<?>[] constraints = av.getType().getConstraints();
			SortedMap<Integer, String> enumValues = null;
			// Each enumeration constraint that matches overwrites enumValues, so if a type has
			// several, the last one in the array wins.
			for ( ValueTypeImpl.Constraint<?> constraint : constraints) {
				if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
					enumValues = ((ValueTypeImpl.EnumerationConstraint)constraint).getEnumerationValues();
				}
			}
			if (enumValues != null) {
				jsonWriter.key("values");
				jsonWriter.array();
				// Only the labels are written, in the SortedMap's ascending key order; the integer
				// keys themselves never reach the JSON.
				for (String label : enumValues.values()) {
					jsonWriter.value(label);
				}
				jsonWriter.endArray();
			}
			jsonWriter.endObject();
		}
		jsonWriter.endArray();
	}
}
