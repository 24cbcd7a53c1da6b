/*
 * Renders a date-time attribute for editing as a JSON object with separate day, month, year, hour,
 * minute and second fields, plus optional day-precision min and max bounds. renderEditableValue
 * opens an editableValue object and a value object inside it and writes the parsed fields.
 * addConstraints closes the value object and appends the bounds as siblings of it.
 * renderEditableValue then closes editableValue, so the two methods share one open-object sequence
 * and must run in that order.
 */
package com.torlavex.dwa.ui.mvc.view.json.editors;

import com.ibm.icu.util.Calendar;
import com.torlavex.dwa.ui.mvc.view.json.DwaProtocolVocabulary;
import com.torlavex.dwa.web.mvc.util.DWAUtils;
import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

public class DateTimeEditEditableValueView extends BaseEditableValueView {

	/**
	 * Marker for a field with no value. It is written as the string "-1", while real fields are
	 * written as ints, so a client can tell the two apart by type as well as by value.
	 */
	public static final String NO_VALUE = "-1";

	public DateTimeEditEditableValueView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);

	}

	protected void renderEditableValue(JSONWriter jsonWriter, AttributeValue editableValue, HttpServletRequest req)
			throws Exception {
		// The same session locale is used to build the calendar for the current value and for both
		// bounds, so all date fields are read in one locale.
		Locale locale = UserSession.getUserSessionContext().getLocale();
		jsonWriter.key(DwaProtocolVocabulary.EDITABLE_VALUE);
		jsonWriter.object();

		jsonWriter.key(DwaProtocolVocabulary.VALUE);
		jsonWriter.object();

		// An empty string means the attribute has no value, and every field then gets NO_VALUE.
		String currentDateTimeText = DrmlTransformations.transformValueToPlainTextString(editableValue.getValue());

		if (!"".equals(currentDateTimeText)) {
			Calendar current_date_time_calc = DWAUtils.getLocalDateCalculator(currentDateTimeText, locale);

			jsonWriter.keyValue(DwaProtocolVocabulary.DAY, current_date_time_calc.get(Calendar.DAY_OF_MONTH));
			// Calendar.MONTH is zero-based, so a value in March is written as 2, not 3.
			jsonWriter.keyValue(DwaProtocolVocabulary.MONTH, current_date_time_calc.get(Calendar.MONTH));
			jsonWriter.keyValue(DwaProtocolVocabulary.YEAR, current_date_time_calc.get(Calendar.YEAR));

			// a date-only value carries no time part
			if (currentDateTimeText.length() == FestivalConstants.SERVER_DATE_LENGTH) {
				jsonWriter.keyValue(DwaProtocolVocabulary.HOURS, NO_VALUE);
				jsonWriter.keyValue(DwaProtocolVocabulary.MINUTES, NO_VALUE);
				jsonWriter.keyValue(DwaProtocolVocabulary.SECONDS, NO_VALUE);
			} else {
				jsonWriter.keyValue(DwaProtocolVocabulary.HOURS, current_date_time_calc.get(Calendar.HOUR_OF_DAY));
				jsonWriter.keyValue(DwaProtocolVocabulary.MINUTES, current_date_time_calc.get(Calendar.MINUTE));
				jsonWriter.keyValue(DwaProtocolVocabulary.SECONDS, current_date_time_calc.get(Calendar.SECOND));

			}
		} else {
			// With no stored value, all six fields are NO_VALUE.
			jsonWriter.keyValue(DwaProtocolVocabulary.DAY, NO_VALUE);
			jsonWriter.keyValue(DwaProtocolVocabulary.MONTH, NO_VALUE);
			jsonWriter.keyValue(DwaProtocolVocabulary.YEAR, NO_VALUE);

			jsonWriter.keyValue(DwaProtocolVocabulary.HOURS, NO_VALUE);
			jsonWriter.keyValue(DwaProtocolVocabulary.MINUTES, NO_VALUE);
			jsonWriter.keyValue(DwaProtocolVocabulary.SECONDS, NO_VALUE);
		}

		// Must be called while the value object is still open, because addConstraints closes it
		// before it writes min and max.
		addConstraints(jsonWriter, editableValue, locale);

		// Only this one endObject is needed here, because addConstraints has already closed the
		// value object.
		jsonWriter.endObject(); // close obj editableValue
	}

	/**
	 * Closes the value object first, then writes a MIN object and a MAX object for every
	 * MinMaxConstraint on the type. An override has to keep that first endObject, or the
	 * editableValue object would be left unbalanced.
	 */
	protected void addConstraints(JSONWriter jsonWriter, AttributeValue editableValue, Locale locale) {
		// closes the value object opened in renderEditableValue
		jsonWriter.endObject();
		// With no MinMaxConstraint, nothing is written after the value object. With several, MIN
		// and MAX are written once for each constraint.
		ValueTypeImpl.Constraint<?>[] constraints = editableValue.getType().getConstraints();
		for (ValueTypeImpl.Constraint<?> c : constraints) {
			if (c instanceof ValueTypeImpl.MinMaxConstraint) {
				// The cast assumes the bounds of a date type are Date objects. The minimum and
				// maximum are both used without a null check.
				ValueTypeImpl.MinMaxConstraint<Date> dc = (ValueTypeImpl.MinMaxConstraint<Date>) c;
				Date minDate = dc.getMinimumValue();
				Date maxDate = dc.getMaximumValue();
				jsonWriter.key(DwaProtocolVocabulary.MIN);

				jsonWriter.object();
				// Bounds carry only day, month and year, with Calendar.MONTH zero-based as in the
				// current value. No time part is written for them.
				Calendar min_calc = DWAUtils.getLocalDateCalculator(minDate, locale);
				jsonWriter.keyValue(DwaProtocolVocabulary.DAY, min_calc.get(Calendar.DAY_OF_MONTH));
				jsonWriter.keyValue(DwaProtocolVocabulary.MONTH, min_calc.get(Calendar.MONTH));
				jsonWriter.keyValue(DwaProtocolVocabulary.YEAR, min_calc.get(Calendar.YEAR));
				jsonWriter.endObject();

				jsonWriter.key(DwaProtocolVocabulary.MAX);
				jsonWriter.object();
				Calendar max_calc = DWAUtils.getLocalDateCalculator(maxDate, locale);
				jsonWriter.keyValue(DwaProtocolVocabulary.DAY, max_calc.get(Calendar.DAY_OF_MONTH));
				jsonWriter.keyValue(DwaProtocolVocabulary.MONTH, max_calc.get(Calendar.MONTH));
				jsonWriter.keyValue(DwaProtocolVocabulary.YEAR, max_calc.get(Calendar.YEAR));

				jsonWriter.endObject();

			}
		}
	}

}
