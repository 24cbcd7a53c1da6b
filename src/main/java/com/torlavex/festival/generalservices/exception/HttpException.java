/*
 * Unchecked exception for malformed, forbidden or unsupported HTTP requests, tagged with a Reason
 * whose message may take up to two context values. The other constructors chain into the
 * three-argument one, which passes reason, cause and context to the superclass, and getReason
 * returns the reason with this enum's type.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * This exception is an HTTP exception. It indicates an invalid request occurred.
 * 
 * 
 */
public class HttpException extends UncheckedException
{

    private static final long serialVersionUID = 1L;


    /**
     * Messages with both %1s and %2s, such as UNSUPPORTED_REQUEST_METHOD, expect two context
     * values in order, here the rejected method and then the permitted ones.
     */
    public static enum Reason implements ReasonInt
    {
        BAD_REQUEST("The request is not well-formed"),
        BAD_REQUEST_PART("The request [%1s] is not well-formed"),
        ETAG_MISMATCH("The etag is out of date or is invalid"),
        FORBIDDEN("The request is not allowed"),
        INVALID_MIME_TYPE("The mime type is invalid."),
        INVALID_PROPERTY("The property [%1s] is invalid or missing"),
        INVALID_REQUEST("The request [%1s] is invalid."),
        NOT_ACCEPTABLE_MEDIA_TYPE("The media type [%1s] is not acceptable for this request. Possibly expected media type [%2s]."),
        UNEXPECTED_EXCEPTION("Unexpected exception"),
        NOT_FOUND("The resource was not found"),
        NOT_FOUND_PART("The resource identified by part [%1s] was not found"),
        UNKNOWN_MIME_TYPE("The mime type [%1s] is unknown."),
        UNSUPPORTED_MEDIA_TYPE("The media type [%1s] is unsupported. Possibly expected media type [%2s]."),
        UNSUPPORTED_REQUEST("The request is not supported."),
        UNSUPPORTED_REQUEST_METHOD("Http request method [%1s] is not allowed.  Permitted request methods are: [%2s]."),
        URL_HANDLING_EXCEPTION("The url caused a processing error");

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

    /**
     * Constructor
     * 
     * @param unexpectedThrowable
     */
    public HttpException(Throwable unexpectedThrowable)
    {
        // Wraps any throwable as UNEXPECTED_EXCEPTION with its toString text as context; a null
        // argument throws NullPointerException here.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
    };

    /**
     * Constructor
     * 
     * @param reason
     */
    public HttpException(Reason reason, Object... context)
    {
        // The null cause is cast so that the call goes to the three-argument constructor, not back
        // into this varargs one.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     * 
     * @param reason
     */
    public HttpException(Reason reason, Throwable throwable, Object... context)
    {
        super(reason, throwable, context);
    }

    /**
     * Get the reason
     * 
     * @return the reason
     */
    public Reason getReason()
    {
        // The cast relies on every constructor passing a value of this Reason enum to the
        // superclass.
        return (Reason)this.reason;
    }

}
