package com.torlavex.festival.generalservices.oslc.parser.writer;

/**
 * Receiver for prefix=URI pairs read from an oslc.prefix parameter.
 */
public interface OslcPrefixWriter {

  /***
   * 
   * @param prefix without '=' sign
   * @param value an URI
   */
  public void writePrefixTerm(String prefix, String value);
  
}
