package com.torlavex.festival.redirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

/**
 * This class represents the configuration for this Doors Redirector service.
 * It implements the Singleton design pattern. Thus
 * only one instance of this class is allowed per JVM. All access to the Configuration
 * is done through the static method {@link #getInstance()}.
 */
public class Configuration
{
  /**
   * Prefix for DOORS resource paths; nothing in this class reads it.
   */
  public static final String DOORS_RESOURCE_URL_PREFIX = "/resource";

  /**
   * Every constant is written to the file with its default when the file is created or its key is
   * missing, so a new constant reaches existing installations on the next start.
   */
  public enum Parameter
  {
    /** The beginning of all DOORS urls.
     *  It must have a trailing forward slash (e.g. "doors://myhost.example:36677/") */
    DOORS_URL_PREFIX("doors.url.prefix", "doors://MY_DOORS_DATABASE_HOSTNAME:36677/"),
    /** A flag indicating if DOORS should be displayed on the select app page. */
    DOORS_ENABLE("doors.enable", "true"),
    /** A flag indicating if DWA should be displayed on the select app page. */
    DWA_ENABLE("dwa.enable", "true");

    private final String keyName;
    private final String defaultValue;

    private Parameter(String keyName, String defaultValue)
    {
      this.keyName = keyName;
      this.defaultValue = defaultValue;
    }
  }

  /**
   * Guarded by the class lock taken in getInstance(); a failed construction leaves it null so the
   * next call tries again.
   */
  private static Configuration instance = null; // one instance per VM; created lazily in getInstance()
  private Properties properties;
  private static final String FESTIVAL_HOME_ENV_NAME = "FESTIVAL_HOME";
  private static final String FESTIVAL_HOME_SYSTEM_PROPERTY_NAME = "festival.home";
  private static final String URI_FILE_SEPERATOR = "/";
  private static final String CONFIG_FILE_NAME = "config/doorsRedirector.properties";
  private static final String EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY_NAME = "languages/";
  private static final String COMMENT_BASE = "Configuration written: ";
  private final String fullConfigFileName;
  private final String festivalHomeDirName;

  /**
   * Get the single instance of this class. If the instance has not been created it will be created.
   * @return the instance of this class.
   * @throws ConfigurationException if there is a problem reading/creating the configuration data files.
   */
  public static synchronized Configuration getInstance() throws ConfigurationException
  {
    if (instance == null)
    {
      instance = new Configuration();
    }
    return instance;
  }

  /**
   * This constructor will use an embedded {@link Properties} object to load
   * the configuration from file.  If the configuration file does not exist it
   * will be created using the default values defined in the {@link Parameter} enum.
   * If the configuration file does exist it will be checked for any missing
   * configuration values.  If any missing values are found the defaults defined
   * in the {@link Parameter} enum will be added to the configuration file.
   */
  private Configuration() throws ConfigurationException
  {
    // the system property takes precedence; fall back to the environment variable if it is not set
    final String envValue_festivalHome = System.getenv(FESTIVAL_HOME_ENV_NAME);
    // If neither the system property nor the environment variable is set, the later read returns
    // null and a ConfigurationException is thrown.
    final String sysPropValue_festivalHome = System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME);
    if (null == sysPropValue_festivalHome && envValue_festivalHome != null)
    {
      // store the environment variable in the java property
      System.setProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME, envValue_festivalHome);
    }
    
    // now get the required system property
    final String envValue = System.getProperty(FESTIVAL_HOME_SYSTEM_PROPERTY_NAME);
    if (null == envValue)
    {
      throw new ConfigurationException("Neither the system property " + FESTIVAL_HOME_SYSTEM_PROPERTY_NAME
          + " nor the environment variable " + FESTIVAL_HOME_ENV_NAME + " is set", (Throwable) null);
    }
    // A value ending in the platform separator is kept as is; otherwise "/" is appended, so
    // "C:\\fest" on Windows becomes "C:\\fest/".
    if( envValue.length() >= 1 && envValue.charAt( envValue.length() -1 ) == File.separatorChar )
    {
      festivalHomeDirName = envValue;
    }
    else 
    {
    	festivalHomeDirName = envValue + URI_FILE_SEPERATOR;
    }
    // For example "/opt/fest/" gives "/opt/fest/config/doorsRedirector.properties".
    fullConfigFileName = festivalHomeDirName + CONFIG_FILE_NAME;
    try
    {      
      File configFile = new File(fullConfigFileName);
      // Checked before creation so that a new file, which already holds every default, is not
      // scanned for missing entries.
      boolean configFileExists = configFile.exists();      
      if (!configFileExists)
      {
        // Writes the file through setProperty; if the config directory does not exist this fails
        // as "Cannot find configuration file".
        createDefaultConfigFile();
      }
      InputStream inStream = new FileInputStream(configFile);
      // Replaces the Properties built by createDefaultConfigFile, so the values in use are always
      // those read back from the file.
      properties = new Properties();
      // loadFromXML closes the stream when it returns
      properties.loadFromXML(inStream);
      
      if(configFileExists)
      {
    	// Each missing key is stored at once, so the file may be rewritten once per missing
    	// parameter.
    	addMissingConfigurationEntries();
      }
    }
    catch (FileNotFoundException fnfe)
    {
      // FileNotFoundException is caught before IOException because it is a subclass; the order of
      // these catches matters.
      throw new ConfigurationException("Cannot find configuration file: " + fullConfigFileName, fnfe);
    }
    catch (InvalidPropertiesFormatException ipfe)
    {
      // Malformed XML is reported apart from other read failures; it too must precede the
      // IOException catch.
      throw new ConfigurationException("Invalid configuration file content: " + fullConfigFileName, ipfe);
    }
    catch (IOException ioe)
    {
      throw new ConfigurationException("Cannot load configuration file: " + fullConfigFileName, ioe);
    }
  }

  /**
   * Creates a default configuration file.
   * @throws ConfigurationException if there is a problem writing the file.
   */
  private void createDefaultConfigFile() throws ConfigurationException
  {
    this.properties = new Properties();
    Parameter[] allParameters = Parameter.values();
    for (Parameter param:allParameters)
    {
      // Each call rewrites the whole file, so after the loop the file holds every parameter with
      // its default.
      setProperty(param, param.defaultValue);
    }
  }

  /**
   * Checks the current configuration file for missing configuration entries.
   * If there are any missing entries this method will add them using
   * the default values as defined in the {@link Parameter} enum.
   * @throws ConfigurationException if there is a problem writing to the file.
   */
  private void addMissingConfigurationEntries() throws ConfigurationException
  {
    Parameter[] allParameters = Parameter.values();
    for (Parameter param:allParameters)
    {
      // Only absent keys count; a key present with an empty value is left as is.
      if(null == properties.getProperty(param.keyName))
      {
    	setProperty(param, param.defaultValue);
      }
    }
  }
  
  /**
   * Get the value of the desired configuration parameter.
   * @param key the {@link Parameter} to retrieve.  Must not be null.
   * @return the value of the parameter or null if it is
   * not in the internal {@link Properties} object.
   */
  public synchronized String getProperty(Parameter key)
  {
    // Synchronized with setProperty so a read never overlaps a write to the shared Properties.
    return properties.getProperty(key.keyName);
  }

  /**
   * Get the value of the desired configuration parameter.
   * @param key the {@link Parameter} to retrieve.  Must not be null.
   * @return the boolean value of the parameter or false
   * if it is not in the internal {@link Properties} object.
   */
  public boolean getBooleanProperty(Parameter key)
  {
    String property = getProperty(key);
    // Only "true", in any case, gives true; a missing key, an empty value or "yes" gives false.
    boolean value = Boolean.valueOf(property).booleanValue();
    return value;
  }
  
  /**
   * Set the desired configuration parameter.
   * Note: when this method is called the {@link #properties}
   * collection is updated and stored in the configuration file.
   * @param key the {@link Parameter} to set.  Must not be null.
   * @param value the new value for the parameter.  Must not be null.
   * @throws ConfigurationException if there is a problem writing to the file.
   */
  public synchronized void setProperty(Parameter key, String value) throws ConfigurationException
  {
    // The in-memory value changes before the write, so if writing fails the new value stays in
    // effect but is not on disk.
    properties.setProperty(key.keyName, value);
    try
    {
      //Use a new File to ensure we always have the correct file path.
      File configFile = new File(fullConfigFileName);
      // Truncates the existing file at once; a failure during storeToXML can leave it empty or
      // partial.
      OutputStream outStream = new FileOutputStream(configFile);

      // add the comment
      String comment = COMMENT_BASE + new Date();
      
      try
      {
        properties.storeToXML(outStream, comment);
      }
      finally
      {
        // Closed in finally so the file handle is released even when storeToXML throws.
        outStream.close();
      }
    }
    catch (FileNotFoundException fnfe)
    {
      throw new ConfigurationException("Cannot find configuration file: " + fullConfigFileName, fnfe);
    }
    catch (IOException ioe)
    {
      throw new ConfigurationException("Cannot write configuration file: " + fullConfigFileName, ioe);
    }
  }

  /**
   * Get the full path to the folder containing external language resources.
   * @return a fully qualified folder name corresponding to
   * "FESTIVAL_HOME/languages/".
   * Never returns null.
   */
  public String getExternalLanguagesResourcesDirectory()
  {
	// Builds on the already slash-terminated home, e.g. "/opt/fest/" gives "/opt/fest/languages/".
	return festivalHomeDirName + EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY_NAME;
  }

}
