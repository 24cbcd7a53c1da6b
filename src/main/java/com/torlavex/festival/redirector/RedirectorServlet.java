package com.torlavex.festival.redirector;

import com.torlavex.festival.globalisation.ICUMessageSource;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * This servlet handles redirection requests from the browser. It:
 * <ul>
 * <li>Reads the "urn" and "action" http parameters.
 * <li>If there are no parameters then the user is shown the page where
 *     the saved selection may be reset.
 * <li>If there is an "urn" parameter then check if the user has set any preferences.
 *     If there are no preferences then direct him/her to the screen where
 *     he/she can select a preference.
 * <li>If there are preferences then redirect the page to the selected application view.
 *     Provide a link on this page, in case something goes wrong and
 *     the user wants to manually redirect to the application.
 * </ul>
 */
public class RedirectorServlet extends HttpServlet implements Servlet
{
  /**
   * Static and shared by every request thread.
   */
  protected static final Logger logger = LogManager.getLogger(RedirectorServlet.class);
 
  private static final long serialVersionUID = 1L;

  // The web resources that setup sub path
  private static final String REDIRECTOR_SUB_PATH = "/redirector/";  
  private static final String RESET_SELECTION_PAGE = "/template.jsp?page=resetselection.jsp";
  private static final String SELECT_APPLICATION_PAGE = "/template.jsp?page=selectapp.jsp";
  private static final String REDIRECT_PAGE = "/template.jsp?page=redirect.jsp";
  
  // Parameters for the page attributes
  private static final String DESTINATION_URL = "DESTINATION_URL";
  private static final String PREFERRED_APPLICATION_NAME = "PREFERRED_APPLICATION_NAME";
  private static final String UPDATE_SELECTION_URL = "UPDATE_SELECTION_URL";
  private static final String UNKNOWN_PARAMETERS = "UNKNOWN_PARAMETERS";
  private static final String ORIGINAL_QUERY_STRING = "ORIGINAL_QUERY_STRING";

  // Parameter values for action
  private static final String RESET_ACTION = "reset";
  private static final String REDIRECT_ACTION = "redirect";
  
  // Parameters for the HTTP cookie
  private static final String PREFERRED_APPLICATION_COOKIE_NAME = "PREFERRED_APPLICATION";
  /**
   * 31,536,000 seconds, ignoring leap years.
   */
  private static final int COOKIE_MAX_AGE_SECONDS = 60*60*24*365; // 1 year

  /**
   * Set before any forward so the JSPs write their output in UTF-8.
   */
  private static final String RESPONSE_ENDODING = "UTF-8";
  
  // The types of application to handle in the request  
  public static final String DOORS = "DOORS";
  public static final String DWA = "DWA";
  
  /**
   * The name of the {@link ICUMessageSource} spring bean in the global
   * application context.
   */
  private static final String FESTIVAL_MESSAGE_SOURCE_BEAN_NAME = "messageSource";
  /**
   * Assigned once in init() and only read afterwards.
   */
  private ICUMessageSource messageSource;

  /* 
   * (non-Javadoc)
   * @see javax.servlet.Servlet#init()
   */
  public void init() throws ServletException
  {
    ApplicationContext applicationContext = WebApplicationContextUtils
        .getWebApplicationContext(getServletContext());
    this.messageSource = (ICUMessageSource) applicationContext.getBean(FESTIVAL_MESSAGE_SOURCE_BEAN_NAME);
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try
    {
      response.setCharacterEncoding(RESPONSE_ENDODING);
      
      // May be null if the request did not pass through LocaleResolverFilter.
      Locale locale = (Locale) request.getSession().getAttribute(LocaleResolverFilter.USER_LOCALE);
      Cookie preferredApplicationCookie = findPreferredApplicationCookie(request);
      String urnParam = request.getParameter("urn");
      String actionParam = request.getParameter("action");
      // Holds the query string saved when the select-application page was shown, for use by the
      // later "redirect" action.
      String originalQueryStringParam = (String)request.getSession().getAttribute(ORIGINAL_QUERY_STRING);
    
      boolean noUrn = urnParam == null || urnParam.length() == 0;
      boolean noAction = actionParam == null || actionParam.length()==0;
      // With no parameters at all, the reset page is shown whatever cookie or session state
      // exists.
      boolean noParams = !request.getParameterNames().hasMoreElements();
    
      // Case1: Display the reset selection page if the user does not provide any request parameters
      if (noParams)
      {
        String preferredApplicationName;
        if(preferredApplicationCookie == null)
        {
      	  preferredApplicationName = null;
        }
        else
        {
          preferredApplicationName = getPreferredApplicationName(preferredApplicationCookie.getValue(), locale);
        }
        request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
        // The cookie is also stored as an attribute by findPreferredApplicationCookie; this sets
        // it again, null when absent.
        request.setAttribute(PREFERRED_APPLICATION_COOKIE_NAME, preferredApplicationCookie);
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( RESET_SELECTION_PAGE);
        dispatcher.forward(request, response);
        return;
      }
    
      // Case2: Auto redirect with a preferred application
      if( !noUrn )
      {
        String preferredApplicationName;        
        String destinationUrl;

        Configuration config = Configuration.getInstance();
        final boolean doorsEnabled = config.getBooleanProperty(Configuration.Parameter.DOORS_ENABLE);
        final boolean dwaEnabled = config.getBooleanProperty(Configuration.Parameter.DWA_ENABLE);
        
        boolean manuallyProvideDwaLink = false;
        // When only one application is enabled, the cookie and the action parameter are ignored.
        if(doorsEnabled && !dwaEnabled)
        {
          preferredApplicationName = DOORS;
          // Unlike the preferred-application path, the urn prefix is not rewritten here.
          destinationUrl = RedirectorHelper.makeDoorsUrl(request.getQueryString());
          // False here means no update-selection link, since there is nothing else to choose.
          doRedirect(request, response, preferredApplicationName, destinationUrl, manuallyProvideDwaLink);
          return;
        }
        else if(!doorsEnabled && dwaEnabled)
        {
          preferredApplicationName = DWA;
          destinationUrl = RedirectorHelper.makeDwaUrl(request, request.getQueryString());
          doRedirect(request, response, preferredApplicationName, destinationUrl, manuallyProvideDwaLink);
          return;
        }
        else if(!doorsEnabled && !dwaEnabled)
        {
          // Mapped to 503 by the catch at the end of doGet.
          throw new ConfigurationException("Invalid redirector configuration.  No destination application enabled.");
        }
        
        // If we get here, then both DOORS and DWA are enabled.
        
        // Case2a: No action given - redirect to the saved preferred application,
        // or display the select application page if there is none
        if( noAction )
        {
          if (null != preferredApplicationCookie)
          {
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( REDIRECT_PAGE);
            // The cookie value comes from the client; an unknown value makes
            // makeUrlForPreferredApplication throw IllegalArgumentException, answered with 400.
            String preferredApplication = preferredApplicationCookie.getValue();
           
            destinationUrl = makeUrlForPreferredApplication(request, preferredApplication, request.getQueryString(), response);
            if (null == destinationUrl)
            {
              // makeUrlForPreferredApplication either returns a URL or throws, so with its current
              // code this branch is not reached.
              return;
            }
            preferredApplicationName = getPreferredApplicationName(preferredApplication, locale);
            request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
            request.setAttribute(DESTINATION_URL, destinationUrl);
            request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH);
            dispatcher.forward(request, response);
            return;
          }
          else
          {
            // Saved in the session because the select page's "redirect" request carries its own
            // parameters, not the original ones.
            request.getSession().setAttribute(ORIGINAL_QUERY_STRING, request.getQueryString());
          
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( SELECT_APPLICATION_PAGE);
            dispatcher.forward(request, response);
            return;
          }
        }
        
        // Case2b: Redirect to a specified application
        if ( REDIRECT_ACTION.equals( actionParam ) )
        {
          // Only "true", in any case, remembers the choice.
          boolean rememberSelectionParam = Boolean.valueOf( request.getParameter( "rememberSelection") ).booleanValue();
          String applicationParam = request.getParameter( "application"); // either DOORS or DWA
          
          if(rememberSelectionParam)
          {
            // Added before the URL is built, so an unknown application is still stored in the
            // cookie even though this request then fails.
            Cookie cookie = new Cookie(PREFERRED_APPLICATION_COOKIE_NAME, applicationParam);
            cookie.setMaxAge(COOKIE_MAX_AGE_SECONDS);
            response.addCookie(cookie);
          }
          
          // Uses the saved session query string; if none was saved it is null and the DOORS branch
          // throws IllegalArgumentException.
          destinationUrl = makeUrlForPreferredApplication(request, applicationParam, originalQueryStringParam, response);
          if(null != destinationUrl)
          {
            preferredApplicationName = getPreferredApplicationName(applicationParam, locale);
            request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
            request.setAttribute(DESTINATION_URL, destinationUrl);
            request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH);
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( REDIRECT_PAGE);
            dispatcher.forward(request, response);
          }
          return;
        }
      }
       
      // Case2c: are we removing the saved selection ?
      if ( RESET_ACTION.equals( actionParam ) )
      {
      	if(null != preferredApplicationCookie)
      	{
      	  // A max age of zero tells the browser to delete the cookie.
      	  preferredApplicationCookie.setMaxAge(0);
          response.addCookie(preferredApplicationCookie);
      	}      	 
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( RESET_SELECTION_PAGE );
        dispatcher.forward(request, response);
        return;
      }
      
      // Case2d: did we get unexpected request params?
      if(request.getParameterNames() != null && request.getParameterNames().hasMoreElements())
      {
        // Any request reaching here has at least one parameter, since the no-parameter case
        // returned earlier.
        request.setAttribute(UNKNOWN_PARAMETERS, true);
      }
      RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( RESET_SELECTION_PAGE );
      dispatcher.forward(request, response);
      return;
    }
    catch(ConfigurationException ce)
    {
      // Raw message: unlike the 400 path below it is not HTML-escaped.
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ce.toString());
    }
    catch(IllegalArgumentException iae)
    {
      // Escaped because the message can echo the application name sent by the client.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, HtmlUtils.htmlEscape(iae.toString()));
    }
  }

  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // POST is handled exactly like GET.
    doGet(request, response);
  }

  /**
   * Forwards the request to the redirect page for the given application.
   * @param request the HTTP servlet request object.
   * @param response the HTTP servlet response object.
   * @param preferredApplicationName
   * @param destinationUrl
   * @param showUpdateSelectionLink
   * @throws IOException
   * @throws ServletException
   */
  private void doRedirect(HttpServletRequest request, HttpServletResponse response, final String preferredApplicationName, final String destinationUrl, final boolean showUpdateSelectionLink) throws IOException,
  ServletException
  {
    request.setAttribute(PREFERRED_APPLICATION_NAME, preferredApplicationName);
    request.setAttribute(DESTINATION_URL, destinationUrl);
    // Both current callers pass false, so the update-selection link is never set through this
    // method.
    if(showUpdateSelectionLink)
    {
    	request.setAttribute(UPDATE_SELECTION_URL, request.getContextPath() + REDIRECTOR_SUB_PATH);
    }
    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher( REDIRECT_PAGE);
    
    if(logger.isDebugEnabled())
    {
      logger.debug("Forwarding to redirection url [" + destinationUrl + "] to application [" + preferredApplicationName + "]");
    }
    dispatcher.forward(request, response);
  }
  
  /** Get the locale-sensitive name of selected application
   * @param preferredApplicationParam either "DOORS" or "DWA"
   * @param locale the user's desired locale.
   * @return the locale-sensitve name that the user understands for the specified parameter,
   * or an empty string if it is unknown.
   */
  private String getPreferredApplicationName(final String preferredApplicationParam, Locale locale)
  {
    String applicationName = null;
    
    // Case-sensitive; "doors" yields the empty name.
    if(DOORS.equals(preferredApplicationParam))
    {
      applicationName = this.messageSource.getMessage( RedirectorGlobalisationKey.APPLICATION_NAME_DOORS, locale);
    }
    else if (DWA.equals(preferredApplicationParam))
    {
      applicationName = this.messageSource.getMessage( RedirectorGlobalisationKey.APPLICATION_NAME_DWA, locale);
    }
    
    // Unknown applications or missing messages give "" so the page never gets a null name.
    if(applicationName == null)
    {
      applicationName = "";
    }
    
    if(logger.isTraceEnabled())
    {
      logger.trace("Getting preferred application name [" + applicationName + "]");
    }

    return applicationName;
  }

  /**
   * Makes a URL for the application requested. 
   * @param request The original request from the client.
   * @param preferredApplication Either DOORS or DWA.  
   * Case sensitive.
   * @param requestQueryString The original query string 
   * request by the client.
   * @param httpServletResponse 
   * @return the full url that may be used for redirection,
   * including the query string.
   * @throws IOException if there is a problem writing to the response.
   * @throws ConfigurationException if the configuration properties
   * are not set.
   * @throws IllegalArgumentException if the application name is unknown.
   */
  private String makeUrlForPreferredApplication(HttpServletRequest request, String preferredApplication, String requestQueryString, HttpServletResponse httpServletResponse) throws IOException, ConfigurationException
  {
    String destinationUrl = null;

    if(logger.isDebugEnabled())
    {
      logger.debug("Using query string [" + requestQueryString + "] to make the url for application name [" + preferredApplication + "]");
    }
    
    if(DWA.equals(preferredApplication))
    {
      destinationUrl = RedirectorHelper.makeDwaUrl(request, requestQueryString);
      if(logger.isDebugEnabled())
      {
        logger.debug("The DWA url is [" + destinationUrl + "]");
      }
    }
    else if (DOORS.equals(preferredApplication))
    {
      // Replace the 'urn:rational' urn prefix with 'urn:torlavex' for doors
      if (null == requestQueryString)
      {
        throw new IllegalArgumentException("No original query string available for application \"" + preferredApplication + "\"");
      }
      requestQueryString = requestQueryString.replaceAll("urn=urn:rational", "urn=urn:torlavex");
      
      destinationUrl = RedirectorHelper.makeDoorsUrl(requestQueryString);
      if(logger.isDebugEnabled())
      {
        logger.debug("The Doors url is [" + destinationUrl + "]");
      }
    }
    else
    {
      // doGet answers this with 400.
      throw new IllegalArgumentException("Illegal application name in request: \"application=" + preferredApplication + "\"");
    }
    return destinationUrl;
  }

  /**
   * Finds the users preferred application cookie.
   * @param httpServletRequest The servlet request object
   * which is used to get the cookie from.
   * @return the cookie which holds the preferred application 
   * or null if the cookies does not exist. 
   */
  protected Cookie findPreferredApplicationCookie(HttpServletRequest httpServletRequest)
  {
    // getCookies() returns null when the request carries none.
    Cookie[] cookies = httpServletRequest.getCookies();
    if (null != cookies)
    {
      for (Cookie cookie : cookies)
      {
        if (PREFERRED_APPLICATION_COOKIE_NAME.equals(cookie.getName()))
        {
          // Side effect: the found cookie is also stored as a request attribute for the pages.
          httpServletRequest.setAttribute(PREFERRED_APPLICATION_COOKIE_NAME, cookie);
          // The first matching cookie wins when several share the name.
          return cookie;
        }
      }
    }
    return null;
  }
}
