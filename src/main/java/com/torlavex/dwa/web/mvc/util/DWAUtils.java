/*
 * Static helpers for date display, GUID text and number formatting. String-taking date methods
 * pick a parse pattern by the string's length: yyyy-MM-dd when it equals
 * FestivalConstants.SERVER_DATE_LENGTH, and date-time with seconds otherwise. They then pass the
 * Date to their Date overload, which reads one field from a Calendar built by
 * getLocalDateCalculator. Parse failures are logged as warnings and return null, except in
 * formatDateForDisplay, which returns the raw string. A null date string throws
 * NullPointerException at the length check.
 */
package com.torlavex.dwa.web.mvc.util;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.user.UserSession;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class DWAUtils {
	
	/**
	 * Appends the baseline index and the timestamp in braces after the object id. An object id X1
	 * with timestamp 42 gives X1:{<index>,42}, where the index part is whatever the index's
	 * toString returns.
	 */
	public static String decorateGuid(Guid guid,BaselineIndexType baselineIndex,long timeStamp){
		StringBuffer guidStringBuffer=new StringBuffer(guid.getObjectId());
		guidStringBuffer.append(":{").append(baselineIndex).append(",").append(timeStamp).append("}");
		return guidStringBuffer.toString();
	}
	/**
	 * Null or empty input returns null without reaching GuidFactory; any other string goes to the
	 * factory unchanged.
	 */
	public static Guid makeGuid(String guidStr) {
		Guid guid = null;
		if (guidStr != null && guidStr.length() > 0) {
			guid = GuidFactory.makeGuid(guidStr);
		}
		return guid;
	}
	public static String formatDateForDisplay(String dateStr,Locale locale){
		try{
		// Date-only strings get a LONG localised date with no time. On the date-time branch,
		// 2021-07-04T09:05:30 in an English locale gives 4 July 2021 09:05:30.
		if (dateStr.length()==FestivalConstants.SERVER_DATE_LENGTH){
			DateFormat dateParser=new SimpleDateFormat("yyyy-MM-dd");
			Date dateTime=dateParser.parse(dateStr);
			DateFormat dateFormatter=DateFormat.getDateInstance(DateFormat.LONG,locale);
			return dateFormatter.format(dateTime);
		}else{
			DateFormat dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date dateTime=dateParser.parse(dateStr);
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("d MMMM yyyy HH:mm:ss",locale);
			return simpleDateFormat.format(dateTime);
		}
		}catch(ParseException pe){
			LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
			// Returning the unparsed input keeps something displayable instead of null.
			return dateStr;
		}
	}
	public static String formatDateForDisplay(Date date,Locale locale){
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("d MMMM yyyy HH:mm:ss",locale);
		return simpleDateFormat.format(date);
	}
	public static String getDay(String dateStr,Locale locale){
		DateFormat dateParser=null;
		// Uses the same length-based pattern choice as formatDateForDisplay, and getMonth and
		// getYear repeat it. Each call builds its own parser, so no SimpleDateFormat instance is
		// shared between threads.
		if (dateStr.length()==FestivalConstants.SERVER_DATE_LENGTH){
			dateParser=new  SimpleDateFormat("yyyy-MM-dd");
		 }else{
			 dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		 }
		Date dateTime=null;
		try{
		  dateTime=dateParser.parse(dateStr);
		}catch (ParseException e){
		  LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
		  return null;
		}
		
		return getDay(dateTime,locale);
	}
	//retrieve day of month 1-31
	public static String getDay(Date date,Locale locale){
		Calendar cal=getLocalDateCalculator(date, locale);
		return Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
	}
	public static String getMonth(String dateStr,Locale locale){
		DateFormat dateParser=null;
		if (dateStr.length()==FestivalConstants.SERVER_DATE_LENGTH){
			dateParser=new  SimpleDateFormat("yyyy-MM-dd");
		 }else{
			 dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		 }
		Date dateTime=null;
		try{
		  dateTime=dateParser.parse(dateStr);
		}catch (ParseException e){
		  LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
		  return null;
		}
		
		return getMonth(dateTime,locale);
	}
	//retrieve month number 0-11
	public static String getMonth(Date date,Locale locale){
		// The zero-based value is not adjusted, so a July date yields 6.
		Calendar cal=getLocalDateCalculator(date, locale);
		return Integer.toString(cal.get(Calendar.MONTH));
	}
	public static String getYear(String dateStr,Locale locale){
		DateFormat dateParser=null;
		if (dateStr.length()==FestivalConstants.SERVER_DATE_LENGTH){
			dateParser=new  SimpleDateFormat("yyyy-MM-dd");
		 }else{
			 dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		 }
		Date dateTime=null;
		try{
		  dateTime=dateParser.parse(dateStr);
		}catch (ParseException e){
		  LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
		  return null;
		}
		
		return getYear(dateTime,locale);
	}
	public static String getYear(Date date,Locale locale){
		Calendar cal=getLocalDateCalculator(date, locale);
		return Integer.toString(cal.get(Calendar.YEAR));
	}
	public static String getHours(String dateStr,Locale locale){
		// Only the date-time pattern is tried, so a date-only string fails to parse, is logged,
		// and yields null. getMinutes and getSeconds behave the same way.
		DateFormat dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Date dateTime=null;
		try{
		  dateTime=dateParser.parse(dateStr);
		}catch (ParseException e){
		  LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
		  return null;
		}
		
		return getHours(dateTime,locale);
	}
	//get hours in 24 hrs format
	public static String getHours(Date date,Locale locale){
		Calendar cal=getLocalDateCalculator(date, locale);
		return Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
	}
	public static String getMinutes(String dateStr,Locale locale){
		DateFormat dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Date dateTime=null;
		try{
		  dateTime=dateParser.parse(dateStr);
		}catch (ParseException e){
		  LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
		  return null;
		}
		
		return getMinutes(dateTime,locale);
	}
	public static String getMinutes(Date date,Locale locale){
		Calendar cal=getLocalDateCalculator(date, locale);
		return Integer.toString(cal.get(Calendar.MINUTE));
	}
	public static String getSeconds(String dateStr,Locale locale){
		DateFormat dateParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		Date dateTime=null;
		try{
		  dateTime=dateParser.parse(dateStr);
		}catch (ParseException e){
		  LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
		  return null;
		}
		
		return getSeconds(dateTime,locale);
	}
	public static String getSeconds(Date date,Locale locale){
		Calendar cal=getLocalDateCalculator(date, locale);
		return Integer.toString(cal.get(Calendar.SECOND));
	}
	
	public static String formatDecimalForDisplay(double decimal,Locale locale){
		// The pattern always prints six decimal places and forces no integer digit, so 1234.5
		// gives 1234.500000 and 0.5 gives .500000. Separators come from the default locale, not
		// from the argument.
		DecimalFormat decimalFormat=new DecimalFormat("#.000000");
		
		String decimalStr= decimalFormat.format(decimal);
		return decimalStr; 
	}
	public static String formatIntegerForDisplay(int integer,Locale locale){
		// The number is grouped and punctuated by the locale of the current UserSession context.
		NumberFormat decimalFormat=DecimalFormat.getInstance(ULocale.forLocale(UserSession.getUserSessionContext().getLocale()));
		String integerStr= decimalFormat.format(integer);
		return integerStr; 
	}
	public static Calendar getLocalDateCalculator(String dateStr,Locale locale){
		try{
		// A parse failure is logged and gives null here, so callers must check the result before
		// reading fields.
		String dateFormat=(dateStr.length()==FestivalConstants.SERVER_DATE_LENGTH)?"yyyy-MM-dd":"yyyy-MM-dd'T'HH:mm:ss";
		DateFormat dateParser=new SimpleDateFormat(dateFormat);
		Date dateTime=dateParser.parse(dateStr);
		
		return getLocalDateCalculator(dateTime, locale);
		}catch(ParseException pe){
			LogSystem.warn(DWAUtils.class,"Invalid date format",new Object[]{dateStr});
			return null;
		}
	}
	public static Calendar getLocalDateCalculator(Date date,Locale locale){
		// The calendar takes the default time zone and the locale's calendar rules, so the fields
		// read from it are local, not UTC.
		Calendar calendar=Calendar.getInstance(ULocale.forLocale(locale));
		calendar.setTime(date);
		return calendar;
	}
	
	
	public static Date getUTCDate(int year,int month,int day,int hour,int min,int sec,Locale locale){
		// Fields are set on a calendar in the default time zone, and milliseconds keep the current
		// time's value. The month is zero-based like Calendar.MONTH, so 6 means July.
		Calendar calendar=Calendar.getInstance(ULocale.forLocale(locale));
		calendar.set(Calendar.YEAR,year);
		calendar.set(Calendar.MONTH,month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY,hour);
		calendar.set(Calendar.MINUTE,min);
		calendar.set(Calendar.SECOND,sec);
		
		 Calendar utcCalendar=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		 utcCalendar.setTime(calendar.getTime());

		 return  utcCalendar.getTime();
		
	}
	public static String removePrefix(String value,String prefix){
		// Strips the prefix once, and only from the start: rm:Module with prefix rm: gives Module,
		// and a value without the prefix comes back unchanged. A null value throws
		// NullPointerException.
		if (value.startsWith(prefix)){
			value=value.substring(prefix.length());
		}
		return value;
	}

}
