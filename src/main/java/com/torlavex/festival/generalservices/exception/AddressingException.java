/*
 * Unchecked exception for failures while addressing an object, carrying one of a fixed set of
 * reasons whose messages may hold placeholders such as <%1s>. Every constructor reaches the
 * superclass with a value of this Reason enum, optionally with a cause and context values meant
 * for those placeholders, and getReason reads that reason back with its own type.
 */
package com.torlavex.festival.generalservices.exception;

/**
 * This exception is internal. It indicates an internal processing problem when
 * addressing an object in the DWA.
 * 
 * 
 */
public class AddressingException extends UncheckedException
{

    public static final long serialVersionUID = 1L;


    /**
     * Messages with %1s or %2s expect that many context values, in that order; the rest expect
     * none.
     */
    public static enum Reason implements ReasonInt
    {
        DBID_CANNOT_BE_NULL("dbid value cannot be null"),
        PROD_ID_CANNOT_BE_NULL("prodID value cannot be null"),
        VERSION_CANNOT_BE_NULL("version value cannot be null"),
        SCHEME_NOT_SUPPORTED("Scheme <%1s> not supported."),
        BASELINED_DATA_NOT_SUPPORTED("URLs referencing baselined data not supported."),
        DATABASE_ID_NOT_RECOGNISED("Database id: <%1s> not recognised."),
        UNEXPECTED_EXCEPTION("Unexpected exception: <%1s>"),
        URL_SCHEMA_VERSION_NOT_RECOGNISED("URL schema <%1s> not recognised - <%2s>"),
        PRODUCT_ID_NOT_RECOGNISED("Product ID <%1s> not supported - <%2s>"),
        FOLDER_URL_NOT_SUPPORTED("Folder destination type not supported."),
        DATABASE_URL_NOT_SUPPORTED("Database destination type not supported."),
        LINKMODULE_URL_NOT_SUPPORTED("Link module destination type not supported."),
        CONTAINER_ID_NOT_FOUND("Container with id <%1s> not found in the repository."),
        DOCUMENT_GUID_EXPECTED("A Document Guid was expected."),
        INVALID_ABSOLUTE_NO("The Absolute Number provided was invalid."),
        COULD_NOT_MAKE_URI("Could not make a valid URI with the given values. <%1s>"),
        RESOURCE_TYPE_UNEXPECTED("Expecting resource type <%1s> but found <%2s>."),
        OPTED_IN_MISMATCH("The module was not appropriate for the request. Should the module be opted in/out?");
                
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
    public AddressingException(Reason reason)
    {
        // A call with only a reason binds here rather than to the varargs constructor, and hands
        // the superclass no cause or context.
        super(reason);
    }

    /**
     * Constructor
     */
    public AddressingException(Throwable unexpectedThrowable)
    {
        // Wraps any throwable as UNEXPECTED_EXCEPTION, with its toString text as the single
        // context value; a null argument throws NullPointerException here, before the superclass
        // runs.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable
                .toString());
    };

    /**
     * Constructor
     * 
     * @param reason
     */
    public AddressingException(Reason reason, Object... context)
    {
        // The cast makes the null plainly the cause, so this delegates to the three-argument
        // constructor.
        this(reason, (Throwable)null, context);
    }

    /**
     * Constructor
     * 
     * @param reason
     */
    public AddressingException(Reason reason, Throwable throwable, Object... context)
    {
        super(reason, throwable, context);
    }

    /**
     * Get the reason
     * 
     * @return and Exception Reason
     */
    public Reason getReason()
    {
        // The cast relies on every constructor here giving the superclass a value of this Reason
        // enum.
        return (Reason)this.reason;
    }

}
