package com.torlavex.festival.redirector;

/**
 * Thrown when the redirector configuration cannot be read, created or written, or is invalid.
 */
public class ConfigurationException extends Exception {

  /**
   * A checked exception, so callers that touch the configuration must handle or declare it.
   */
  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message) {
    super(message);
  }

  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
