package com.torlavex.festival.redirector.filter;

/**
 * String Utility class.
 */
public class StringUtil {
}
