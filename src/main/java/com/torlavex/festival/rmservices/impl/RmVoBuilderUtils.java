/*
 * Builds value-object metadata from data-model attribute definitions. makeValueType maps an
 * attribute's fundamental type to a ValueTypeImpl that carries the system, system-maintained and
 * private flags plus a constraint for that type: enumeration values and locale, locale only,
 * string length, a min/max range, or an eTag-only constraint. The Column overload sends identifier
 * columns straight to OTHER and delegates every other column. Date bounds go through getDate,
 * which reads the server date and date-time patterns from configuration on each call and chooses
 * one by the input's length. getAttributeValuePermissions maps user permissions onto one of three
 * shared permission objects, whose eTag encodes the modifiable and readable flags.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.util.StringUtils;

/**
 * A class consisting of static methods to help build RmVoTypes when reading data from Database Layer to Valueobjects
 * 
 */
public abstract class RmVoBuilderUtils 
{

	// Maximum length used for the length constraint of STRING-type attributes.
	private static final int STRING_TYPE_MAX_LENGTH = 1000;

	/**
	 * Create and return a value type (implementation) for a given AttributeDefinition and Column.
	 * <p>
	 * @param attrDefn the <code>AttributeDefinition</code> defining the attribute.
	 * @param c The relevant column of data
	 * @return the appropriate <code>ValueType</code> for the given <code>AttributeDefinition</code>.
	 */
	public static ValueType makeValueType(AttributeDefinition attrDefn, Column c)
	{
		// The flags are read before the identifier check so an identifier column keeps the
		// attribute's system and private flags while skipping all constraint building done by the
		// other overload.
		boolean isSystemDefined = attrDefn.isSystem();
		boolean isSystemMaintained = attrDefn.isSystemMaintained();
		boolean isPrivate = attrDefn.isPrivate();
		//
		// Make a plain OTHER value type for identifier columns.
		//
		if (c.isIdentifier())
			return new ValueTypeImpl(ValueType.FundamentalType.OTHER, isSystemDefined, isSystemMaintained, isPrivate);
		else
			return makeValueType(attrDefn);
	}

	/**
	 * Create and return a value type (implementation) for a given AttributeDefinition.
	 * <p>
	 * @param attrDefn the <code>AttributeDefinition</code> defining the attribute.
	 * @return the appropriate <code>ValueType</code> for the given <code>AttributeDefinition</code>.
	 */
	public static ValueType makeValueType(AttributeDefinition attrDefn)
	{
		AttributeDefinition.Type ftype = attrDefn.getFundamentalType();
		boolean isSystemDefined = attrDefn.isSystem();
		boolean isSystemMaintained = attrDefn.isSystemMaintained();
		boolean isPrivate = attrDefn.isPrivate();
		String minimum = attrDefn.getMinimumValueString();
		String maximum = attrDefn.getMaximumValueString();
		switch (ftype)
		{

			case ENUMERATION :

				// Get the list of values
								
				Enumeration enumeration = attrDefn.getEnumeration();
				// Keys are positions in the original value list, not a dense count: null entries
				// are skipped but still advance enumIndex, so ["a", null, "c"] gives {0:"a",
				// 2:"c"}, and the TreeMap keeps the keys in ascending order.
				SortedMap<Integer, String> valueMap = new TreeMap<Integer,String>();
				Collection<String> values = enumeration.getValueList();
				int enumIndex = 0;
				Integer key;
				for(String value : values)
				{
					if (value != null)
					{
						key = Integer.valueOf(enumIndex);
						valueMap.put(key, value);
					}
					enumIndex++;
				}

				// The colour list is passed through unchanged next to the two constraints.
				List<String> colours = enumeration.getColourList();
				// Make the constraint object
				ValueTypeImpl.Constraint<Enum<?>> enumConstraint = 
					new ValueTypeImpl.EnumerationConstraint<Enum<?>>(attrDefn.getAttributeType().isMultiValue(), Collections.unmodifiableSortedMap(valueMap));
				// An enumeration carries two constraints: the value map, wrapped unmodifiable and
				// paired with the multi-value flag, and the attribute's locale.
				ValueTypeImpl.Constraint<Locale> localeConstraint = 
					new ValueTypeImpl.LocaleConstraint<Locale>(attrDefn.getLocale());
				return new ValueTypeImpl(ValueType.FundamentalType.ENUMERATION, isSystemDefined, isSystemMaintained, isPrivate,colours, enumConstraint,localeConstraint);
				
			case TEXT : 
				// TEXT gets only a locale constraint, with no length limit and no range.
				return new ValueTypeImpl(ValueType.FundamentalType.TEXT, isSystemDefined, isSystemMaintained, isPrivate,new ValueTypeImpl.LocaleConstraint(attrDefn.getLocale()));
				
			case STRING :
				// STRING always gets the fixed 1000-character length constraint, and any minimum
				// or maximum on the attribute is ignored.
				return new ValueTypeImpl(ValueType.FundamentalType.STRING, isSystemDefined, isSystemMaintained, isPrivate, new ValueTypeImpl.LengthConstraint(STRING_TYPE_MAX_LENGTH));
				
			case DATE :
			// DATE and DATE_TIME share one branch and both become the single DATETIME fundamental
			// type.
			case DATE_TIME :
							
				// The constraint stays null unless both bounds are present and non-empty, so a
				// single bound gives no constraint at all; a bound that cannot be parsed makes
				// getDate throw DataModelException.
				ValueTypeImpl.Constraint<Date> dconstraint = null;
				// Make the constraint object
				if ((null != minimum) && (null != maximum) && ! "".equals(minimum) && ! "".equals(maximum))
				{
					
					Date minimumDate = getDate(minimum);
					Date maximumDate = getDate(maximum);
					dconstraint = new ValueTypeImpl.MinMaxConstraint<Date>(minimumDate, maximumDate);
				}
				return new ValueTypeImpl(ValueType.FundamentalType.DATETIME, isSystemDefined, isSystemMaintained, isPrivate, dconstraint);
				
		case NUMBER :

				// NUMBER maps to INTEGER and its bounds go through Integer.parseInt, so a bound
				// such as "1.5" throws NumberFormatException out of this method.
				ValueTypeImpl.Constraint<Integer> iconstraint =null;
				// Make the constraint object
				if ((null != minimum) && (null != maximum) && ! "".equals(minimum) &&  ! "".equals(maximum))
				 iconstraint = new ValueTypeImpl.MinMaxConstraint<Integer>(Integer.parseInt(minimum), Integer.parseInt(maximum));
				return new ValueTypeImpl(ValueType.FundamentalType.INTEGER, isSystemDefined, isSystemMaintained, isPrivate, iconstraint);
				
			case DECIMAL :

				// DECIMAL bounds are parsed as doubles, so "0.5" and "99.9" give a range from 0.5
				// to 99.9.
				ValueTypeImpl.Constraint<Double> fconstraint = null;
				// Make the constraint object
				if (null != minimum && null != maximum && ! "".equals(minimum) && ! "".equals(maximum))
					fconstraint = new ValueTypeImpl.MinMaxConstraint<Double>(Double.parseDouble(minimum), Double.parseDouble(maximum));
				return new ValueTypeImpl(ValueType.FundamentalType.DECIMAL, isSystemDefined, isSystemMaintained, isPrivate, fconstraint);
			case USERNAME:
				 
				
				// USERNAME has no value restriction; its anonymous constraint only supplies a
				// fixed eTag made of the start token, "USERNAME" and the end token.
				return new ValueTypeImpl(ValueType.FundamentalType.USERNAME, isSystemDefined, isSystemMaintained, isPrivate, new ValueTypeImpl.Constraint<Object>() {
					@Override
					public String getEtag() {
						StringBuffer eTag = new StringBuffer();
						eTag.append(ETag.Token.START_ETAG.getToken());
						eTag.append("USERNAME");
						eTag.append(ETag.Token.END_ETAG.getToken());
						return eTag.toString();
					}					
				});	
			default: 
			    // Any fundamental type not matched above becomes OTHER with the same kind of
			    // eTag-only constraint, built with the text "OTHER".
			    return new ValueTypeImpl(ValueType.FundamentalType.OTHER, isSystemDefined, isSystemMaintained, isPrivate, new ValueTypeImpl.Constraint<Object>() {
					@Override
					public String getEtag() {
						 StringBuffer eTag = new StringBuffer();
						  eTag.append(ETag.Token.START_ETAG.getToken());
						  eTag.append("OTHER");
						  eTag.append(ETag.Token.END_ETAG.getToken());
						  return eTag.toString();
					}					
				});	
		}
	}
	
	/**
	 * Subclasses supply only isReadable and isModifiable; toString and getEtag are derived from
	 * them, and toString gives "RM", "R-", "-M" or "--".
	 */
	private static abstract class BaseAttributeValuePermissions implements AttributeValuePermissions {
		
		public BaseAttributeValuePermissions() {
			super();
		}

		public String toString() {

			StringBuffer buf = new StringBuffer();

			if (isReadable())
				buf.append("R");
			else
				buf.append("-");

			if (isModifiable())
				buf.append("M");
			else
				buf.append("-");

			return buf.toString();
		}
		@Override
		public String getEtag() {
			// The eTag is the start token, "M" plus the modifiable flag, the element token, "R"
			// plus the readable flag, then the end token; for READ_ONLY that is "Mfalse" and
			// "Rtrue". It is logged at debug level on every call.
			StringBuffer eTag = new StringBuffer();
			eTag.append(ETag.Token.START_ETAG.getToken());
			eTag.append("M" + Boolean.valueOf(this.isModifiable()).toString());
			eTag.append(ETag.Token.ELEMENT.getToken());
			eTag.append("R" + Boolean.valueOf(this.isReadable()).toString());
			eTag.append(ETag.Token.END_ETAG.getToken());
			 LogSystem.debug(this.getClass(), "eTag <{0}>", new Object[] { eTag.toString() });
			return eTag.toString();
		}

		

	}

	/**
	 * These three instances are shared by every caller of getAttributeValuePermissions.
	 */
	private static final AttributeValuePermissions NONE = new BaseAttributeValuePermissions() {

		@Override
		public boolean isModifiable() {
			return false;
		}

		@Override
		public boolean isReadable() {
			return false;
		}
	};

	private static final AttributeValuePermissions READ_ONLY = new BaseAttributeValuePermissions() {

		@Override
		public boolean isModifiable() {
			return false;
		}

		@Override
		public boolean isReadable() {
			return true;
		}


		// This override builds the same string as the base getEtag, so READ_ONLY's eTag has the
		// same format as the other two.
		@Override
			public String getEtag() {
				StringBuffer eTag = new StringBuffer();
				eTag.append(ETag.Token.START_ETAG.getToken());
				eTag.append("M" + Boolean.valueOf(this.isModifiable()).toString());
				eTag.append(ETag.Token.ELEMENT.getToken());
				eTag.append("R" + Boolean.valueOf(this.isReadable()).toString());
				eTag.append(ETag.Token.END_ETAG.getToken());
				LogSystem.debug(this.getClass(), "eTag <{0}>", new Object[] { eTag.toString() });
				return eTag.toString();
		}
		};
	

	private static final AttributeValuePermissions READ_MODIFY = new BaseAttributeValuePermissions() {

		@Override
		public boolean isModifiable() {
			return true;
		}

		@Override
		public boolean isReadable() {
			return true;
		}
	};

	/**
	 * Modify is granted only together with read: readable=false with modifiable=true returns NONE.
	 */
	public static AttributeValuePermissions getAttributeValuePermissions(UserPermissions up) {
		if (up.isReadable() && up.isModifiable())
			return READ_MODIFY;
		else if (up.isReadable())
			return READ_ONLY;
		else
			return NONE;
	}


	private static Date getDate(String dateToParse) 
	{
		// Both patterns are read from configuration on each call, so a configuration change is
		// seen by the next call.
		final String SERVER_DATE_FORMAT = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT);
		final String SERVER_DATETIME_FORMAT = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
		// Quote characters are subtracted because quoted literals appear in the value without
		// their quotes: "yyyy-MM-dd'T'HH:mm" has 18 characters, minus 2 quotes gives 16, the
		// length of a matching value.
		final int SERVER_DATE_FORMAT_LENGTH = SERVER_DATE_FORMAT.length() - StringUtils.countOccurrencesOf(SERVER_DATE_FORMAT,"'");
		final int SERVER_DATETIME_FORMAT_LENGTH = SERVER_DATETIME_FORMAT.length() - StringUtils.countOccurrencesOf(SERVER_DATETIME_FORMAT,"'");
		final DateFormat serverDateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT);
		final DateFormat serverDateTimeFormat = new SimpleDateFormat(SERVER_DATETIME_FORMAT);
		 
		Date date = null;
		// The date pattern is tested first, so if both lengths are equal the date-time pattern is
		// never tried.
		if(dateToParse.length() == SERVER_DATE_FORMAT_LENGTH){
			try {
				date = serverDateFormat.parse(dateToParse);
			} catch (ParseException ex) {
				LogSystem.error(RmVoBuilderUtils.class,"unable to parse the attribute date <{0}> because <{1}>",new Object[] { dateToParse, ex.getMessage() });
				// The error carries the input and the pattern that failed, so the caller can
				// report both.
				throw  new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, new Object[] {dateToParse, SERVER_DATE_FORMAT});
			}
		}else if(dateToParse.length() == SERVER_DATETIME_FORMAT_LENGTH)
		{
			try {
				date = serverDateTimeFormat.parse(dateToParse);
			} catch (ParseException ex) {
				LogSystem.error(RmVoBuilderUtils.class,"unable to parse the attribute date <{0}> because <{1}>",new Object[] { dateToParse, ex.getMessage() });
				throw  new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, new Object[] {dateToParse, SERVER_DATETIME_FORMAT});
			}
		}
		else
		{
			// A length matching neither pattern is rejected without any parse attempt, and both
			// patterns are named in the error.
			LogSystem.error(RmVoBuilderUtils.class,"unable to parse the attribute date <{0}> because the date value format does not match <{1}> or <{2}>",new Object[] { dateToParse, SERVER_DATE_FORMAT, SERVER_DATETIME_FORMAT });
			throw  new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, new Object[] {dateToParse, SERVER_DATE_FORMAT + " or " + SERVER_DATETIME_FORMAT});
		}
		return date;
	}
}
