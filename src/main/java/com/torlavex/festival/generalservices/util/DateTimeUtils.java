package com.torlavex.festival.generalservices.util;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeUtils {
    /** Specifies the default server time zone. */
    private static DateTimeZone serverTimeZone = null;

    /**
	 * Converts a date coming from the RM to ISO8601. This function will detect if 
	 * the RM date has time in it and will take that into account. The date is
	 * interpreted in the server time zone (as configured in the server
	 * time zone property).
	 * 
	 * @param dateStr
	 *            The date as represented in the RM.
	 * @return The ISO 8601 version of the date in the server time zone.
	 */
    public static String convertDateFromRmToIso8601(String dateStr) {
		String rmDate = null;
		// A date-time parse is tried first; a plain date pattern might match only part of a string
		// that also carries a time.
		rmDate =  DateTimeUtils.convertRmDateTimeToIso8601WithServerTimeZone(dateStr);
		if (rmDate == null) {
			rmDate = DateTimeUtils.convertRmDateToIso8601WithServerTimeZone(dateStr);
		}
		// Returns null when neither pattern parses, after logging at debug level.
		if (rmDate == null && LogSystem.isDebugEnabled(DateTimeUtils.class)) {
			LogSystem.debug(DateTimeUtils.class, "Unable to convert RM date <{0}> to ISO 8601 format.", dateStr);
		}
	    return rmDate;
	}
	
    /**
	 * Converts a date coming from the RM to ISO8601 using the specified time zone.
	 * This function will detect if the RM date has time in it and will take that
	 * into account. The date is interpreted in the time zone that equals the
	 * time zone id passed in.
	 *
	 * @param dateStr
	 *            The date as represented in the RM.
	 * @param timeZoneId
	 *            The time zone id in which to interpret the date. 
	 * @return The ISO 8601 version of the date in the given time zone.
	 */
    public static String convertDateFromRmToIso8601(String dateStr, String timeZoneId) {
		String rmDate = null;
		// Same order as the server-zone variant: date-time first, then date only.
		rmDate =  DateTimeUtils.convertRmDateTimeToIso8601WithTimeZone(dateStr, timeZoneId);
		if (rmDate == null) {
			// An unknown or null zone id makes getTimeZone return null, and the helper then throws
			// InternalException instead of returning null.
			rmDate = DateTimeUtils.convertRmDateToIso8601WithTimeZone(dateStr, timeZoneId);
		}
		if (rmDate == null && LogSystem.isDebugEnabled(DateTimeUtils.class)) {
			LogSystem.debug(DateTimeUtils.class, "Unable to convert RM date <{0}> with time zone id <{1}> to ISO 8601 format.", dateStr, timeZoneId);
		}
	    return rmDate;
	}
    
    private static String convertRmDateToIso8601WithServerTimeZone(String dateStr) {
    	DateTimeZone serverTimeZone = getServerTimeZone();
    	return convertRmDateToIso8601(dateStr, serverTimeZone);
    }
    
    private static String convertRmDateToIso8601WithTimeZone(String dateStr, String timeZoneId) {
    	DateTimeZone timeZone = getTimeZone(timeZoneId);
    	return convertRmDateToIso8601(dateStr, timeZone);
    }
    
    private static String convertRmDateToIso8601(String dateStr, DateTimeZone timeZone) {
    	if (timeZone == null) {
    		LogSystem.debug(DateTimeUtils.class, "Unable to convert the RM date to Iso 8601 because the timezone is null.");
			// A null zone is treated as a broken invariant and thrown, not returned as null, so
			// callers cannot fall back to another format.
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Invalid timezone");
    	}
    	// The pattern is read from configuration on every call, so a configuration change takes
    	// effect without a restart.
    	String SERVER_DATE_FORMAT = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT);
	    String convertedDate = null;
        try {
            DateTimeFormatter rmFormatter = DateTimeFormat.forPattern(SERVER_DATE_FORMAT);
            // The string is read as local time in the given zone; for example "2010-03-05" with
            // pattern yyyy-MM-dd in UTC+2 gives midnight at +02:00.
            DateTime isoDateTime = rmFormatter.withZone(timeZone).parseDateTime(dateStr);
            // Only the calendar date is printed, so the zone affects nothing except how the date
            // was parsed.
            DateTimeFormatter isoFormatter = ISODateTimeFormat.date();
            convertedDate = isoFormatter.print(isoDateTime);
        }catch(IllegalArgumentException e){
        	// if there is an exception let the caller try to convert
        }
        // Null signals to the caller that this pattern did not match.
        return convertedDate;
    }
    
    private static String convertRmDateTimeToIso8601WithServerTimeZone(String dateStr) {
    	DateTimeZone serverTimeZone = getServerTimeZone();
    	return convertRmDateTimeToIso8601(dateStr, serverTimeZone);
    }
    
    private static String convertRmDateTimeToIso8601WithTimeZone(String dateStr, String timeZoneId) {
    	DateTimeZone timeZone = getTimeZone(timeZoneId);
    	return convertRmDateTimeToIso8601(dateStr, timeZone);
    }
    
    private static String convertRmDateTimeToIso8601(String dateStr, DateTimeZone timeZone) {
    	if (timeZone == null) {
    		LogSystem.debug(DateTimeUtils.class, "Unable to convert the RM date time to Iso 8601 because the timezone is null.");
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Invalid timezone");
    	}
    	String SERVER_DATETIME_FORMAT = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
	    String convertedDate = null;
        try {
            DateTimeFormatter rmFormatter = DateTimeFormat.forPattern(SERVER_DATETIME_FORMAT);
            DateTime isoDateTime = rmFormatter.withZone(timeZone).parseDateTime(dateStr);
            // Output carries the zone offset and no milliseconds, such as
            // 2010-03-05T14:30:00+02:00.
            DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeNoMillis();
            convertedDate = isoFormatter.print(isoDateTime);
        }catch(IllegalArgumentException e){
        	// if there is an exception let the caller try to convert
        }
        return convertedDate;
    }
    
    /**
	 * Converts a date coming in ISO8601 format to the format used by the RM (in
	 * the server time zone). If no time zone information is specified in the
	 * ISO8601 date, the server time zone is used.
	 * 
	 * @param dateStr
	 *            The date in ISO8601 format.
	 * @return The date in a format acceptable to the RM.
	 */
    public static String convertDateFromIso8601ToRm(String dateStr) {
		String rmDate = null;
    	// check if the ISO 8601 date has full date time
		// that is "yyyy-MM-ddTHH:mm:ss.fffZ" or "yyyy-MM-ddTHH:mm:ss.fff+HH:mm" or "yyyy-MM-ddTHH:mm:ss.fff-HH:mm"

		DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime();
    	// Formats are tried from most to least specific; a looser format tried earlier could fail
    	// on extra text or accept less than the full string.
    	rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	if (rmDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ss.fff"
    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondMillisNoOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ssZ" or "yyyy-MM-ddTHH:mm:ss+HH:mm" or "yyyy-MM-ddTHH:mm:ss-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondWithOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ss"
    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondNoOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH:mm"
    		isoFormatter = DateTimeUtils.dateTimeHourMinuteNoOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH:mmZ" or "yyyy-MM-ddTHH:mm+HH:mm" or "yyyy-MM-ddTHH:mm-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourMinuteWithOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHHZ" or "yyyy-MM-ddTHH+HH:mm" or "yyyy-MM-ddTHH-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourWithOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH"
    		isoFormatter = DateTimeUtils.dateTimeHourNoOffset();
    		rmDate = DateTimeUtils.convertIso8601DateTimeToRm(dateStr, isoFormatter);
    	}
    	// The date-only forms go through convertIso8601DateToRm, which strips any trailing zone
    	// offset and prints with the date pattern, not the date-time pattern.
    	if (rmDate == null) {
    		// check if the ISO 8601 date only has a date in it - that is "yyyy-MM-dd"
			isoFormatter = ISODateTimeFormat.date();
    		rmDate = DateTimeUtils.convertIso8601DateToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date only has a year and month in it - that is "yyyy-MM"
			isoFormatter = ISODateTimeFormat.yearMonth();
    		rmDate = DateTimeUtils.convertIso8601DateToRm(dateStr, isoFormatter);
    	}
    	if (rmDate == null) {
    		// check if the ISO 8601 date only has a year in it - that is "yyyy"
			isoFormatter = ISODateTimeFormat.year();
    		rmDate = DateTimeUtils.convertIso8601DateToRm(dateStr, isoFormatter);
    	}
		if (rmDate == null && LogSystem.isDebugEnabled(DateTimeUtils.class)) {
			LogSystem.debug(DateTimeUtils.class, "Unable to convert ISO 8601 date <{0}> to RM format.", dateStr);
		}
	    // Null when no format matched, after a debug log.
	    return rmDate;
	}
	
	/**
	 * Converts a date coming in ISO8601 format to Date. If no time zone information is
	 * specified in the ISO8601 date, the server time zone is used.
	 * 
	 * @param dateStr
	 *            The date in ISO8601 format.
	 * @return The date
	 */
    public static Date getDateFromIso8601(String dateStr) {
		Date convertedDate = null;
    	// check if the ISO 8601 date has full date time
		// that is "yyyy-MM-ddTHH:mm:ss.fffZ" or "yyyy-MM-ddTHH:mm:ss.fff+HH:mm" or "yyyy-MM-ddTHH:mm:ss.fff-HH:mm"

		DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime();
    	// Input with no offset is read in the server time zone; input with an offset keeps its own
    	// instant.
    	convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ss.fff"
    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondMillisNoOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ssZ" or "yyyy-MM-ddTHH:mm:ss+HH:mm" or "yyyy-MM-ddTHH:mm:ss-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondWithOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ss"
    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondNoOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH:mmZ" or "yyyy-MM-ddTHH:mm+HH:mm" or "yyyy-MM-ddTHH:mm-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourMinuteWithOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH:mm"
    		isoFormatter = DateTimeUtils.dateTimeHourMinuteNoOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHHZ" or "yyyy-MM-ddTHH+HH:mm" or "yyyy-MM-ddTHH-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourWithOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH"
    		isoFormatter = DateTimeUtils.dateTimeHourNoOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date only has a date in it - that is "yyyy-MM-dd"
			isoFormatter = ISODateTimeFormat.date();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date only has a year and month in it - that is "yyyy-MM"
			isoFormatter = ISODateTimeFormat.yearMonth();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date only has a year in it - that is "yyyy"
			isoFormatter = ISODateTimeFormat.year();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
		if (convertedDate == null && LogSystem.isDebugEnabled(DateTimeUtils.class)) {
			LogSystem.debug(DateTimeUtils.class, "Unable to convert ISO 8601 date <{0}>.", dateStr);
		}
	    return convertedDate;
	}
	
	/**
	 * Converts a date coming in ISO8601 format to UTC Date. If no time zone information is
	 * specified in the ISO8601 date, the server time zone is used.
	 * 
	 * @param dateStr
	 *            The date in ISO8601 format.
	 * @return The date in UTC
	 */
    public static Date getUTCDateFromIso8601(String dateStr) {
		Date convertedDate = null;
    	// check if the ISO 8601 date has full date time
		// that is "yyyy-MM-ddTHH:mm:ss.fffZ" or "yyyy-MM-ddTHH:mm:ss.fff+HH:mm" or "yyyy-MM-ddTHH:mm:ss.fff-HH:mm"

		DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTime();
    	// This variant tries fewer formats than getDateFromIso8601: strings without an offset or
    	// with only an hour never match except for the date-only form.
    	convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has full date time
    		// that is "yyyy-MM-ddTHH:mm:ssZ" or "yyyy-MM-ddTHH:mm:ss+HH:mm" or "yyyy-MM-ddTHH:mm:ss-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourMinuteSecondWithOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date has date time
    		// that is "yyyy-MM-ddTHH:mmZ" or "yyyy-MM-ddTHH:mm+HH:mm" or "yyyy-MM-ddTHH:mm-HH:mm"

    		isoFormatter = DateTimeUtils.dateTimeHourMinuteWithOffset();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
    	if (convertedDate == null) {
    		// check if the ISO 8601 date only has a date in it - that is "yyyy-MM-dd"
			isoFormatter = ISODateTimeFormat.date();
    		convertedDate = DateTimeUtils.getDateFromIso8601(dateStr, isoFormatter);
    	}
		if (convertedDate == null && LogSystem.isDebugEnabled(DateTimeUtils.class)) {
			LogSystem.debug(DateTimeUtils.class, "Unable to convert ISO 8601 date <{0}>.", dateStr);
		}
	    return convertedDate;
	}
	
	/** yyyy-MM-ddTHH:mm:ss.fff */
	private static DateTimeFormatter dateTimeHourMinuteSecondMillisNoOffset()
    {
        DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hourMinuteSecondMillis())
            .toFormatter();
        return dt;
    }
	
	/** yyyy-MM-ddTHH:mm:ssZ, yyyy-MM-ddTHH:mm:ss+HH:mm, yyyy-MM-ddTHH:mm:ss-HH:mm */
	private static DateTimeFormatter dateTimeHourMinuteSecondWithOffset()
    {
		DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hourMinuteSecond())
            .appendTimeZoneOffset("Z", true, 2, 4)
            .toFormatter();
        return dt;
    }
	
	/** yyyy-MM-ddTHH:mm:ss */
	private static DateTimeFormatter dateTimeHourMinuteSecondNoOffset()
    {
        DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hourMinuteSecond())
            .toFormatter();
        return dt;
    }
	
	/** yyyy-MM-ddTHH:mmZ, yyyy-MM-ddTHH:mm+HH:mm, yyyy-MM-ddTHH:mm-HH:mm */
	private static DateTimeFormatter dateTimeHourMinuteWithOffset()
    {
        DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hourMinute())
            .appendTimeZoneOffset("Z", true, 2, 4)
            .toFormatter();
        return dt;
    }
	
	/** yyyy-MM-ddTHH:mm */
	private static DateTimeFormatter dateTimeHourMinuteNoOffset()
    {
        DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hourMinute())
            .toFormatter();
        return dt;
    }
	
	/** yyyy-MM-ddTHHZ, yyyy-MM-ddTHH+HH:mm, yyyy-MM-ddTHH-HH:mm */
	private static DateTimeFormatter dateTimeHourWithOffset()
    {
        DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hour())
            .appendTimeZoneOffset("Z", true, 2, 4)
            .toFormatter();
        return dt;
    }
	
	/** yyyy-MM-ddTHH */
	private static DateTimeFormatter dateTimeHourNoOffset()
    {
        DateTimeFormatter dt = new DateTimeFormatterBuilder() 
            .append(ISODateTimeFormat.date())
            .appendLiteral('T')
            .append(ISODateTimeFormat.hour())
            .toFormatter();
        return dt;
    }
	
	private static String convertIso8601DateToRm(String dateStr, DateTimeFormatter isoFormatter) {
		String SERVER_DATE_FORMAT = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT);
		String convertedDate = null;
    	DateTimeZone serverTimeZone = getServerTimeZone();
    	try {
			// Removes an offset that starts exactly at the position equal to the date pattern's
			// length; for example with yyyy-MM-dd, "2010-03-05+02:00" becomes "2010-03-05". This
			// uses the pattern's length as the input's length, so it holds only for fixed-width
			// patterns.
			if ((dateStr != null) 
				&& dateStr.length() > SERVER_DATE_FORMAT.length() 
				&& ((dateStr.indexOf('Z', SERVER_DATE_FORMAT.length()) == SERVER_DATE_FORMAT.length())
						|| (dateStr.indexOf('+', SERVER_DATE_FORMAT.length()) == SERVER_DATE_FORMAT.length())
						|| (dateStr.indexOf('-', SERVER_DATE_FORMAT.length()) == SERVER_DATE_FORMAT.length()))){
				// remove TZ off-set which might occur after the SERVER_DATE_FORMAT -- the rule is to use the server TZ if there is no
				// TZ specified by the RM
				
				if (LogSystem.isDebugEnabled(DateTimeUtils.class)) {
					LogSystem.debug(DateTimeUtils.class, "Removing time zone offset from <{0}>", dateStr);
				}
				dateStr = dateStr.substring(0, SERVER_DATE_FORMAT.length());
			}
		    // Parsing in the server zone means a date with no offset is taken as server-local
		    // midnight.
		    DateTime isoDateTime = isoFormatter.withZone(serverTimeZone).parseDateTime(dateStr);
		    DateTimeFormatter rmFormatter = DateTimeFormat.forPattern(SERVER_DATE_FORMAT);
		    convertedDate = rmFormatter.print(isoDateTime);
    	}catch(IllegalArgumentException e){
        	// if there is an exception let the caller try to convert
    	}
	    return convertedDate;
	}
	
	private static Date getDateFromIso8601(String dateStr, DateTimeFormatter isoFormatter) {
		Date convertedDate = null;
    	DateTimeZone serverTimeZone = getServerTimeZone();
    	try {
		    DateTime isoDateTime = isoFormatter.withZone(serverTimeZone).parseDateTime(dateStr);
		    convertedDate = isoDateTime.toDate();
    	}catch(IllegalArgumentException e){
        	// if there is an exception let the caller try to convert
    	}
	    return convertedDate;
	}
	
	private static String convertIso8601DateTimeToRm(String dateStr, DateTimeFormatter isoFormatter) {
		String SERVER_DATETIME_FORMAT = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
		String convertedDate = null;
    	DateTimeZone serverTimeZone = getServerTimeZone();
    	try {
		    // The parsed instant is printed in the server zone, because withZone also sets the
		    // zone of the returned DateTime.
		    DateTime isoDateTime = isoFormatter.withZone(serverTimeZone).parseDateTime(dateStr);
		    DateTimeFormatter rmFormatter = DateTimeFormat.forPattern(SERVER_DATETIME_FORMAT);
		    convertedDate = rmFormatter.print(isoDateTime);
    	}catch(IllegalArgumentException e){
        	// if there is an exception let the caller try to convert
    	}
	    return convertedDate;
	}
	
    private static DateTimeZone getTimeZone(String timeZoneId) {
    	DateTimeZone timeZone = null;
    	if (timeZoneId == null) {
    		// A null id gives a null zone, which the conversion helpers then reject by throwing.
    		return null;
    	}
		if (LogSystem.isDebugEnabled(DateTimeUtils.class)) {
			LogSystem.debug(DateTimeUtils.class, "Setting the timezone to <{0}>", timeZoneId);
		}
        try {
      	  // An unknown id throws IllegalArgumentException; it is logged and null is returned.
      	  timeZone = DateTimeZone.forID(timeZoneId);
        } catch (IllegalArgumentException ex) {
			LogSystem.debug(DateTimeUtils.class, "Unable to set the timezone using id <{0}>.", timeZoneId);
		}
        return timeZone;
    }
    
    public static DateTimeZone getServerTimeZone() {
      
      // Cached once per class without locking; concurrent first calls may each work it out, but
      // they reach the same result.
      if ( serverTimeZone == null ){
    	  
        DateTimeZone serverDefaultTimeZone = DateTimeZone.getDefault();
        String configurationTimeZone = ConfigurationImpl.getInstance().getStringProperty(ConfigurationDefinition.StringProperty.SERVER_TIMEZONE);
        // The value must not be null, since length() is called on it.
        if ( configurationTimeZone.length()> 0 ){
          if ( LogSystem.isDebugEnabled(DateTimeUtils.class) ){
            LogSystem.debug(DateTimeUtils.class,"Setting server timezone to <{0}>",configurationTimeZone);
          }
        }
        try{
          // Joda's forID returns the JVM default zone for a null id and throws for an unknown one,
          // which falls back to the default below.
          serverTimeZone = DateTimeZone.forID(configurationTimeZone);
        }catch ( IllegalArgumentException ex ){
          LogSystem.debug(DateTimeUtils.class,"Unable to set server timezone to <{0}>, using default timezone <{1}>.",configurationTimeZone,serverDefaultTimeZone.getID());
          // for what ever reason the required time zone is not valid, use the default
          serverTimeZone = serverDefaultTimeZone;
        }
      }
      return serverTimeZone;
    }
}
