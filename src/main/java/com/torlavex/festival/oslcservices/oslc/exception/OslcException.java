package com.torlavex.festival.oslcservices.oslc.exception;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Custom runtime exception thrown by this application when an unexpected error occurs. 
 * <p>
 * Simply add a message to the enum Reason or modify an existing message. The exception can
 * then be thrown with this message and the optional substitution args.
 * <pre>
 * throw new OslcException(Reason.&lt;reasonKey&gt;, &lt;data&gt;);
 * </pre>
 * <p>
 * The Exception is also callable with a root cause.
 * <pre>
 * catch( Throwable throwable )
 * {
 *    throw new OslcException(Reason.&lt;reasonKey&gt;, &lt;root cause&gt;, &lt;data&gt;);
 * }
 * </pre>
 */

public class OslcException extends UncheckedException {

	/**
	 * Changing this value makes exceptions serialized before the change fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Custom enum used to identify the reasons that can cause this exception and the text message String.
	 */
	public enum Reason implements ReasonInt
	{
		  INVALID_CONFIGURATION("The configuration is invalid"),
		  /**
		   * Each %1s or %2s placeholder takes the context arguments in order, so callers must pass
		   * one value per placeholder.
		   */
		  INVALID_DOCUMENT_PROPERTY("The document property [%1s] is invalid or missing"),
		  INVALID_DOCUMENT("The document is invalid or missing"),
		  INVALID_LINK_TYPE_URI("The link type uri is invalid."),
		  INVALID_OSLC_SERVICE_DESCRIPTION_TYPE("The OSLC Service Description type is invalid."),
		  INVALID_OSLC_SERVICE_TYPE_URI("The service type uri is invalid."),
		  INVALID_PROPERTY("The property [%1s] is invalid or missing"),
		  INVALID_PROPERTY_FOR_PUT("The property [%1s] is invalid or readonly"),
		  INVALID_USER_AGENT_FOR_REQUEST("The user agent [%1s] is invalid for the request."),
	      MISSING_USER_AGENT_FOR_REQUEST("The user agent [%1s] is missing for the request."),
		  UNEXPECTED_EXCEPTION("Unexpected exception"),
		  UNEXPECTED_EXCEPTION_IN_QUERY("Unexpected exception in query: [%1s]"),
		  UNKNOWN_LINK_TYPE_URI("The link type uri [%1s] is unknown."),
		  UNKNOWN_PROPERTY("An unknown property was encountered."),
		  UNKNOWN_OSLC_SERVICE_DESCRIPTION_TYPE("The OSLC Service Description type [%1s] is unknown."),
		  UNKNOWN_OSLC_SERVICE_TYPE_URI("The service type uri [%1s] is unknown."),
		  INVALID_OSLC_QUERY("The OSLC query could not be parsed"),
		  INVALID_OSLC_GET_BY_PROPERTY("The OSLC get by property request could not be parsed"),
		  UNIMPLEMENTED_COMPATATOR_FOR_ID_PREDICATE("The predicate dcterms:identifier only supports comparisons of the type '=' and '!='."),
		  /**
		   * This message takes two context values, the qualifier and then the predicate; passing
		   * only one leaves the second placeholder with no value.
		   */
		  UNEXPECTED_PREDICATE_IN_QUERY("The query parser encountered an unsupported predicate - qualifier [%1s], predicate [%2s]."),
		  OVERRIDDEN_PREDICATE_IN_QUERY("The query parser encountered the overridden predicate [%1s], possibly try [%2s]."),
		  NO_SUCH_DXL_SERVICE("The dxl services does not exist.")
		;

	    private final String message;
	    
	    /**
	     * Getter used to retrieve the message for the Reason instance.
	     */
	    public String getMessage( ) { return this.message; }

		/**
		 * Creates a Reason instance
		 * @param msg
		 */
	    private Reason( String msg ) { this.message = msg; }
		
	}

	/**
	 * Constructor creating an OslcException from a caught Throwable
	 * @param unexpectedThrowable
	 */
	public OslcException(Throwable unexpectedThrowable) {
		// Passing null here throws a NullPointerException from toString() before any OslcException
		// is made.
		this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
	}

	/**
	 * Constructor creating an OslcException from a defined
	 * {@link com.torlavex.festival.oslcservices.oslc.exception.OslcException.Reason 
	 * Reason} and optional context data.
	 * @param reason
	 * @param context
	 */
	public OslcException( Reason reason, Object... context )
	{
		// Without a cause, the varargs go straight through as context with a null throwable.
		this( reason, null, context );
	}

	/**
	 * Constructor for an OslcException from a defined
	 * {@link com.torlavex.festival.oslcservices.oslc.exception.OslcException.Reason 
	 * Reason}, caught Throwable and optional context data.
	 * @param reason
	 * @param throwable
	 * @param context
	 */
	public OslcException( Reason reason, Throwable throwable, Object... context )
	{
		super( reason, throwable, context );
	}

	public Reason getReason( )
	{
		// The cast holds only while every constructor passes a Reason of this enum to the
		// superclass.
		return (Reason)super.reason;
	}

}
