/*
 * Unchecked exception that names a bad value with one of seven Reason constants, each holding a
 * message pattern. It passes the offending values up as context, with no cause.
 */
package com.torlavex.festival.datamodel.api.exception;

import com.torlavex.festival.generalservices.exception.UncheckedException;

public class DataFormatException extends UncheckedException {

	private static final long serialVersionUID = -924737708797121886L;
	
	
	public enum Reason implements ReasonInt
	{
		INVALID_INTEGER("'%1s' is not a valid integer"),
		INVALID_DATE("'%1s' is not a valid date"),
		VALUE_TOO_SMALL("'%1s' is smaller than the minimum value"),
		VALUE_TOO_LARGE("'%1s' is larger than the maximum value"),
		VALUE_NOT_IN_ENUMERATION("'%1s' is not in the enumeration"),
		INVALID_DECIMAL("'%1s' is not a valid decimal"),
		/**
		 * The only pattern with three placeholders, so its context needs the value, its precision
		 * and the maximum, in that order.
		 */
		TOO_MUCH_PRECISION("'%s' has a presision of '%s' but the maximum precision is '%s'");
		private final String message;
		Reason(String message)
		{
			this.message = message;
		}
		public String getMessage()
		{
			return message;
		}
	}
	
	
	public DataFormatException(Reason reason, Object... context)
	{
		super(reason, (Throwable)null, context);
	}
	
	public Reason getReason() {
		return (Reason) super.reason;
	}
}
