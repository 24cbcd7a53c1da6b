/*
 * Unchecked exception for errors made by the caller, such as null or invalid parameters, bad
 * session state or identifiers that cannot be resolved. Unlike the other exception classes here it
 * has no constructor taking only a throwable, so each instance names a specific Reason; both
 * constructors reach the superclass with that reason, an optional cause and context values.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * This exception is internal. It indicates an invalid method call, an incorrect
 * or missing parameter, or a call in an invalid state. These errors are all the
 * fault of the caller.
 * 
 *  
 */
public class InvalidMethodException extends UncheckedException
{

    private static final long serialVersionUID = -1698800806030778156L;


    public static enum Reason implements ReasonInt
    {
        NULL_PARAMETER("attempt to call a method with a null parameter"),
        /**
         * INVALID_PARAMETER takes two context values, and the lookup and logging-id reasons take
         * one or two, matching their %1s and %2s placeholders.
         */
        INVALID_PARAMETER("invalid parameter: %1s, %2s"),
        INVALID_SESSION_STATE("the session is in an invalid state for the operation"),
        INVALID_CONTEXT("invalid or corrupt context for restore operation"),
        INVALID_CREDENTIALS("incomplete or invalid credentials"),
        CANNOT_FIND_URL_FOR_REPID("cannot resolve URL from repository identifier: '%1s'"),
        CANNOT_FIND_URL_FOR_URN("cannot resolve URL from URN: '%1s'"),
        CANNOT_FIND_URN_FOR_REPID("cannot resolve URN from repository identifier: '%1s'"),
        CANNOT_FIND_URN_FOR_NAME("cannot resolve URN from friendly name: '%1s'"),
        CANNOT_FIND_REPOSITORYID_FOR_DATABASE("cannot find the repository for database: '%1s'"),
        CANNOT_FIND_BROKER_NAME_FOR_REPOSITORY("cannot find the broker name for repository: '%1s'"),
        CANNOT_FIND_DATABASE_FOR_URN("cannot find the databaseId for URN: '%1s'"),
        INVALID_CLIENT_LOGGING_ID("Id '%1s' does not conform to pattern: '%2s'"),
        NO_REPOSITORY_AVAILABLE("no repository configured, or cannot connect to a repository"),
        INVALID_SESSION_LOGGING_ID("Invalid session Id: '%1s'"),
        ATTACHMENT_NOT_FOUND("attachment not available: '%1s'"),
        OPERATION_NOT_PERMITTED_IN_PACKAGE("operation not permitted for package: '%1s'");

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
     * @param reason
     */
    public InvalidMethodException(Reason reason, Object... context)
    {
        // The cast makes null the cause, so callers without a cause land on the three-argument
        // constructor.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     *
     * @param reason
     */
    public InvalidMethodException(Reason reason, Throwable throwable, Object... context)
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
        // The cast relies on both constructors passing a value of this Reason enum to the
        // superclass.
        return (Reason)this.reason;
    }

}
