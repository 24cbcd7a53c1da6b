package com.torlavex.festival.datalayer.trs.impl;

import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.KeyValueStore;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * This class implements the compact base set scheduling for the TRS feed.
 * It runs as a background thread that checks at a fixed interval whether a
 * weekly schedule event is due and, if so, compacts the base set, removing
 * change events older than the configured number of minutes.
 * 
 */
public class TRSCompactBaseSetScheduler implements Runnable {
	
	// The TRS builder instance
	private TrackedResourceSetBuilder trsBuilder;
	
	// The list of dates that simulate the events to run the compact base set process.  Each
	// date represents the day of week and time when the compact base set should run, seconds
	// are ignored (should always be zero).
	private Set<Calendar> scheduleEvents = new LinkedHashSet<Calendar>();
	
	// Stores the minimum number of minutes a change event must exist before it is
	// eligible to be removed by the compact base set process
	private Integer deleteEventEligibleAge = 20160;  // default to 14 days (14 days * 24 hours in day * 60 minutes in an hour)
	
	// Only schedule events after this date are eligible to run.  This value is reset
	// each time the compact base set process runs.
	private Calendar checkSinceDate = new GregorianCalendar();
	
	// Number of milliseconds between each event check
	private int eventCheckInterval = 60 * 1000;  // default to 1 minute
	
	// Formatter to convert date time stamps to a nicer string format
	private Format numberFormatter = new DecimalFormat("#,###,###");
	private Format fullDateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private Format eventDateFormatter = new SimpleDateFormat("E HH:mm");
	
	// Flag that indicates or controls execution of the scheduler
	private boolean isRunning = true;
	
	/**
	 * Creates the scheduler.
	 * @param trsBuilder the TRS builder implementation
	 */
	public TRSCompactBaseSetScheduler(TrackedResourceSetBuilder trsBuilder) {
		
		if (trsBuilder == null) {
			LogSystem.error(getClass(), "Unable to create the scheduler because trsBuilder is null.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"The tracked resource set builder is invalid"});
		}
			
		this.trsBuilder = trsBuilder;
	}
	
	/**
	 * Sets the number of milliseconds to check for events, the higher this
	 * value is, the longer it takes for the scheduler to detect an event.
	 * Default is every minute.
	 * @param eventCheckInterval 
	 */
	public void setEventCheckInterval(int eventCheckInterval) {
		this.eventCheckInterval = eventCheckInterval;
	}
	
	/**
	 * This method takes in scheduling information and converts
	 * it into simulated timer events to run the compact base set.
	 * @param compactBaseSetScheduleEvents ordered map where the key is the day of week
	 * (n for Sunday = 1, ... Saturday = 7) and the values are the times using the 24-hour
	 * format (hh:mm, 13:30).
	 */
	public void setScheduleEvents(KeyValueStore<String, String> compactBaseSetScheduleEvents) {
		
		if (compactBaseSetScheduleEvents != null) {
			scheduleEvents = getCompactBaseSetChangeEvents(compactBaseSetScheduleEvents);
			LogSystem.trace(getClass(), "Created events: <{0}>", new Object[] { getChangeEventDatesFullyFormatted() });
		}
	}
	
	/**
	 * Sets the minimum number of minutes a change event must exist before
	 * it is eligible to be removed by the compact base set process.
	 * @param deleteEventEligibleAge the number of minutes old a change log event must be
	 * in order to be eligible for compaction
	 */
	public void setDeleteEventEligibleAge(Integer deleteEventEligibleAge) {
		
		if (deleteEventEligibleAge != null) {
			this.deleteEventEligibleAge = deleteEventEligibleAge;	
		}
	}
	
	/**
	 * Sets the flag that indicates to continue processing events.
	 * @param isRunning indicator that the scheduler continue processing events
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	@Override
	public void run() {
		
		while (isRunning) {
			
			try {
				Thread.sleep(eventCheckInterval);
								
			} catch (InterruptedException ex) {
				LogSystem.error(getClass(), "The compact base set sechduler thread sleep process failed with error <{0}>", new Object[] { ex.getMessage() });
				
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { ex.getMessage() });
			}
			
			
			if (isRunning) {
				
				// Check if it is time to compact the base set
				boolean isTimeToRun = isTimeToRun();
				
				if (isTimeToRun) {
				
					try {
						compactBasetSet();
						
					} catch(Exception ex) {
						// The failure is logged and the scheduler goes on to its next event.
						LogSystem.error(getClass(), "The compact base set process failed with error <{0}>", new Object[] { ex.getMessage() });
					}
				}
			}
		}
	}
	
	/**
	 * Compacts the base set through the TRS builder.  Once 
	 * this process runs, the checkSinceDate will be reset to the current 
	 * timestamp.
	 */
	private void compactBasetSet() {
		
		// Set the starting time so we can gather stats
		Calendar startDate = new GregorianCalendar();
		Long startTime = System.currentTimeMillis();
		
		LogSystem.debug(getClass(), "Compacting base set now.", new Object[0]);
		trsBuilder.compactBaseSet(deleteEventEligibleAge);
		
		// Set the check since date to the current timestamp
		checkSinceDate = new GregorianCalendar();
		
		if (LogSystem.isDebugEnabled(getClass())) {
			String startDateFormatted  = fullDateFormatter.format(startDate.getTime());
			String endDateFormatted = fullDateFormatter.format(checkSinceDate.getTime());
			String elapsedTimeFormatted = numberFormatter.format((System.currentTimeMillis() - startTime) / 1000);
			
			LogSystem.debug(getClass(), "Compact base set stats: start date <{0}>, end date <{1}>, elapsed seconds <{2}>", 
					new Object[] { startDateFormatted, endDateFormatted, elapsedTimeFormatted});
		}
	}
	
	/**
	 * This is essentially the meat of the timer event.  This method
	 * alters the dates stored in the date list so multiple events can be 
	 * run over the course of the scheduler's life span.  It also represents the
	 * timer simulation so in order to roll the
	 * dates to the next event, a week is simply added to the reached event date.
	 */
	private boolean isTimeToRun() {
		
		boolean isMatchFound = false;
		
		LogSystem.trace(getClass(), "Checking events: <{0}>", new Object[] { getChangeEventDatesFullyFormatted() });
		
		// Set the current date to check the list of scheduled events with
		Calendar currentDate = new GregorianCalendar();
		
		for (Calendar changeEventDate : scheduleEvents) {
			
			// Check to see if the current date has meet or exceeded an event
			if (currentDate.after(changeEventDate) || currentDate.equals(changeEventDate)) {
				// Check to see if the change event date is after the check since date
				
				if (changeEventDate.after(checkSinceDate) || checkSinceDate == null) {
			
					isMatchFound = true;
					
					if (LogSystem.isDebugEnabled(getClass()) && isMatchFound) {
						String currentDateFormatted = eventDateFormatter.format(currentDate.getTime());
						String changeEventDateFormatted = eventDateFormatter.format(changeEventDate.getTime());
						String checkSinceDateFormatted = (checkSinceDate == null) ? "N/A" : eventDateFormatter.format(checkSinceDate.getTime());
						
						LogSystem.debug(getClass(), 
								"Compact base set change event match found for current date <{0}>, check since date <{1}>, change event date <{2}>", 
								new Object[] { currentDateFormatted, checkSinceDateFormatted, changeEventDateFormatted });
					}
				}
				
				// Add one week to the day to give the effect of rolling the date to the next week
				// by using the same event day and time but just try for the next week instead
				changeEventDate.setTimeInMillis(changeEventDate.getTimeInMillis() + 604800000);
				
				// Stop executing the loop since the event date has been reached and adjusted
				break;
			}
		}
		
		if (LogSystem.isTraceEnabled(getClass())) {
			String currentDateFormatted = eventDateFormatter.format(currentDate.getTime());
			String checkSinceDateFormatted = (checkSinceDate == null) ? "N/A" : eventDateFormatter.format(checkSinceDate.getTime());
			
			if (!isMatchFound) {
				LogSystem.trace(getClass(), 
						"Compact base set change event match was NOT found for current date <{0}>, checking from date <{1}> and change event dates <{2}>", 
						new Object[] { currentDateFormatted, checkSinceDateFormatted, getChangeEventDatesFullyFormatted() });
			}
		}
		
		return isMatchFound;
	}
	
	/**
	 * Retrieves a set of calendar dates that represents the days of the week and times
	 * that the compact base set functionality should run.
	 * @param compactBaseSetScheduleUserEvents day of week (1 = Sunday, 7 = Saturday) associated with a list of times to run
	 * the compact base set. Days of the week are the keys and the times are the values.
	 */
	private Set<Calendar> getCompactBaseSetChangeEvents(KeyValueStore<String, String> compactBaseSetScheduleUserEvents) {
		
		Set<Calendar> compactBaseSetScheduleEvents = new LinkedHashSet<Calendar>();
		
		if (compactBaseSetScheduleUserEvents != null) {
		
			// Loop on each day of week and tie it to a schedule event list so we can create
			// new schedule events as Calendar dates for comparison
			for (String dayOfWeekString : compactBaseSetScheduleUserEvents.getKeys()) {
				
				// Swallow the exception and skip the detected invalid day of week
				Integer dayOfWeek = -1;
				
				try {
					dayOfWeek = Integer.valueOf(dayOfWeekString);
				
				} catch (NumberFormatException ex) {
					LogSystem.warn(getClass(), "Skipping adding compact base set scheduler event for invalid day of week <{0}>", 
							new Object[] { dayOfWeekString });
					
					continue;
				}
				
				if ((dayOfWeek < 1) || (dayOfWeek > 7)) {
					LogSystem.warn(getClass(), "Skipping adding compact base set scheduler event for invalid day of week <{0}>", 
							new Object[] { dayOfWeekString });
					
					continue;
				}
				
				// The day we are at is valid, we will retrieve the schedule events for this particular day
				for (String time : compactBaseSetScheduleUserEvents.getValues(dayOfWeekString)) {
				
					// Validate the time value and skip the invalid event to be added
					try {
						DateTimeFormatter isoFormatter = ISODateTimeFormat.hourMinute();
						isoFormatter.parseDateTime(time);
					
					} catch (Exception ex) {
						LogSystem.warn(getClass(), "Skipping adding compact base set scheduler event for day of week <{0}> and invalid time <{1}>", 
								new Object[] { dayOfWeekString, time });
						
						continue;
					}
							
					String[] timeFragment = time.split(":");
					Integer hourOfDay = Integer.valueOf(timeFragment[0]);
					Integer minutes = Integer.valueOf(timeFragment[1]);
					
					Calendar changeEventDate = new GregorianCalendar();
					changeEventDate.set(Calendar.DAY_OF_WEEK, dayOfWeek);
					changeEventDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
					changeEventDate.set(Calendar.MINUTE, minutes);
					changeEventDate.set(Calendar.SECOND, 0);
					
					compactBaseSetScheduleEvents.add(changeEventDate);
				
					if (LogSystem.isDebugEnabled(getClass())) {
						LogSystem.debug(getClass(), "Adding compact base set change event date <{0}>", 
								new Object[] { eventDateFormatter.format(changeEventDate.getTime()) });
					}
				}
			}
		}
		
		return compactBaseSetScheduleEvents;
	}
	
	/**
	 * Method to view the compact base set scheduler object as a printable string.
	 */
	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		
		buf.append("interval (min)=[" + (eventCheckInterval / 1000 / 60) + "]");
		buf.append(", delete event eligible age (min) =[" + deleteEventEligibleAge + "]");
		buf.append(", check since date=[" + ((checkSinceDate == null) ? "N/A" : eventDateFormatter.format(checkSinceDate.getTime())) + "]");
		buf.append(", schedule=[" + getChangeEventDatesFormatted() + "]");
		
		return buf.toString();
	}
	
	/**
	 * Returns the list of change event dates in a nice string format day, hour, and minute only.
	 */
	private String getChangeEventDatesFormatted() {
		
		StringBuilder eventsBuf = new StringBuilder();
		
		for (Calendar cal : scheduleEvents) {
			
			if (eventsBuf.toString().length() > 0) {
				eventsBuf.append(", ");
			}
			
			eventsBuf.append(eventDateFormatter.format(cal.getTime()));
		}
		
		return eventsBuf.toString();
	}
	
	/**
	 * Returns the full string formatted version of the event dates.
	 */
	private String getChangeEventDatesFullyFormatted() {
		
		StringBuilder eventsBuf = new StringBuilder();
		
		for (Calendar cal : scheduleEvents) {
			
			if (eventsBuf.toString().length() > 0) {
				eventsBuf.append(", ");
			}
			
			eventsBuf.append(fullDateFormatter.format(cal.getTime()));
		}
		
		return eventsBuf.toString();
	}
}
