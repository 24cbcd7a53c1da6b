/*
 * Base for the domain's unchecked exceptions. Each one carries a reason enum, and the final
 * getMessage() joins that reason's message template with the stringified context values and the
 * cause's text. The full constructor also logs the reason, the message and stack details when
 * debug or trace logging is enabled. toString() returns the same text as getMessage().
 */
package com.torlavex.festival.generalservices.exception;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.ContextStringBuilder;
import com.torlavex.festival.globalisation.GlobalisationKey;

public abstract class UncheckedException extends RuntimeException {
	public static final long serialVersionUID = 1L;
	/**
	 * Shared by the reason-only constructor. Its zero length makes getMessage() skip context
	 * formatting.
	 */
	private static final String[] EMPTY_STRING_ARRAY = {};
	protected final ReasonInt reason;
	private final String[] context;

	protected interface ReasonInt extends GlobalisationKey {
		String getMessage();
	}

	/**
	 * No cause is given to super, so super.getMessage() is null and no "Caused by" suffix is
	 * added.
	 */
	protected UncheckedException(final ReasonInt reason) {
		context = EMPTY_STRING_ARRAY;
		this.reason = reason;
	}

	protected UncheckedException(final ReasonInt reason, final Throwable cause, Object...contexts) {
		super(cause);
		this.reason = reason;
		// Has to be set before the logging below, because toString() there reads context through
		// getMessage().
		this.context = ContextStringBuilder.populateContext(contexts);
		try {
			if (LogSystem.isDebugEnabled(UncheckedException.class) || LogSystem.isTraceEnabled(UncheckedException.class)) {
				StringBuilder buf = new StringBuilder();
				buf.append(" Reason {"+(reason == null ? "" : reason)+"}");
				buf.append(", Msg {"+toString()+"}");
				// Trace takes precedence over debug: the trace branch logs every stack frame, the
				// debug branch only the top one.
				if (LogSystem.isTraceEnabled(UncheckedException.class)) {
					if (getStackTrace() != null) {
						buf.append(", Stacktrace {");
						for (StackTraceElement stackTraceElement : getStackTrace()) {
							buf.append("\n    "+ stackTraceElement);
						}
						buf.append("\n}");
					}
					LogSystem.trace(UncheckedException.class, buf.toString());
				} else {
					if (LogSystem.isDebugEnabled(UncheckedException.class)) {
						final StackTraceElement[] stackTraceElements = getStackTrace();
						buf.append(", Stacktrace { " + (stackTraceElements[0] == null ? "N/A" : stackTraceElements[0]) + "}");
						LogSystem.debug(UncheckedException.class, buf.toString());
					}
				}
			}
		} catch (final Exception ex) {
			LogSystem.warn(UncheckedException.class, "Unable to log exception details because <{0}>", ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return getMessage();
	}

/**
	 * Return a subclass specific string id which uniquely identifies the error cause.
	 * <b>note:</b> implemented to enable subclass specific string id to be retrieved without consideration for subclass context.
	 * Should only be used when it is known that the caller is generic and unaware of any subclass context.
	 * @return subclass specific string id
	 */
	public String getSReasonIdentifier() {
		return reason.toString();
	}

    public GlobalisationKey getGlobalisationKey() {
        return reason;
    }

    public String[] getContext() {
        return ContextStringBuilder.getContext(context);
    }

    protected String getParameterisedMessage() {
        return reason.getMessage();
    }

	@Override
	public final String getMessage() {
		String message = getParameterisedMessage();
		if (context.length > 0) {
			message = ContextStringBuilder.getMessage(message, context);
		}
		// RuntimeException(cause) sets this to cause.toString(). For example, an IOException with
		// message "disk full" gives "... : Caused by: java.io.IOException: disk full".
		String causeMessage = super.getMessage();
		if (causeMessage != null) {
			message = message + " : Caused by: " + causeMessage;
		}
		return message;
	}

}
