package com.torlavex.festival.generalservices.management;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Management-specific exceptions.
 * 
 * 
 */
public class ManagementException extends UncheckedException {

	/**
	 * Kept at 1 so that serialized instances stay compatible while the set of reasons changes; it
	 * has to be bumped whenever the serialized form changes in a way that old readers cannot
	 * handle.
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * Management Exception Reasons.
	 */
	public static enum Reason implements UncheckedException.ReasonInt {
		
		/**
		 * Exception occurred whilst registering an object for management.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>reason - (<code>Object</code>) Usually the message included with the exception thrown, if applicable.</li>
		 * </ul>
		 */
		MANAGEMENT_REGISTRATION_ERROR("Failed to register management object <%1s>"),
		
		/**
		 * No bean implementations for an interface annotated with @ManagedResource could be found in the Spring application context.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>interface - (<code>Object</code>) The interface that does not have a bean implementation.</li>
		 * </ul>
		 */
		NO_BEANS_DEFINED_FOR_CLASS("No implementation of a @ManagedResource class found <%1s>"),
		
		/**
		 * Multiple bean implementations for an interface annotated with @ManagedResource could be found in the Spring application context.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>_bean - (<code>Object</code>) The interface that has multiple bean implementations.</li>
		 * </ul>
		 */
		MULTIPLE_BEANS_DEFINED_FOR_CLASS("Multiple implementation of a @ManagedResource class found <%1s>"),
		
		/**
		 * Exception occurred that was not explicitly caught.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>N/A - N/A</li>
		 * </ul>
		 */
		UNEXPECTED_EXCEPTION("Unexpected exception");
		
		/** The message to print in the exception */
		private final String _message;
		
		/**
		 * Constructor.
		 * 
		 * @param message The message to print in the exception.
		 */
		Reason(String message) {
			// Each template uses a positional %1s placeholder that is filled from the context
			// arguments handed to the exception constructors. A template needs as many arguments
			// as it has placeholders.
			this._message = message;
		}
		
		/**
		 * Return the log message included in this Reason.
		 * 
		 * @return The message string.
		 */
		@Override
		public String getMessage() {
			return this._message;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param reason The reason the exception is to be thrown. 
	 */
	public ManagementException(final Reason reason) {
		super(reason);
	}
	
	/**
	 * Constructor for use with unexpected throwables.
	 * 
	 * @param unexpectedThrowable The throwable that was unexpected.
	 */
	public ManagementException(final Throwable unexpectedThrowable) {
		// The throwable's toString() becomes the single format argument, even though the
		// UNEXPECTED_EXCEPTION template has no placeholder to show it. A null throwable fails here
		// with a NullPointerException.
		this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
	}

	/**
	 * Constructor
	 * 
	 * @param reason The reason the exception is to be thrown. 
	 * @param context An object array of the variables with which to fill the reason message.
	 */
	public ManagementException(final Reason reason, final Object... context) {
		// The cast to Throwable selects the three-argument constructor instead of recursing into
		// this varargs constructor. Without the cast, a null would be taken as the context array.
		this(reason, (Throwable)null, context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param reason The reason the exception is to be thrown.
	 * @param args An array of the variables with which to fill the reason message.
	 * @param cause The causal {@link Throwable}.
	 */
	public ManagementException(final Reason reason, final Throwable cause, final Object... args) {
		super(reason, cause, args);
	}
	
	/**
	 * Get the reason for this exception.
	 * 
	 * @return the reason for this exception.
	 */
	public Reason getReason() {
		// The cast is valid only because every constructor takes a ManagementException.Reason, so
		// the stored reason is always of this enum type.
		return (Reason)this.reason;
	}
}
