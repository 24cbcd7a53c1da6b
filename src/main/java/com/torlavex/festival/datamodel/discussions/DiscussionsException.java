package com.torlavex.festival.datamodel.discussions;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Thrown if there is an error during the execution of a 
 * Discussions operation.
 */
public class DiscussionsException 
extends UncheckedException {

    /**
     * Fixed serialization version; changing it makes previously serialized instances of this
     * exception unreadable.
     */
    public static final long serialVersionUID = 1L;

    /**
     * A {@link UncheckedException.ReasonInt} instance for use with
     * {@link DiscussionsException} instances.
     */
    public static enum Reason 
    implements 
    UncheckedException.ReasonInt {
        DISCUSSIONS_REPOSITORY_RESPONSE_EMPTY                   ("The response from Discussions repository was empty"),
        /**
         * Placeholders are positional format specifiers, so the context array must supply message
         * then code in that order.
         */
        DISCUSSIONS_REPOSITORY_ERROR                            ("Error received from repository message=<%1s> code=<%2s>"),
        /**
         * Expects three context values in order: user, username, owner.
         */
        NOT_OWNER_OF_DISCUSSION                                 ("Not owner of discussion: user=<%1s>, username=<%2s>, owner=<%3s>"),
        NO_OPERATION_XML                                        ("No Discussions operation XML found"),
        /**
         * Expects the class name first and the constructor second.
         */
        CANNOT_INSTANTIATE_CLASS                                ("Cannot create an instance of <%1s> using the Guid-only constructor <%2s>"),
        OPERATION_NOT_FOUND                                     ("An implementation of an operation could not be found <%1s>"),
        ALREADY_OPEN_ERROR                                      ("The discussion is already open."),
        ALREADY_CLOSED_ERROR                                    ("The discussion is already closed."),
        DISCUSSION_CLOSED_ERROR                                 ("The discussion is closed."),
        INVALID_ON_REMOVED_MODULE                               ("The operation is invalid on a deleted or purged module."),
        INSUFFICENT_PRIVILEGES_TO_ADD_DISCUSSION                ("The current user has insufficent privileges to add a discussion."),
        INSUFFICENT_PRIVILEGES_TO_ADD_COMMENT                   ("The current user has insufficent privileges to add a comment."),
        /**
         * The single context value is the Guid that could not be found.
         */
        DISCUSSION_NOT_FOUND                                    ("The discussion denoted by the Guid <%1s> cannot be found - it may have been deleted"),
        UNEXPECTED_EXCEPTION                                    ("Unexpected exception"),
        ;


        /**
         * Enum data element
        */
        private final String message;

        /**
         * Constructor for enum.
         */
        private Reason(String message) {
            this.message = message;
        }

        /**
         * We need to implement the {@link UncheckedException.ReasonInt#getMessage()} method
         */
        @Override
        public String getMessage() {
            return message;
        }
    }


    /**
     * Constructs an instance of <code>DiscussionsException</code>.
     *
     * @param reason the reason
     */
    public DiscussionsException(Reason reason) {
        super(reason);
    }

    /**
     * Constructs an instance of <code>DiscussionsException</code>.
     *
     * @param unexpectedThrowable An unexpected throwable.
     */
    public DiscussionsException(Throwable unexpectedThrowable) {
        // Wraps any throwable as UNEXPECTED_EXCEPTION with its toString as the only context value;
        // a null throwable fails here with a NullPointerException before the superclass is
        // reached.
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, new Object[] {unexpectedThrowable.toString()});
    }

    /**
     * Constructs an instance of <code>DiscussionsException</code>.
     *
     * @param reason the reason
     * @param context the context
     */
    public DiscussionsException(Reason reason, Object... context) {
        // The cast picks the three-argument constructor; without it the call would resolve back to
        // this varargs constructor.
        this(reason, (Throwable)null, context);
    }   

    /**
     * Constructs an instance of <code>DiscussionsException</code>.
     *
     * @param reason the reason
     * @param throwable an inner exception
     * @param context the context
     */
    public DiscussionsException(Reason reason, Throwable throwable, Object... context) {
        super(reason, throwable, context);
    }

    /**
     * Returns the reason
     *
     * @return the reason
     */
    public Reason getReason() {
        // The cast holds because every constructor of this class passes a Reason of this enum to
        // the superclass.
        return (Reason) super.reason;
    }
}
