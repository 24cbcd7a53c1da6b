package com.torlavex.festival.generalservices.exception;

/**
 * This exception is internal. It indicates a problem accessing information from
 * a DXL Service.
 * 
 * 
 */
public class DxlServiceException extends UncheckedException
{

    private static final long serialVersionUID = 1L;


    /**
     * DXL_SERVICE_NOT_FOUND expects the service name as its first context argument.
     */
    public static enum Reason implements ReasonInt
    {
        DXL_SERVICE_NOT_FOUND("The DXL Service [%1s] was not found"),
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
    public DxlServiceException(Throwable unexpectedThrowable)
    {
        // The toString argument given here is not used by the UNEXPECTED_EXCEPTION message.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    };
    
    /**
     * Constructor
     *
     * @param reason */
    public DxlServiceException(Reason reason, Object... context)
    {
        // A null cause is passed through the overload that takes a cause.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     *
     * @param reason */
    public DxlServiceException(Reason reason, Throwable throwable,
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
