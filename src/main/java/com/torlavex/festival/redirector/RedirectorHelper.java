package com.torlavex.festival.redirector;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides methods needed by the {@link RedirectorServlet}.
 */
public class RedirectorHelper
{
  /**
   * Static and shared across threads; the helper has no other state.
   */
  protected static final Logger logger = LogManager.getLogger(RedirectorHelper.class);

  /**
   * Making a dwa url based on the original http servlet request
   * @param request the original request
   * @param requestQueryString the query string to append to the url.
   * @return the correct url for the dwa, based on the url that handled the original request.
   * @throws MalformedURLException
   */
  public static String makeDwaUrl(HttpServletRequest request, String requestQueryString) throws MalformedURLException
  {
    URL prefixURL = new URL(request.getScheme(), request.getServerName(), request.getServerPort(),  "/dwa");
    String dwaPrefix = prefixURL.toString();
    // The query string is appended with "?" straight after "/dwa", with no trailing slash.
    StringBuffer buffer = new StringBuffer(dwaPrefix.trim());
    appendAllrequestParameters(buffer, requestQueryString);
    return buffer.toString();
  }

  /**
   * Appends all the parameters contained in the query string to the buffer.
   * @param buffer The buffer to append to.
   * @param requestQueryString The query string containing the request parameters.
   */
  public static void appendAllrequestParameters(StringBuffer buffer, String requestQueryString)
  {
    // Null or empty query strings add nothing, not even "?".
    if (requestQueryString != null && requestQueryString.length() > 0)
    {
      // Only one leading "&" is removed; "&&a=1" still yields "?&a=1".
      if(requestQueryString.startsWith("&")) {
        requestQueryString = requestQueryString.substring(1, requestQueryString.length());
      }
      
      buffer.append('?');
      buffer.append(requestQueryString);
    }
  }
  
  /**
   * Ensures that the doors request contains all mandatory
   * parameters which are required to be present in a doors url.
   * The "version" and "prodID" parameters are placed first, using
   * default values if they are missing, followed by the view
   * parameter (if any) and then all other parameters.
   * Parameters which are not of the form "key=value" are dropped.
   * IMPORTANT - url parameters are case sensitive - so this
   * means that this method will add a default value to the
   * doors query string if the required parameter is missing,
   * even if the parameter exists but with different casing,
   * such as "VERSION=2".
   * @param requestQueryString The original query string in the request.
   * May be empty but not null.
   * @return The reordered query string including any missing, mandatory
   * doors parameters.
   * @throws NullPointerException if the original query string is null.
   */
  public static String appendMandatoryDoorsRequestParameters(String requestQueryString)
  {
    // Logged before throwing so the failure shows in the log even if a caller swallows the
    // exception.
    if (requestQueryString == null)
    {
      logger.error("Unable to process parameters because the request query string is null.");
      throw new NullPointerException("Unable to process parameters because " +
      "the request query string is null.");
    }
    
    final String PARAM_TOKEN = "&";
    final String KEY_VALUE_TOKEN = "=";
    final String DEFAULT_VERSION_PARAM = "version=2";
    final String DEFAULT_PROD_ID_PARAM = "prodID=0";
    String versionParam = DEFAULT_VERSION_PARAM;
    String prodIdParam = DEFAULT_PROD_ID_PARAM;
    String viewIdParam = null;
    StringBuilder otherParams = new StringBuilder();

    // An empty input gives one empty fragment, which is skipped, so the result is
    // "version=2&prodID=0".
    String[] paramFragments = requestQueryString.split(PARAM_TOKEN);
    
    for (String fragment : paramFragments)
    {
      // split drops trailing empty strings, so "a=" gives length 1 and is dropped, while "a=b=c"
      // gives 3 and is dropped too.
      String[] param = fragment.split(KEY_VALUE_TOKEN);
      // We allow parameters of the form a=b only
      if(param.length == 2)
      {
        // If we have required parameters present,
        // add them in the order required
        if(param[0].equals("version"))
        {
          // A repeated key keeps only the last value.
          versionParam = fragment;
        }
        else if (param[0].equals("prodID"))
        {
          prodIdParam = fragment;
        }
        else if (param[0].equals("doors.view") || param[0].equals("view"))
        {
          // Rename parameter 'doors.view' to 'view'
          fragment = fragment.replace("doors.view", "view");
          // Only the first "doors.view" is a key; replace also changes any "doors.view" in the
          // value.
          viewIdParam = fragment;
        }
        else
        {
          // Add nonrequired parameters to the end of the query string after
          // all required parameters
          if(otherParams.length() > 0)
          {
            // Other parameters keep their original relative order.
            otherParams.append(PARAM_TOKEN);
            otherParams.append(fragment);
          }
          else
          {
            otherParams.append(fragment);
          }
        }
      }
      else
      {
        // If we get here, then the original request contains a param
        // of the form "a=b=c" or "a"
        logger.info("Skipping adding param [" + fragment + 
                      "] because it does not contain a key/value pair.");
      }
    }
    
    // Build the query string with the doors parameters in a fixed order
    StringBuilder queryString = new StringBuilder();
    // Order is fixed: version, prodID, view, then the rest; e.g. "x=1&prodID=5" becomes
    // "version=2&prodID=5&x=1".
    queryString.append(versionParam);
    queryString.append(PARAM_TOKEN);
    queryString.append(prodIdParam);
    if(viewIdParam != null && viewIdParam.length() > 0)
    {
      queryString.append(PARAM_TOKEN);
      queryString.append(viewIdParam);
    }
    if(otherParams.length() > 0)
    {
      queryString.append(PARAM_TOKEN);
      queryString.append(otherParams.toString());
    }
    
    if(logger.isTraceEnabled())
    {
      logger.trace("Appending mandatory doors parameters for [" +
      requestQueryString + "] produced [" +
      queryString.toString() + "]");
    }
    
    return queryString.toString();
  }

  /**
   * Making a doors url based on the original request query string
   * @param requestQueryString the original query string in the request. Must not be null.
   * @return the correct url for doors, based on the query string and the configuration
   * @throws ConfigurationException if the DOORS url prefix is not configured.
   */
  public static String makeDoorsUrl(String requestQueryString) throws ConfigurationException
  {
    // Re-read on every call, so a new prefix in the file takes effect only after a restart.
    Configuration configuration = Configuration.getInstance();
    String doorsPrefix = configuration.getProperty(Configuration.Parameter.DOORS_URL_PREFIX);
    // An empty or missing prefix is treated as not configured.
    if (null == doorsPrefix || doorsPrefix.length() == 0)
    {
      throw new ConfigurationException("DOORS location not known - must be set in configuration");
    }
    // The prefix is used as written, so it needs its own trailing slash before the query.
    StringBuffer buffer = new StringBuffer(doorsPrefix.trim());
    
    // Put the parameters into the order expected by Doors.
    requestQueryString = appendMandatoryDoorsRequestParameters(requestQueryString);
    
    // The rebuilt query string is never empty, so a "?" is always appended.
    appendAllrequestParameters(buffer, requestQueryString);
    return buffer.toString();
  }
}
