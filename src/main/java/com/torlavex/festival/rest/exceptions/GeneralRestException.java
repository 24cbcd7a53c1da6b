/*
 * A ComposerIntegrationException subclass with its own single code, RE-0, reported as HTTP 500.
 */
package com.torlavex.festival.rest.exceptions;

public class GeneralRestException extends ComposerIntegrationException {

	private static final long serialVersionUID = 1L;

	public static enum Code implements CodeInt {
		/**
		 * Exceptions of this type can still carry any CodeInt, since the constructor does not
		 * restrict the code to this enum.
		 */
		RE0("RE-0", 500);

		private final String code;
		private final int httpCode;

		private Code(String code, int httpCode) {
			this.code = code;
			this.httpCode = httpCode;
		}

		@Override
		public String toString() {
			return code;
		}

		@Override
		public int getHttpStatusCode() {
			return httpCode;
		}
	}

	/**
	 * Only a cause is accepted; there is no message-and-parameters form.
	 */
	public GeneralRestException(CodeInt code, Throwable cause) {
		super(code, cause);
	}


}
