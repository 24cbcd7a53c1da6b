package com.torlavex.festival.generalservices.util;

import java.text.MessageFormat;

/**
 * This class is a central repository for creating,getting and populating context.
 *
 */
public class ContextStringBuilder{

  /**
   * usage: to return a zero length string array
   **/
  private static final String[] EMPTY_STRING_ARRAY = new String[]{};
  /**
   * usage: to return a zero length string used in case of null objects
   **/
  private static final String EMPTY_STRING = "";

  /**
   * This method is for taking objects and converting them to strings and putting all of them into a string array.
   * <br><br>
   * <p>In case of object being null, it is replaced by an empty string.</p>
   * @param context Objects to be sent.
   * @return An array of strings.
   */
  public static String[] populateContext(Object... context){
    // Starts null but every branch below assigns it, so callers never receive null from this
    // method.
    String[] contextArray = null;

    if ( ( context == null ) || ( context.length == 0 ) ){
      // A null or empty varargs call shares one static zero-length array; it cannot be altered by
      // callers because it has no elements.
      contextArray = EMPTY_STRING_ARRAY;
    }
    else{
      String[] contextStrs = new String[context.length];
      for ( int index = 0; index < context.length; index++ ){
        Object obj = context[index];
        if ( obj == null ){
          // A null element is swapped for the empty string before toString, so it never throws and
          // yields "".
          obj = EMPTY_STRING;
        }
        String contextStr = obj.toString();
        // A toString override may return null; it is mapped to "" so the array never holds null
        // entries.
        if ( contextStr == null ){
          contextStr = EMPTY_STRING;
        }
        contextStrs[index] = contextStr;
      }
      contextArray = contextStrs;
    }
    return contextArray;
  }

  /**
   * This method is for making a copy array.
   * <br><br>
   * <p>In case of the string array being null, null is returned.</p>
   * @param context Context to be copied.
   * @return Copied array.
   */
  public static String[] getContext(String[] context){
    if ( context == null ){
      return null;
    }else{
    	// Returns a shallow copy, so callers may replace entries without changing the source
    	// array; the strings themselves are shared.
    	return context.clone();
    }
  }

  /**
   * This method is for getting the context string.
   * <br><br>
   * <p>In case sequence of %#$ are passed as a string, then those are replaced by string values of the passed objects in same order as in the array.</p>
   * <p>If context is null or empty, then the message passed is returned.</p>
   * @param message the probable message.
   * @param context the string array.
   * @return message with context updated in it.
   */
  public static String getMessage(String message, String[] context){
    if ( ( context != null ) && ( context.length > 0 ) ){
      // The message must use String.format specifiers such as %s or %1$s; a null message with a
      // non-empty context is passed straight to String.format.
      message = String.format(message, (Object[])context);
    }
    return message;
  }

  /**
   * This method is for getting the context string.
   * <br><br>
   * <p>In case of the message being null, null is returned.</p>
   * <p>In case sequence of {#} are passed as a string, then those are replaced by string values of the passed objects in same order as in the array.</p>
   * <p>If context is null or empty, then the message passed is returned.</p>
   * @param message the probable message.
   * @param context the string array.
   * @return message with context updated in it.
   */
  public static String getResourceBundleMessage(String message, String[] context){
    if ( ( message != null ) && ( context != null ) && ( context.length > 0 ) ){
      // MessageFormat uses {0}, {1} placeholders and treats single quotes as escapes, so a message
      // like "it's {0}" loses the quote and leaves {0} unfilled.
      message = MessageFormat.format(message, (Object[])context);
    }
    return message;
  }  
}
