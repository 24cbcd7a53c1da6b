package com.torlavex.festival.generalservices.logging;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;

import java.util.Random;
import java.util.regex.Pattern;

/**
 * <p>Information used within log messages about the context in which
 * that message is written.</p>
 * <p>
 * <b>Uniqueness</b>
 * </p>
 * <p>
 * The ServletLoggingId is taken from a Random integer sequence and
 * is therefore not guaranteed to be unique.
 * <br>
 * Care must be taken within log message parsers to ensure that they
 * allow for collision.
 * </p>
 */
public class LogContext {

	public static final String CLIENT_LOG_ID = "CLIENT_LOG_ID";

	/**
	 * Used to specify a request scoped visibility of log messages.
	 */
	public enum Level {
		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR,
		FATAL;
	}

	/** Optional logging level, only used when very specific scoping is required */
	private final Level requestScopedLevel;

	/** Provided by the client, may be null */
	private final String clientLoggingId;

	/** Randomly generated when the context is created */
	private final long servletLoggingId;

	/** Current RM logging id, zero when not set or cleared */
	private long rmLoggingId = 0L;

	private static Random random = new Random();

	/** Incremented each time the RM logging id is set */
	private long rmLoggingSequence = 0L;

	/** Session identifier, never null */
	private final String sessionId;

	/** Request identifier, 'N/A' when none was given */
	private final String requestId;

	/**
	 * Client logging ids may contain only ASCII letters, digits, '/' and '_'. An empty string
	 * matches this pattern and is accepted.
	 */
	private static final String patternString = "^[0-9a-zA-Z/_]*$";

	/**
	 * Unknown Logging Context, used when logging is required on a thread
	 * without an initialised log context.
	 */
	public static final LogContext UNKNOWN_LOG_CONTEXT = new LogContext("NOT_INITIALISED", "NOT_INITIALISED");

	public LogContext(final String clientLoggingId, final String sessionId, final Level requestScopedLevel) {
		this(clientLoggingId, sessionId, null, requestScopedLevel);
	}

	/**
	 * Constructor initialising the client logging id and session id.
	 * @param clientLoggingId
	 */
	public LogContext(final String clientLoggingId, final String sessionId) {
		this(clientLoggingId, sessionId, (Level)null);
	}

	/**
	 * Constructor with an explicit request id; a null request id becomes 'N/A'.
	 */
	public LogContext(final String clientLoggingId, final String sessionId, final String requestId) {
		this(clientLoggingId, sessionId, requestId, (Level)null);
	}

	public LogContext(final String clientLoggingId, final String sessionId, String requestId, final Level requestScopedLevel) {
		// A null session id is rejected, so getSessionId never returns null.
		if (null == sessionId) {
			throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_SESSION_LOGGING_ID, "(null)");
		}

		if(null==requestId) {
			requestId="N/A";
		}	

		// A null client id is allowed and skips the check. Any non-null id that fails the pattern
		// is rejected before any field is set.
		if (null != clientLoggingId) {

			boolean matches = Pattern.matches(patternString, clientLoggingId);
			if (!matches) {
				throw new InvalidMethodException(InvalidMethodException.Reason.INVALID_CLIENT_LOGGING_ID, clientLoggingId, patternString);
			}
		}

		this.requestScopedLevel = requestScopedLevel;
		this.clientLoggingId = clientLoggingId;
		this.sessionId = sessionId;
		this.requestId = requestId;
		// nextInt(Integer.MAX_VALUE) already returns a value from 0 to MAX_VALUE-1. The abs call
		// therefore does not change it, and the value is never negative. Two contexts can receive
		// the same id.
		this.servletLoggingId = Math.abs(random.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Returns the randomly generated servlet logging id.
	 *
	 * @return long
	 */
	public long getServletLoggingId() {
		return servletLoggingId;
	}

	/**
	 * Returns the scoped level.
	 * @return Level - null unless set
	 */
	public Level getRequestScopedLevel() {
		return requestScopedLevel;
	}

	/**
	 * Returns the logging ID from the client.
	 * @return clientLoggingId may be null, provided by client
	 */
	public String getClientLoggingId() {
		return clientLoggingId;
	}

	/**
	 * Sets the RM logging Id to the next value of the sequence.
	 */
	public void setRmLoggingId() {
		// The sequence is never reset, including by clearRmLoggingId. After a clear, the next set
		// continues from the last value, for example 1, 2, clear, 3.
		rmLoggingSequence = rmLoggingSequence + 1L;
		this.rmLoggingId = rmLoggingSequence;
	}

	/**
	 * Sets the id back to 0, which getRmLoggingId reports as not set. The sequence counter is left
	 * unchanged.
	 */
	public void clearRmLoggingId() {
		this.rmLoggingId=0L;
	}

	/**
	 * Returns the RM logging ID.
	 * Each call to setRmLoggingId gives it a value greater than the last one.
	 *
	 * If the logging id is zero then it has not been set or has been cleared.
	 *
	 * @return long
	 */
	public long getRmLoggingId() {
		return rmLoggingId;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * This method will always return a value, 'N/A' when no request id was given.
	 * @return
	 */
	public String getRequestId() {
		return requestId;
	}
}
