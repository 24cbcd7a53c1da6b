/*
 * Exception for invalid, missing or unknown documents, properties, link types and URLs. Each
 * constructor chooses a Reason, and UncheckedException.getMessage() combines that Reason's
 * template with the context arguments and appends the cause's text when there is a cause.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * Use to find exceptions related to resources. Throw when the required resource does not exist
 */
public class ResourceException extends UncheckedException {
	private static final long serialVersionUID = 1L;

	public enum Reason implements UncheckedException.ReasonInt {
		INVALID_DOCUMENT("The document is invalid or missing"),
		INVALID_DOCUMENT_PROPERTY("The document property [%1s] is invalid or missing"),
		INVALID_PROPERTY_URI("The property uri [%1s] is invalid"),
		INVALID_PROPERTY("The property [%1s] is invalid or missing"),
		INVALID_LINK_TYPE_URI("The link type uri is invalid."),
		UNKNOWN_LINK_TYPE_URI("The link type uri [%1s] is unknown."),
		UNKNOW_BACKLINK_MAPPING("Unable to determine a valid backlink in target resource for link type uri [%1s]."),
		UNEXPECTED_EXCEPTION("Unexpected exception"),
		URL_HANDLING_EXCEPTION("The url caused a processing error");
		private final String message;
		private Reason(String pMessage) {
			message = pMessage;
		}

		public String getMessage() {
			return message;
		}

	}

	public ResourceException(Throwable unexpectedThrowable) {
		this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, new Object[]{unexpectedThrowable.toString()});
	}

	/**
	 * Passes a null cause, so getMessage() adds no "Caused by" suffix. The context values are
	 * meant for the template's %1s, for example the uri for INVALID_PROPERTY_URI.
	 */
	public ResourceException(Reason reason, Object... context) {
		this(reason, (Throwable) null, context);
	}

	public ResourceException(Reason reason, Throwable throwable, Object... context) {
		super(reason, throwable, context);
	}
	/**
	 * @return the reason
	 */
	public Reason getReason() {
		// The cast holds because every constructor here passes a ResourceException.Reason.
		return (Reason)reason;
	}

}
