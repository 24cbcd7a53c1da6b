package com.torlavex.festival.generalservices.messaging;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Messaging-specific exceptions.
 */
public class MessagingException extends UncheckedException {
	/**
	 * Kept at 0 so that serialized instances stay compatible; it must change whenever the
	 * serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 0;

	/**
	 * Each reason carries a format template. The count of %Ns placeholders fixes how many args a
	 * constructor must supply.
	 */
	public static enum Reason implements UncheckedException.ReasonInt {
		/**
		 * Exception occurred that was not explicitly caught.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>N/A - N/A</li>
		 * </ul>
		 */
		UNEXPECTED_EXCEPTION("Unexpected exception"),
		
		/**
		 * Exception occurred that was not explicitly caught.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>N/A - N/A</li>
		 * </ul>
		 */
		UNEXPECTED_MESSAGING_EXCEPTION("Unexpected messaging-related exception"),
		
		/**
		 * There is a problem with the messaging configuration.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>N/A - N/A</li>
		 * </ul>
		 */
		CONFIGURATION_ERROR("Error with configuration"),

		/**
		 * Connection to the specified broker failed.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>brokerName - <code>String</code> The name of the broker that could not be found.</li>
		 * </ul>
		 */
		CONNECTION_FAILED("Connection to <%1s> failed"),

		/**
		 * Connection initialisation failed. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>brokerName - <code>String</code> The name of the broker that could not be found.</li>
		 * </ul>
		 */
		CONNECTION_INITIALISATION_ERROR("Error initialising connection to <%1s>"),

		/**
		 * Broker is not yet initialised<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>brokerName - <code>String</code> The name of the broker that could not be found.</li>
		 * </ul>
		 */
		BROKER_NOT_INITIALISED("Broker <%1s> has not yet been initialised."),

		/**
		 * Error initialising the broker<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>brokerName - <code>String</code> The name of the broker that could not be initialised.</li>
		 * </ul>
		 */
		ERROR_INITIALISING_BROKER("Error initialising broker <%1s>"),
		
		/**
		 * Error creating a consumer for destination.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - <code>String</code> The destination for which the consumer could not be created.</li>
		 * </ul>
		 */
		ERROR_CREATING_CONSUMER("Error creating a consumer for <%1s>"),
		
		/**
		 * Error creating a subscriber for destination.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - <code>String</code> The destination for which the subscriber could not be created.</li>
		 * </ul>
		 */
		ERROR_CREATING_SUBSCRIBER("Error creating a subscriber for <%1s>"),
		
		/**
		 * The broker could not create the subscriber because it already exists.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - <code>String</code> The destination for which the subscriver already exists.</li>
		 * </ul>
		 */
		SUBSCRIBER_ALREADY_EXISTS("Subscriber already exists for <%1s>"),
		
		/**
		 * The broker could not create the durable subscriber because it already exists.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - <code>String</code> The destination for which the subscriver already exists.</li>
		 * </ul>
		 */
		DURABLE_SUBSCRIBER_ALREADY_EXISTS("Durable subscriber already exists for <%1s>"),
		
		/**
		 * The broker could not create the consumer because it already exists.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - <code>String</code> The destination for which the consumer already exists.</li>
		 * </ul>
		 */
		CONSUMER_ALREADY_EXISTS("Consumer already exists for <%1s>"),
		
		/**
		 * Error consuming a message from a destination.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - <code>String</code> The destination from which the message could not be consumed.</li>
		 * </ul>
		 */
		ERROR_CONSUMING_MESSAGE("Error consuming message from <%1s>"),
		
		/**
		 * Error obtaining destination for resource.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationType - <code>DestinationType</code> The type of the destination that could not be obtained.</li>
		 * <li>destinationName - <code>String</code> The destination that could not be obtained.</li>
		 * </ul>
		 */		
		ERROR_OBTAINING_DESTINATION("Error obtaining managed destination (<%1s>) <%2s> "),
		
		/**
		 * Error creating a session object for use with messaging.<br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>brokerName - <code>String</code> The broker name to which the session could not be created.</li>
		 * </ul>
		 */		
		ERROR_CREATING_SESSION("Error creating session on connection to broker <%1s>"),
		
		/**
		 * Authentication required for an operation. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>resourceName - {@link String} The name of the resource that authentication is required for.</li>
		 * <li>hostname - {@link String} The name of the host that has access to the resource.</li>
		 * <li>username - {@link String} The name of the user who does not have access.</li>
		 * </ul>
		 */
		AUTHENTICATION_REQUIRED("Credentials required to access (resource) <%1s> in  <%2s>, as(user) <%3s>"),
		
		/**
		 * An illegal access exception was encountered. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>error - (<code>String</code>) </li>
		 * </ul>
		 */
		ILLEGAL_ACCESS_EXCEPTION("A Spring Application is not available,  ApplicationContext is <%1s>"),
		
		/**
		 * Timeout occurred. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>Timeout - (<code>Long</code>) </li>
		 * </ul>
		 */
		TIMEOUT_WAITING_FOR_RESPONSE("Timeout occurred whilst waiting for response after <%1s> (s)."),
		
		/**
		 * Timeout occurred. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>Timeout - (<code>Long</code>) </li>
		 * </ul>
		 */
		TIMEOUT_WAITING_FOR_MULTIPLE_MESSAGE("Timeout occurred whilst waiting for response after <%1s> (s). <%2s> of <%3s> message received.  Retry counters: <%4s>"),
		
		/**
		 * Timeout occurred. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>Timeout - (<code>Long</code>) </li>
		 * </ul>
		 */
		MESSAGE_TIMEOUT_AWAITING_CONSUMPTION("Timeout occurred whilst waiting for the message to be consumed after <%1s> (s). Message (<%2s>) successfully retrieved from queue."),
		
		/**
		 * No consumer could be found for the specified destination. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>Destination - (<code>String</code>) The name of the destination that does not have a consumer</li>
		 * </ul>
		 */
		NO_CONSUMER_FOR_DESTINATION("No consumer exists for destination <%1s> when doing request/response"),
		/**
		 * Invalid message received from server. <br/>
		 * <br/>
		 * <b>Formatted with:</b><ul>
		 * <li>destinationName - (<code>String</code>) </li>
		 * </ul>
		 */
		INVALID_MESSAGE_RECEIVED("invalid message received from server: %1s");
		
		
		/** The message to print in the exception */
		private final String message;
		
		/**
		 * Constructor.
		 * 
		 * @param message The message to print in the exception.
		 */
		Reason(final String message) {
			// The templates use positional %1s, %2s and so on, so the order of args must match the
			// documented Formatted-with list.
			this.message = message;
		}
		
		/**
		 * Return the log message included in this Reason.
		 * 
		 * @return The message string.
		 */
		@Override
		public String getMessage() {
			return this.message;
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param reason The reason the exception is to be thrown.
	 */
	public MessagingException(final Reason reason) {
		super(reason);
	}
	
	/**
	 * Constructor for use with unexpected throwables.
	 * 
	 * @param unexpectedThrowable The throwable that was unexpected.
	 */
	public MessagingException(final Throwable unexpectedThrowable) {
		// A null throwable causes a NullPointerException at toString().
		this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
	}
	
	/**
	 * Constructor
	 * 
	 * @param reason The reason the exception is to be thrown.
	 * @param context An object array of the variables with which to fill the reason message.
	 */
	public MessagingException(final Reason reason, final Object... context) {
		// The cast picks the Throwable overload rather than recursing into this constructor.
		this(reason, (Throwable)null, context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param reason The reason the exception is to be thrown.
	 * @param cause The causal {@link Throwable}.
	 * @param args An object array of the variables with which to fill the reason message.
	 */
	public MessagingException(final Reason reason, final Throwable cause, final Object... args) {
		super(reason, cause, args);
	}
	
	/**
	 * Get the reason for this exception.
	 * 
	 * @return the reason for this exception.
	 */
	public Reason getReason() {
		// This cast is always valid, because every constructor takes a MessagingException.Reason.
		return (Reason)this.reason;
	}
}
