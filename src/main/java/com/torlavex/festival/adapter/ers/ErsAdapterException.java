package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Failure of the ERS adapter itself, such as a reply it cannot interpret.
 */
public class ErsAdapterException extends UncheckedException {

	private static final long serialVersionUID = 1L;

	public enum Reason implements ReasonInt {
		INVALID_MESSAGE_RECEIVED("invalid message received from the server: %1s");

		private final String message;

		private Reason(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	public ErsAdapterException(Reason reason, Object... context) {
		// No cause is kept; the context values go with the reason for its message.
		super(reason, null, context);
	}

	public Reason getReason() {
		// The cast holds because the only constructor takes a Reason of this class.
		return (Reason) super.reason;
	}
}
