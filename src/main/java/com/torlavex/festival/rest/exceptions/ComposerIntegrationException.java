/*
 * Pairs each error code's string with the HTTP status to report it under; the constructors pass
 * either a message with parameters or a causing throwable on to RestException.
 */
package com.torlavex.festival.rest.exceptions;

import java.util.Map;

public class ComposerIntegrationException extends RestException {

	private static final long serialVersionUID = 1L;

	/**
	 * toString gives each constant's CDI string and getHttpStatusCode its status, which is 500,
	 * 409, or 410 for CDI6 alone.
	 */
	public static enum Code implements CodeInt {
		CDI0("CDI-0",500),
		CDI1("CDI-1",409),
		CDI2("CDI-2",409),
		CDI3("CDI-3",409),
		CDI4("CDI-4",500),
		CDI5("CDI-5",409),
		CDI6("CDI-6",410),
		CDI7("CDI-7",409),
		CDI8("CDI-8",409),
		CDI9("CDI-9",409),
		CDI10("CDI-10",409),
		CDI11("CDI-11",409),
		CDI12("CDI-12",409),
		CDI13("CDI-13",409),
		CDI14("CDI-14",409),
		CDI15("CDI-15",500),
		CDI16("CDI-16",500),
		CDI17("CDI-17",500),
		CDI18("CDI-18",500),
		CDI19("CDI-19",409);
		
		private final String code;
		private final int httpCode;

		private Code(String code,int httpCode) {
			this.code = code;
			this.httpCode=httpCode;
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
	 * Takes any CodeInt, not just this enum, so subclasses such as GeneralRestException can pass
	 * their own codes.
	 */
	public ComposerIntegrationException(CodeInt code, String errorMessage,Map<String,String> params) {
		super(code,errorMessage,params);
	}
	
	public ComposerIntegrationException(CodeInt code, Throwable cause) {
		super(code,cause);
	}
}
