package com.torlavex.festival.generalservices.exception;

/**
 * This exception is internal. It indicates a problem logging in and opening a
 * DWA session.
 * 
 *  
 */
public class LoginException extends UncheckedException
{

    private static final long serialVersionUID = 2329246195315316798L;


    /**
     * None of these messages has a placeholder, so any context arguments are not shown in them.
     */
    public static enum Reason implements ReasonInt
    {
        CERTIFICATE_NOT_FOUND("Unable to find the preauthenticated certificate"),
        IN_SESSION_LOGIN_FAILED("Authentication failed for this operation"),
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
    public LoginException(Throwable unexpectedThrowable)
    {
        // Wraps any throwable, and its toString is passed as context.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    };
    
    /**
     * Constructor
     *
     * @param reason */
    public LoginException(Reason reason, Object... context)
    {
        // A null cause is passed through the constructor that takes a cause.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     *
     * @param reason */
    public LoginException(Reason reason, Throwable throwable,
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
