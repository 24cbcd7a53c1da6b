package com.torlavex.festival.generalservices.exception;

/**
 * This exception is internal. It indicates an unexpected internal processing problem.
 * 
 *  
 */
public class InternalException extends UncheckedException
{
    private static final long serialVersionUID = 3553227866357639964L;


    /**
     * Most reasons take one %1s context argument; the last four take none.
     */
    public static enum Reason implements ReasonInt
    {
        INVALID_GUID("'%1s' is an invalid Guid"),
        INVALID_URN("'%1s' is an invalid URN"),
        INVALID_URI("'%1s' is an invalid URI"),
        INVALID_URN_COMPONENT("'%1s' is an invalid component part for a URN"),
        PROPERTY_FILE_NOT_FOUND("unable to find the property file '%1s'"),
        ERROR_LOADING_CLASS("unable to load class '%1s'"), 
        UNEXPECTED_EXCEPTION("unexpected exception: %1s"), 
        CODE_INVARIANT_VIOLATION("an internal constraint was broken: %1s"), 
        NOT_IMPLEMENTED("This method is not currently implemented: %1s"), 
        CONFIGURATION_ERROR("Configuration error: %1s"),
        OUTPUT_ERROR("IOException while writing: %1s"),
        DISCUSSION_OBJECT_ERROR("An object other that a Document or an object contained by a Document seems to allow Discussions"),
        FAILED_VIEW_LOAD("The selected view (from the given viewguid) could not be found"),
        XML_COMMAND_GENERATION_ERROR("Failed to create the XML command for interop"),
        FAILED_STRING_DECODE("Decode string failed");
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
     * @param unexpectedThrowable */
    public InternalException(Throwable unexpectedThrowable)
    {
        // The throwable's toString fills the %1s placeholder in UNEXPECTED_EXCEPTION.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    };
    
    /**
     * Constructor
     *
     * @param reason
     *            an {@link ReasonInt}
     * 
     * @param context
     *            the message arguments that are supplied in order to exploit
     *            features such as {@link Reason}s with parameterised messages
     */
    public InternalException(Reason reason, Object... context)
    {
        // The cast to Throwable stops the null from being taken as the varargs array.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor for bundling a "reason" with an underlying throwable.
     *
     * @param reason
     *            an {@link ReasonInt}
     * 
     * @param throwable
     *            the underlying throwable
     * @param context
     *            the message arguments that are supplied in order to exploit
     *            features such as {@link Reason}s with parameterised messages
     */
    public InternalException(Reason reason, Throwable throwable, Object... context)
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
        return (Reason)this.reason;
    }

}
