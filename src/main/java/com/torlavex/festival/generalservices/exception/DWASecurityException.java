/*
 * Unchecked exception for unexpected security failures, such as a rejected CSRF token, built from
 * a Reason of this class with an optional cause and context values and read back through
 * getReason.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * This exception indicates an unexpected security exception in the DWA
 * implementation
 */
public class DWASecurityException extends UncheckedException
{

    private static final long serialVersionUID = -7256354617809459675L;

    public static enum Reason implements ReasonInt
    {
        INVALID_CSRF_TOKEN("The CSRF token is invalid: %1s"),
        UNEXPECTED_EXCEPTION("unexpected exception: %1s");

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
     */
    public DWASecurityException(Throwable unexpectedThrowable)
    {
        // Wraps any throwable as UNEXPECTED_EXCEPTION with its toString text as context; a null
        // argument throws NullPointerException before delegation.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    }

    /**
     * Constructor
     * 
     * @param reason
     */
    public DWASecurityException(Reason reason, Object... context)
    {
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     * 
     * @param reason
     */
    public DWASecurityException(Reason reason, Throwable throwable, Object... context)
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
        // The cast relies on each constructor passing one of this class's Reason values upward.
        return (Reason)this.reason;
    }
}
