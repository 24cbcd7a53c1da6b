package com.torlavex.festival.redirector;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.globalisation.LocaleResolver;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * @threadsafety This class is immutable via convention.
 * The localeResolver attribute is volatile and it is set in the init method
 * so this attribute will always be safely published.
 * The USER_LOCALE static field is never changed after the static initialiser runs so that is immutable.
 * All methods use the ServletRequest reference so any other state would have to be per instance anyway.
 */
@ImmutableByConvention
public class LocaleResolverFilter implements Filter
{
  /**
   * Written once in init() and only read per request; volatile makes the value set in init()
   * visible to request threads.
   */
  private volatile LocaleResolver localeResolver; //set in init()
  /** The name of the {@link LocaleResolver} spring bean in the global
   * application context.
   */
  private static final String LOCALE_RESOLVER_BEAN_NAME = "localeResolver";
  /**
   * Public so that other classes can access the same session attribute
   */
  public static final String USER_LOCALE = "userLocale";

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
      // Resolve the user's locale once per session and store it in the session
      HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
      // getSession() creates a session if there is none, so every request through this filter ends
      // up with one.
      Object userLocaleAttr = httpServletRequest.getSession().getAttribute(USER_LOCALE);
      // The locale is resolved only on a session's first request; later changes to the browser's
      // locale are ignored until a new session.
      if (null == userLocaleAttr)
      {
        Locale locale = localeResolver.resolveLocale(httpServletRequest);
        // The key is public so the servlet reads the same attribute; two concurrent first requests
        // may both resolve, and the last write wins.
        httpServletRequest.getSession().setAttribute(USER_LOCALE, locale);
      }
      filterChain.doFilter(servletRequest, servletResponse);
    }

  public void init(FilterConfig filterConfig) throws ServletException
  {
    ApplicationContext applicationContext = WebApplicationContextUtils
        .getWebApplicationContext(filterConfig.getServletContext());
    // Throws if the bean is missing or not a LocaleResolver, so the filter fails at start-up, not
    // on a request.
    localeResolver = (LocaleResolver) applicationContext.getBean(LOCALE_RESOLVER_BEAN_NAME);
  }

  /**
   * No resources are held, so there is nothing to release.
   */
  public void destroy()
  {
  }
}
