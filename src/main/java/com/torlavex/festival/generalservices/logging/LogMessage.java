/*
 * Plain mutable holder with no validation: LogSystem's constructLogMessage creates one per logged
 * event, copies each field from the thread's LogContext and the formatted message into it, then
 * hands it to log4j. The log4j output then depends on toString, which renders the message first
 * and every context field after it.
 */
package com.torlavex.festival.generalservices.logging;

/**
 * Carries a log message together with the information of its logging
 * context. It is passed from LogSystem to log4j.
 */
public class LogMessage {

	private String clientLoggingId;
	private long   servletLoggingId;
	/**
	 * Copied from LogContext, where zero means the RM logging id was never set or has been
	 * cleared.
	 */
	private long   rmLoggingId;
	private String sessionId;
	/**
	 * LogContext replaces a null request id with 'N/A', so messages built by LogSystem carry that
	 * value.
	 */
	private String requestId;
	/**
	 * LogSystem always sets this to RM_STACK.
	 */
	private String subSystemId; // The component name
	private String message;

	public void setClientLoggingId(String clientLoggingId) {
		this.clientLoggingId = clientLoggingId;
	}
	public String getClientLoggingId() {
		return this.clientLoggingId;
	}

	public void setServletLoggingId(long servletLoggingId) {
		this.servletLoggingId = servletLoggingId;
	}
	public long getServletLoggingId() {
		return this.servletLoggingId;
	}

	public void setRmLoggingId(long rmLoggingId) {
		this.rmLoggingId = rmLoggingId;
	}
	public long getRmLoggingId() {
		return this.rmLoggingId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getSessionId() {
		return sessionId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getRequestId() {
		return requestId;
	}

	public void setSubSystemId(String subSystemId) {
		this.subSystemId = subSystemId;
	}
	public String getSubSystemId() {
		return subSystemId;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessage() {
		return this.message;
	}

	/**
	 * Returns the message followed by its context fields, each in brackets.
	 */
	@Override
	public String toString() {
		// StringBuffer.append writes null fields as the text null; for example, message hi, no
		// client id and servlet id 42 renders as
		// [Message:hi][ClientLoggingId:null][ServletLoggingId:42]... in this fixed order.
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		buffer.append("Message:");
		buffer.append(message);
		buffer.append("]");
		buffer.append("[");
		buffer.append("ClientLoggingId:");
		buffer.append(clientLoggingId);
		buffer.append("]");
		buffer.append("[");
		buffer.append("ServletLoggingId:");
		buffer.append(servletLoggingId);
		buffer.append("]");
		buffer.append("[");
		buffer.append("rmLoggingId:");
		buffer.append(rmLoggingId);
		buffer.append("]");
		buffer.append("[");
		buffer.append("SessionId:");
		buffer.append(sessionId);
		buffer.append("]");
		buffer.append("[");
		buffer.append("RequestId:");
		buffer.append(requestId);
		buffer.append("]");
		buffer.append("[");
		buffer.append("subSystemId:");
		buffer.append(subSystemId);
		buffer.append("]");
		return buffer.toString();
	}
}
