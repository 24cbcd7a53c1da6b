/*
 * Exception for RDFS request failures: each constructor picks one of the two Reason values and
 * leaves message building, context handling and debug logging to UncheckedException.
 */
package com.torlavex.festival.generalservices.exception;

public class RdfsException extends UncheckedException {
	private static final long serialVersionUID = 1L;

	public enum Reason implements UncheckedException.ReasonInt {
		MISSING_NAMESPACE_FRAGMENT("Error processing the request because the namespace relative path is missing.")
		, UNEXPECTED_EXCEPTION("Unexpected exception");
		private final String message;
		private Reason(String pMessage) {
			message = pMessage;
		}

		public String getMessage() {
			return message;
		}

	}

	/**
	 * Wraps any throwable as UNEXPECTED_EXCEPTION. Its toString() goes in as the context value,
	 * and as the cause it also appears after "Caused by:" in getMessage().
	 */
	public RdfsException(Throwable unexpectedThrowable) {
		this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, new Object[]{unexpectedThrowable.toString()});
	}

	public RdfsException(Reason reason, Object... context) {
		this(reason, (Throwable) null, context);
	}

	public RdfsException(Reason reason, Throwable throwable, Object... context) {
		super(reason, throwable, context);
	}
	/**
	 * @return the reason
	 */
	public Reason getReason() {
		return (Reason)reason;
	}

}
