package com.torlavex.festival.generalservices.logging;

import com.torlavex.festival.generalservices.PublicContextHolder;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LogSystem
 * <p>
 * A static wrapper around log4j. Each call names the class the message
 * belongs to, and the message is written together with the information
 * of the current LogContext.
 * </p>
 * <p>
 * See also LogApplicationDetails, LogContext, LogMessage.
 * </p>
 * <p>
 * All message parameters are defined as variable length (...) arguments.
 * </p>
 */
public abstract class LogSystem {

	/**
	 * The logger cache is keyed by canonical class name. All classes without a canonical name
	 * share the key UNKNOWN_CLASS_CATEGORY_NAME and therefore share one cached logger.
	 */
	private static Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
	private static String RM_STACK_SUBSYSTEM   = "RM_STACK";
	/**
	 * Passing STATISTICS as the class sends the message to the fixed statistics logger instead of
	 * a logger for a class.
	 */
	public  static Class<StatsLoggerClass> STATISTICS = StatsLoggerClass.class;
	private static Logger STATS_LOGGER = LogManager.getLogger("TORLAVEX_FESTIVAL_STATISTICS");

	private static class StatsLoggerClass {} // Used to detect the special STATISTICS type
	private static String UNKNOWN_CLASS_CATEGORY_NAME = "TORLAVEX_FESTIVAL_UNKNOWN_CLASS";
	private static boolean isShutdown=false;

	private static final Properties defaultProperties = new Properties();

	/**
	 * Logs a message at the error level.
	 *
	 * @param className
	 *            the <code>Class</code> the message belongs to.
	 * @param message
	 *            Message to detail why this event was triggered.
	 *            Note that this parameter is treated as a java.text.MessageFormat
	 *            therefore all single quote characters should be escaped.
	 *            
	 * @param objects
	 * 
	 */
	public static void error(final Class<?> className, final String message, final Object... objects) {
		// The logger is looked up before the guard. getCachedLogger returns STATS_LOGGER, a cached
		// logger or a new logger, so it is not null here.
		final Logger logger = LogSystem.getCachedLogger(className);
		LogContext logContext = getLogContext();

		// Either condition is enough, and logger is not null, so shutdown does not stop logging in
		// this method.
		if (!isShutdown || logger!=null) {
			if (logger.isErrorEnabled()) {
				LogMessage logMessage = constructLogMessage(logContext, message, objects);
				logger.error(logMessage);
			}
			else if (isScopedLevelMoreVerbose(logContext.getRequestScopedLevel(), Level.ERROR)) {
				// nothing is logged for a more verbose scoped level
			}
		}
	}

	/**
	 * Logs a message at the warn level.
	 *
	 * @param className
	 *            the <code>Class</code> the message belongs to.
	 * @param message
	 *            Message to detail why this event was triggered.
	 *            Note that this parameter is treated as a java.text.MessageFormat
	 *            therefore all single quote characters should be escaped.
	 *            
	 * @param objects
	 * 
	 */
	public static void warn(final Class<?> className, final String message, final Object... objects) {
		final Logger logger = LogSystem.getCachedLogger(className);
		LogContext logContext = getLogContext();

		if (!isShutdown || logger!=null) {
			if (logger.isWarnEnabled()) {
				LogMessage logMessage = constructLogMessage(logContext, message, objects);
				logger.warn(logMessage);
			}
			else if (isScopedLevelMoreVerbose(logContext.getRequestScopedLevel(), Level.WARN)) {
				// nothing is logged for a more verbose scoped level
			}
		}
	}

	/**
	 * Logs a message at the fatal level.
	 *
	 * @param className
	 *            the <code>Class</code> the message belongs to.
	 * @param message
	 *            Message to detail why this event was triggered.
	 *            Note that this parameter is treated as a java.text.MessageFormat
	 *            therefore all single quote characters should be escaped.
	 *            
	 * @param objects
	 * 
	 */
	public static void fatal(final Class<?> className, final String message, final Object... objects) {
		final Logger logger = LogSystem.getCachedLogger(className);
		LogContext logContext = getLogContext();

		if (!isShutdown || logger!=null) {
			if (logger.isFatalEnabled()) {
				LogMessage logMessage = constructLogMessage(logContext, message, objects);
				logger.fatal(logMessage);
			}
			else if (isScopedLevelMoreVerbose(logContext.getRequestScopedLevel(), Level.FATAL)) {
				// nothing is logged for a more verbose scoped level
			}
		}
	}


	public static void trace(final Class<?> className, final String message, final Object... objects) {
		final Logger logger = LogSystem.getCachedLogger(className);
		LogContext logContext = getLogContext();

		if (!isShutdown || logger!=null) {
			if (logger.isTraceEnabled()) {
				LogMessage logMessage = constructLogMessage(logContext, message, objects);
				logger.trace(logMessage);
			}
			else if (isScopedLevelMoreVerbose(logContext.getRequestScopedLevel(), Level.TRACE)) {
				// nothing is logged for a more verbose scoped level
			}
		}
	}

	public static boolean isTraceEnabled(final Class<?> className) {
		final Logger logger = LogSystem.getCachedLogger(className);
		if (isShutdown && logger==null) return false;
		if (logger.isTraceEnabled()) {
			return true;
		}
		// getLogContext is only reached when log4j has this level turned off. A scoped level of
		// TRACE on the request then enables trace for this call only.
		LogContext logContext = getLogContext();
		LogContext.Level scopedLevel = logContext.getRequestScopedLevel();
		if ((null != scopedLevel) && ((LogContext.Level.TRACE == scopedLevel) || isScopedLevelMoreVerbose(scopedLevel, Level.TRACE))) {
			return true;
		}
		return false;
	}

	/**
	 * Logs a message at the info level.
	 *
	 * @param className
	 *            the <code>Class</code> the message belongs to.
	 * @param message
	 *            Message to detail why this event was triggered.
	 *            Note that this parameter is treated as a java.text.MessageFormat
	 *            therefore all single quote characters should be escaped.
	 *            
	 * @param objects
	 * 
	 */
	public static void info(final Class<?> className, final String message, final Object... objects) {
		final Logger logger = LogSystem.getCachedLogger(className);
		LogContext logContext = getLogContext();

		if (!isShutdown || logger!=null) {
			if (logger.isInfoEnabled()) {
				LogMessage logMessage = constructLogMessage(logContext, message, objects);
				logger.info(logMessage);
			}
			else if (isScopedLevelMoreVerbose(logContext.getRequestScopedLevel(), Level.INFO)) {
				// nothing is logged for a more verbose scoped level
			}
		}
	}

	/**
	 * Logs a message at the debug level.
	 *
	 * @param className
	 *            the <code>Class</code> the message belongs to.
	 * @param message
	 *            Message to detail why this event was triggered.
	 *            Note that this parameter is treated as a java.text.MessageFormat
	 *            therefore all single quote characters should be escaped.
	 *            
	 * @param objects
	 * 
	 */
	public static void debug(final Class<?> className, final String message, final Object... objects) {
		final Logger logger = LogSystem.getCachedLogger(className);
		LogContext logContext = getLogContext();

		if (!isShutdown || logger !=null) {
			if (logger.isDebugEnabled()) {
				LogMessage logMessage = constructLogMessage(logContext, message, objects);
				logger.debug(logMessage);
			}
			else if (isScopedLevelMoreVerbose(logContext.getRequestScopedLevel(), Level.DEBUG)) {
				// nothing is logged for a more verbose scoped level
			}
		}
	}

	public static boolean isDebugEnabled(final Class<?> className) {
		final Logger logger = LogSystem.getCachedLogger(className);
		if (isShutdown && logger==null) return false;
		if (logger.isDebugEnabled()) {
			return true;
		}
		LogContext logContext = getLogContext();
		LogContext.Level scopedLevel = logContext.getRequestScopedLevel();
		// A scoped level of TRACE or DEBUG enables debug. For DEBUG, isScopedLevelMoreVerbose
		// returns false on equal levels, so the == check is needed.
		if ((null != scopedLevel) && ((LogContext.Level.DEBUG == scopedLevel) || isScopedLevelMoreVerbose(scopedLevel, Level.DEBUG))) {
			return true;
		}
		return false;
	}

	/**
	 * Identifies whether or not the info level is visible to the log file.
	 *
	 * @param className
	 *            the <code>Class</code> the check is made for.
	 * @return boolean
	 */
	public static boolean isInfoEnabled(final Class<?> className) {
		final Logger logger = LogSystem.getCachedLogger(className);
		if (isShutdown && logger==null) return false;
		if (logger.isInfoEnabled()) {
			return true;
		}
		LogContext logContext = getLogContext();
		LogContext.Level scopedLevel = logContext.getRequestScopedLevel();
		if ((null != scopedLevel) && ((LogContext.Level.INFO == scopedLevel) || isScopedLevelMoreVerbose(scopedLevel, Level.INFO))) {
			return true;
		}
		return false;
	}

	private static LogContext getLogContext() {
		LogContext currentLogContext = PublicContextHolder.getLogContext();
		if (null == currentLogContext) {
			// The assert only fires when assertions are enabled. Otherwise the thread falls back
			// to UNKNOWN_LOG_CONTEXT and a debug note is logged.
			assert false : "Log context has not been initialised for thread "+ Thread.currentThread().getName();
			currentLogContext = LogContext.UNKNOWN_LOG_CONTEXT;
			Logger logger = LogSystem.getCachedLogger(LogSystem.class);
			// This call builds its message directly and does not go through debug(). That avoids
			// calling getLogContext again while handling a missing context.
			LogMessage logMessage = constructLogMessage(LogContext.UNKNOWN_LOG_CONTEXT, 
			"Log context has not been initialised for thread {0}", Thread.currentThread().getName());
			if (logger != null) logger.debug(logMessage);
		}
		return currentLogContext;
	}

	/**
	 * Determines whether the scoped log level is more verbose than the
	 * given log4j level.
	 * @param scopedLevel null if no scoped logging level has been set
	 * @param logLevel the log4j level to compare with
	 * @return boolean true if the scoped level is more verbose
	 */
	private static boolean isScopedLevelMoreVerbose(final LogContext.Level scopedLevel, final Level logLevel) {
		if (null == scopedLevel) {
			return false;
		}
		org.apache.logging.log4j.Level scopedLog4Jlevel;
		switch (scopedLevel) {
		case TRACE:
			scopedLog4Jlevel = org.apache.logging.log4j.Level.TRACE;
			break;
		case DEBUG:
			scopedLog4Jlevel = org.apache.logging.log4j.Level.DEBUG;
			break;
		case INFO:
			scopedLog4Jlevel = org.apache.logging.log4j.Level.INFO;
			break;
		case WARN:
			scopedLog4Jlevel = org.apache.logging.log4j.Level.WARN;
			break;
		case ERROR:
			scopedLog4Jlevel = org.apache.logging.log4j.Level.ERROR;
			break;
		case FATAL:
			scopedLog4Jlevel = org.apache.logging.log4j.Level.FATAL;
			break;
		default:
			// Scoped level can be ignored!
			return false;
		}
		// Should not change if they are the same!
		if (logLevel == scopedLog4Jlevel) {
			return false;
		}
		// In log4j a more specific level is less verbose. For example, isMoreSpecificThan(INFO,
		// DEBUG) is true, so a DEBUG scoped level is more verbose than INFO.
		return logLevel.isMoreSpecificThan(scopedLog4Jlevel);
	}

	/**
	 * Returns a cached <code>Logger</code> for the given class, creating
	 * it on first use.
	 *
	 * WARNING: this method assumes that the concrete logging system is
	 * thread-safe.
	 *
	 * @param classReference
	 *            the <code>Class</code> for which the logger will be used.
	 * @return Logger the active logging for the class specified
	 */
	private static Logger getCachedLogger(final Class<?> classReference) {

		// Special internal types used for funnelling!
		if (classReference.equals(StatsLoggerClass.class)) {
			return STATS_LOGGER;
		}

		// Anonymous and local classes have a null canonical name and fall back to the unknown
		// category.
		String className    = classReference.getCanonicalName();

		if(null==className || className.length()==0) {
			className=UNKNOWN_CLASS_CATEGORY_NAME;
		}

		Logger logger = null;
		if (!isShutdown || loggers!=null) {
			logger = loggers.get(className);
			if (null == logger) {
				// Under concurrent first use, two threads may both create the logger and both put
				// it. Log4j returns the same logger for the same name, so the cache still holds a
				// single logger.
				logger = LogManager.getLogger(classReference);
				loggers.put(className, logger);
			}
		}
		return logger;
	}



	/**
	 * Constructs a LogMessage object which will contain the message and
	 * other information from the LogContext.
	 * 
	 * @param logContext
	 * @param message
	 * @return LogMessage the log message including context
	 */
	private static LogMessage constructLogMessage(LogContext logContext, String message, Object... objects) {

		LogMessage logMessage = new LogMessage();
		String formattedMessage = message;
		// Without arguments the text is used as is, so a single quote remains. With arguments,
		// MessageFormat treats a quote as an escape, and "''" is needed for a literal quote.
		if (objects.length > 0) {
			MessageFormat messageFormat = new MessageFormat(message);
			formattedMessage = messageFormat.format(objects);
		}

		logMessage.setMessage(formattedMessage);
		logMessage.setClientLoggingId(logContext.getClientLoggingId());
		logMessage.setRmLoggingId(logContext.getRmLoggingId());
		logMessage.setServletLoggingId(logContext.getServletLoggingId());
		logMessage.setSessionId(logContext.getSessionId());
		logMessage.setRequestId(logContext.getRequestId());
		// Every message is tagged with RM_STACK, whatever class it was logged for.
		logMessage.setSubSystemId(RM_STACK_SUBSYSTEM);
		return logMessage;
	}

	public static void shutdown() {
		// The logging methods also accept a non-null logger, and one is always present. This flag
		// therefore does not stop messages being written.
		isShutdown=true;
	}
}
