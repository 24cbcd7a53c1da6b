/*
 * Unchecked exception that carries a Reason enum value with an optional cause and context objects,
 * all handed to the UncheckedException superclass; getReason casts the stored reason back to this
 * enum.
 */
package com.torlavex.festival.concurrency;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Class to encapsulate any exceptional concurrency cases
 */
public class ConcurrencyException
        extends UncheckedException {

    static final long serialVersionUID = 1L;

    public enum Reason
            implements UncheckedException.ReasonInt {
        UNEXPECTED_EXCEPTION("Unexpected exception"),
        ATTEMPTED_TO_OBTAIN_WRITE_LOCK_UNDER_READ_LOCK("A thread has attempted to obtain a write lock under a read lock");

        private final String message;

        private Reason(String message) {

            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

    }

    public ConcurrencyException(Reason reason) {
        super(reason);
    }

    public ConcurrencyException(Throwable unexpectedThrowable) {
        // Wraps an unexpected throwable as both cause and context text; a null argument fails with
        // NullPointerException at toString().
        this(Reason.UNEXPECTED_EXCEPTION, unexpectedThrowable, unexpectedThrowable.toString());
    }

    public ConcurrencyException(Reason reason, Object... context) {
        // The cast picks the three-argument constructor, so null becomes the cause rather than a
        // context element.
        this(reason, (Throwable) null, context);
    }

    public ConcurrencyException(Reason reason, Throwable throwable, Object... context) {
        super(reason, throwable, context);
    }

    public Reason getReason() {
        return (Reason) reason;
    }

}
