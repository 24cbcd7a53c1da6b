package com.torlavex.festival.generalservices;

import com.torlavex.festival.generalservices.logging.LogContext;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the contexts that code reaches statically: the Spring application context that beans are
 * looked up through, and the {@link LogContext} of the current thread.
 * <p>
 * The application context is set when this class is declared as a bean in the root context. The
 * log context is per thread and must be cleared when a pooled thread finishes its work.
 */
public class PublicContextHolder implements ApplicationContextAware {

	/**
	 * Volatile so the context set by Spring at startup is seen by every thread that reads it
	 * later.
	 */
	private static volatile ApplicationContext applicationContext;

	private static final ThreadLocal<LogContext> logContextHolder = new ThreadLocal<LogContext>();

	/**
	 * Called by Spring; stores the context for the whole application.
	 */
	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		applicationContext = context;
	}

	/**
	 * @return the application context, or null before the holder bean has been created.
	 */
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @return the log context of the current thread, or null if none is set.
	 */
	public static LogContext getLogContext() {
		return logContextHolder.get();
	}

	/**
	 * Sets the log context of the current thread; null removes it.
	 */
	public static void setLogContext(LogContext logContext) {
		if (null == logContext) {
			// remove rather than set(null) drops the thread's entry, so a pooled thread keeps no
			// reference to an old context.
			logContextHolder.remove();
		} else {
			logContextHolder.set(logContext);
		}
	}

	/**
	 * Removes the log context of the current thread.
	 */
	public static void clear() {
		logContextHolder.remove();
	}

	/**
	 * For assertions: true if the current thread has a log context.
	 */
	public static boolean assertLogContextSet() {
		// Returns a boolean rather than throwing, so it can stand in an assert statement and costs
		// nothing when assertions are off.
		return null != logContextHolder.get();
	}

	/**
	 * For assertions: true if the current thread has no log context.
	 */
	public static boolean assertLogContextUnset() {
		return null == logContextHolder.get();
	}
}
