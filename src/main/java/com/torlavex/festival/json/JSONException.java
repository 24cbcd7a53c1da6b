package com.torlavex.festival.json;

import com.torlavex.festival.generalservices.exception.UncheckedException;

/**
 * Thrown by the {@link JSONWriter} when the JSON it is asked to write is not well formed, or when
 * writing fails.
 */
public class JSONException extends UncheckedException {

    /**
     * Kept fixed, so that exceptions serialised with this class can still be read after the class
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each reason carries the fixed text reported for it through getMessage.
     */
    public enum Reason implements UncheckedException.ReasonInt {
        UNEXPECTED_ERROR("Unexpected error whilst writing JSON"),
        UNEXPECTED_PARSE_ERROR("The JSON written is not well formed"),
        UNEXPECTED_OUTPUT_START("JSON output must start with an object or an array"),
        UNEXPECTED_OBJECT("An object or array was started where a key is expected"),
        OBJECT_KEY_NOT_CLOSED("An object key has no value"),
        UNEXPECTED_END_OF_ARRAY("An array was ended when it was not open"),
        UNEXPECTED_END_OF_OBJECT("An object was ended when it was not open"),
        FLUSH_ALREADY_CALLED("The JSON has already been flushed"),
        CANNOT_VALIDATE_IN_STAREM_MODE("JSON written in stream mode cannot be validated");

        private final String message;

        Reason(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    public JSONException(Reason reason) {
        super(reason);
    }

    public JSONException(Reason reason, Throwable cause) {
        super(reason, cause);
    }

    /**
     * For unexpected failures, e.g. of the underlying writer.
     */
    public JSONException(Throwable cause) {
        // The cause's text becomes the detail of the message; a null cause throws
        // NullPointerException here.
        super(Reason.UNEXPECTED_ERROR, cause, cause.toString());
    }

    public Reason getReason() {
        // The cast holds for instances made here, since every constructor of this class passes a
        // Reason of this enum.
        return (Reason) reason;
    }
}
