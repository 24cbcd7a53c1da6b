package com.torlavex.festival.attachments;

/**
 * Carries the HTTP status that handleRequest sends through sendError.
 */
class HttpStatusException extends Exception
{
    /** Version identifier */
    static final long serialVersionUID = 1L;

    private final int httpStatusCode;

    /**
     * Constructor.
     * @param statusCode The HTTP status code which should be returned
     * @param message The message associated with the error
     */
    public HttpStatusException(int statusCode, String message)
    {
        super(message);
        this.httpStatusCode = statusCode;
    }

    /**
     * Getter for the HTTP status code which should be returned.
     * @return The HTTP status code
     */
    public int getHttpStatusCode()
    {
        return httpStatusCode;
    }

}
