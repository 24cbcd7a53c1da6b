package com.torlavex.festival.redirector;

import com.torlavex.festival.globalisation.GlobalisationKey;

/**
 * This enum type defines the unique types of messages that can be localized.
 * This is implemented by enumeration type so that we are constrained
 * at compile time to pass valid values.
 */
public enum RedirectorGlobalisationKey implements GlobalisationKey
{
  /**
   * Constant names serve as message keys, so renaming one breaks lookups of that message.
   */
  APPLICATION_NAME_DOORS,
  APPLICATION_NAME_DWA,
  BUILD_NUMBER,
  REDIRECTOR_SERVICE_TITLE,
  OPEN_IN_DOORS,
  OPEN_IN_DWA,
  OPENING_IN_APPLICATION,
  REMEMBER_SELECTION,
  UNKNOWN_PARAMETERS,
  RESET_SELECTION,
  DWA_NOT_AVAILABLE,
  OPEN_IN_DOORS_OPTION,
  AUTOMATIC_REDIRECT,
  AUTOMATIC_REDIRECT_LINK_LABEL,
  UPDATE_SELECTION_LINK_LABEL,
  UPDATE_SELECTION,
  RESET_PREFERENCES_HEADING,
  NO_PREFERENCES_SET,
  CURRENT_PREFERRED_APPLICATION,
  PREFERRED_APPLICATION_RESET,
  VERSION,
  DWA_COPYRIGHT;
}
