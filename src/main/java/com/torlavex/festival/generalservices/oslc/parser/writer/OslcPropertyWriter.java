/*
 * Receives each property entry, with its nested entries, that the property sub-parser builds.
 */
package com.torlavex.festival.generalservices.oslc.parser.writer;

import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;

public interface OslcPropertyWriter {

  public boolean writeOslcProperties(OslcV2SelectProperty prop);

}
