package com.torlavex.festival.generalservices.exception;

/**
 * This exception indicates a licensing problem, such as an expired, unavailable
 * or missing licence, or a package that does not allow the requested access.
 * 
 *  
 */
public class DWALicensingException extends UncheckedException
{

    private static final long serialVersionUID = 1L;


    /**
     * The %1s placeholder in UNRECOGNISED_PACKAGE_REQUESTED takes the first context argument.
     */
    public static enum Reason implements ReasonInt
    {        
        EXPIRED_LICENCE(
                "Licence server reported license is expired"),
        LICENCE_UNAVAILABLE(
                "Requested licence is unavailable"),
        LICENCE_NOT_FOUND(
                "Requested Licence cannot be found"),
        ILLEGAL_PACKAGE_ACCESS(
                "Current User Package does not allow access to this functionality"),
        UNRECOGNISED_PACKAGE_REQUESTED(
                "The package requested has not been recognised by the system: '%1s'"),
        UNKNOWN_LICENSING_EXCEPTION(
                "Unknown exception from licensing library"),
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
    public DWALicensingException(Throwable unexpectedThrowable)
    {
        // Wraps any throwable, and its toString is passed as context even though this message has
        // no placeholder.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    };
    
    /**
     * Constructor
     *
     * @param reason */
    public DWALicensingException(Reason reason, Object... context)
    {
        // The cast to Throwable picks the overload that takes a cause, with no cause given.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     *
     * @param reason */
    public DWALicensingException(Reason reason, Throwable throwable,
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
        // This cast holds because every constructor accepts only this class's Reason.
        return (Reason)this.reason;
    }
}
