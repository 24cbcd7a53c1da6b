/*
 * Defines the unchecked exception for adapter failures: a Reason constant supplies the message
 * text, and both constructors hand the reason, an optional cause and any context values to
 * UncheckedException.
 */
package com.torlavex.festival.adapter.baseadapter.exception;

import com.torlavex.festival.generalservices.exception.UncheckedException;

public class AdapterException extends UncheckedException {

  private static final long serialVersionUID = 6767951170736041939L;

  public enum Reason implements ReasonInt {
    COMMUNICATION_ERROR("communication error"),
    NO_CONNECTION("no connection available to server"),
    INVALID_URL("invalid URL for host server connection: '%1s'"),  // %1s - URL
    UNKNOWN_ATTRIBUTE_TYPE_RECEIVED("unknown fundamental attribute type received: '%1s'"),  // %1s - attribute type
    UNKNOWN_BASE_KIND_TYPE_RECEIVED("unknown base kind type received: '%1s'"),  // %1s - base kind
    UNEXPECTED_BASE_KIND_TYPE_RECEIVED("unexpected base kind type received: '%1s'"),  // %1s - base kind
    UNEXPECTED_SERVER_RESPONSE("unexpected response from Server"),
    /**
     * As with the other '%1s' messages, one context value is expected, here the operation name.
     */
    UNSUPPORTED_SERVER_OPERATION("Operation '%1s' not supported by this Adapter"),
    CANNOT_CONVERT_URN_TO_GUID("cannot convert URN '%1s' to Guid"),
    CANNOT_CONVERT_GUID_TO_URN("cannot convert Guid '%1s' to URN"),
    VIEW_NOT_AVAILABLE("The specified view is not available")
    
    ;
    
    private final String message;
    
    private Reason(String message) {
      this.message = message;
    }
    
    public String getMessage() {
      return message;
    }

  }
  

  public AdapterException(Reason reason, Object... context) {
    // Delegates with a null cause, so only the reason and context values are passed on.
    this(reason, null, context);
  }

  public AdapterException(Reason reason, Throwable throwable, Object... context) {
    super(reason, throwable, context);
  }
  
  public Reason getReason() {
    // Both constructors accept only a Reason, so the stored reason can be cast back to that type.
    return (Reason)super.reason;
  }
  

}
