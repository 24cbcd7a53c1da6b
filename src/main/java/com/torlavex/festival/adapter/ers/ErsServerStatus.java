package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;

/**
 * Server status class intended to carry server-sent information about status of a command.  May inspect its children.
 */
class ErsServerStatus
  implements ErsConstants, ServerStatus {
  static final long serialVersionUID = 1L;
  /**
   * Map of arbitrary name-value pairs sent along with the command response.
   */
  private HashMap<String, Object> context = new HashMap<>();
  
  private String  exceptionName = "";
  
  private String statID = "";
  
  private String statMsg = "";
  
  private String status = "";
  
  /**
   * Fails through assertElement unless the iterator is positioned on a status element.
   */
  public static ErsServerStatus create( XmlResultIterator ri ) {
    ri.assertElement(Element.STATUS);
    return new ErsServerStatus(ri);
  }
  
  /**
   * Return context sent by the server.
   *
   *@return Object value of the named context key.  Null if not there.
   */
  public Object getContextValue ( String key ) {
    return context.get(key);
  }
  /**
   * Return an empty string or the fully qualified java class name of the exception thrown by the server, as sent by
   * the server.
   */
  public String getExceptionName() {
    return exceptionName;
  }
  
  /**
   * Return the status id.  This string is defined and determined by the ERS server, and when additional information is
   * passed by the server, another query has to be resolved to have more details about what has happen.
   */
  public String getStatId() {
    return statID;
  }
  
  /**
   * Return the Reason that an exception occured, if any.  This operates like getStatId() but binds the information
   * to one of the ServerException Reasons.
   */
  public ServerException.Reason getExceptionReason() {
    return ServerException.Reason.getReason(getStatId());
  }
  
  /**
   * Return the user-presentable status message.  Human language varies.
   */
  public String getStatMsg() {
    return statMsg;
  }
  
  /**
   * Return the textual status code of the last server status passed back.  This code is a constant string.
   */
  public String getStatus() {
    return status;
  }
  
  /**
   * Return whether or not the last ERS request attempt successfully executed.
   */
  public boolean isSuccess() {
    // Comparison is exact and case-sensitive; a missing status attribute yields "" and so false.
    return getStatus().equals("Success");
  }
  
  /**
   * Attributes are read before children because the status-set branch tests the exception reason
   * taken from the status id attribute.
   */
  private ErsServerStatus( XmlResultIterator ri ) {
    readAttributes(ri);
    readChildren(ri.getChildIterator());
  }
  
  /**
   * Entries lacking a name or a value are dropped silently rather than stored with a null.
   */
  private void addToContext( XmlResultIterator ri ) {
    // Get the name
    String name = ri.getAttribute(Attribute.NAME);
    if (name == null) {
      return;
    }
    
    // get the value
    Object value = ri.getAttribute(Attribute.VALUE);
    if (value != null) {
      context.put(name, value);
    }
  }
  
  private void clear() {
    status = "";
    statID = "";
    statMsg = "";
    exceptionName = "";
    context.clear();
  }
  
  private void readAttributes( XmlResultIterator ri ) {
    setStatus(ri.getAttribute(Attribute.STATUS));
    setStatID(ri.getAttribute(Attribute.STATUS_ID));
    setStatMsg(ri.getAttribute(Attribute.STATUS_MSG));
    setExceptionName(ri.getAttribute(Attribute.EXCEPTION_NAME));
  }
  
  private void readChildren( XmlResultIterator ri ) {
    while (ri.hasElement()) {
      switch (Element.getElement(ri.getElementName())) {
        case CONTEXT:
          addToContext(ri);
          break;
        
        case STATUS_SET:
          // When the server reports that it failed to handle an exception, the nested status
          // inside the status set replaces everything read so far, including context, so callers
          // see the inner failure.
          if (getExceptionReason() == ServerException.Reason.FAILED_TO_HANDLE_EXCEPTION) {
            XmlResultIterator nestedStatus = ri.getChildIterator();
            if (Element.getElement(nestedStatus.getElementName()) == Element.STATUS) {
              clear();
              readAttributes(nestedStatus);
              readChildren(nestedStatus.getChildIterator());
              // Returning here stops scanning the outer siblings; any context after the status set
              // is not read.
              return;
            }
          }
          break;
      }
      ri.getNext();
    }
  }
  
  /**
   * Null attributes become empty strings, so getters never return null.
   */
  private void setExceptionName( String exceptionName ) {
    if (exceptionName == null) {
      this.exceptionName = "";
    }
    else {
      this.exceptionName = exceptionName;
    }
  }
  
  private void setStatID( String statID ) {
    if (statID == null) {
      this.statID = "";
    }
    else {
      this.statID = statID;
    }
  }
  
  private void setStatMsg( String statMsg ) {
    if (statMsg == null) {
      this.statMsg = "";
    }
    else {
      this.statMsg = statMsg;
    }
  }
  
  private void setStatus( String status ) {
    if (status == null) {
      this.status = "";
    }
    else {
      this.status = status;
    }
  }
}
