package com.torlavex.festival.redirector;

import com.torlavex.festival.globalisation.ICUResourceBundleMessageSource;

import java.net.URI;

/**
 * Message source for this Service.
 */
public class RedirectorResourceBundleMessageSource extends ICUResourceBundleMessageSource
{
  /**
   * The URI scheme used for the external resource bundle location. 
   */
  private static final String URI_FILE_SCHEMA_LITERAL = "file";
  
  /**
   * @param resourceBundleLocations the bundles in the class path to load.
   */
  public RedirectorResourceBundleMessageSource(String[] resourceBundleLocations)
  {
    // The bundle locations are passed unchanged to the parent class.
    super(resourceBundleLocations);
  }

  /* (non-Javadoc)
   * @see com.torlavex.festival.globalisation.ICUResourceBundleMessageSource#getExternalResourceBundleLocations()
   */
  public URI[] getExternalResourceBundleLocations() throws Exception
  {
    // The three-argument URI constructor quotes illegal characters in the path, such as spaces,
    // and the directory ends with a separator.
    return new URI[] {new URI(URI_FILE_SCHEMA_LITERAL, Configuration.getInstance().getExternalLanguagesResourcesDirectory(), null) };
  }
}
