package com.torlavex.festival.generalservices.exception;

/**
 * This exception is internal. It indicates a problem accessing environment
 * information or a problem interpreting environment configuration information.
 * 
 *  
 */
public class ConfigurationException extends UncheckedException
{

    private static final long serialVersionUID = 1L;


    /**
     * The %Ns placeholders are filled, in order, from the constructor's context arguments.
     */
    public static enum Reason implements ReasonInt
    {
        UNKNOWN_INTEROP_VERSION("Unable to determine the Interop version."),
        INVALID_INTEROP_VERSION(
                "Invalid Interop version.  Expected '%1s' but found '%2s' on host '%3s'"),
        UNEXPECTED_EXCEPTION("Unexpected exception");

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
    public ConfigurationException(Throwable unexpectedThrowable)
    {
        // UNEXPECTED_EXCEPTION has no placeholder, so the toString argument passed here does not
        // appear in its message.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    };
    
    /**
     * Constructor
     *
     * @param reason */
    public ConfigurationException(Reason reason, Object... context)
    {
        // The cast to Throwable keeps the call away from the varargs-only overload.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     *
     * @param reason */
    public ConfigurationException(Reason reason, Throwable throwable,
            Object... context)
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
