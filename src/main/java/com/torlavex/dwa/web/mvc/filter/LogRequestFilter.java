/*
 * Logs each request at trace or debug level, after forcing UTF-8 decoding, and then always passes
 * it down the filter chain. init turns a comma-separated init parameter into a set of servlet-path
 * prefixes that both log methods check before writing. Because both log methods loop over that
 * set, init must run before doFilter. When trace is on, only the fuller trace message is written
 * and the debug one is never produced.
 */
package com.torlavex.dwa.web.mvc.filter;

import static com.torlavex.dwa.web.mvc.filter.RequestLogHelper.*;

import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogRequestFilter implements Filter {

    private static final String URL_PREFIXES_TO_SKIP_PARAM = "urlPrefixesToSkip";
	/**
	 * Stays null until init runs; afterwards holds the servlet-path prefixes whose requests are
	 * left out of the log.
	 */
	private Set<String> urlPrefixesToSkip = null;
	protected static final Logger logger = LogManager.getLogger(LogRequestFilter.class);
	
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
        // The encoding only takes effect if it is set before any parameter is read, because the
        // container decodes parameters once.
        try {
        	//hack if encoding isnt set when retrieving parameters
            servletRequest.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogSystem.error(this.getClass(), "Invalid Encoding from Http Request");
        }
        //dont delete - this will retrieve all params from the request
		servletRequest.getParameterNames();

        // Reading the parameter names just above, right after setting UTF-8, makes the container
        // parse them with that encoding before anything downstream reads them.
        if(logger.isTraceEnabled()) {
        	logRequestTrace(servletRequest);
        }
        else if(logger.isDebugEnabled()){
        	logRequestDebug(servletRequest);
        }
		
		// The request goes on whatever the log level and whether or not it was logged.
		filterChain.doFilter(servletRequest, servletResponse);
	}

	private void logRequestTrace(ServletRequest request) {
		// The whole message is concatenated before the skip check, so it is built even for
		// requests that end up skipped or are not HTTP requests.
		String logMsg =  getRequestMethod(request)
				+ getRequestId(request)
				+ getSessionId(request)
				+ getScheme(request)
				+ getRequestHeader(request, "accept")
				+ getRequestCookies(request)
				+ getSessionAttributes(request)
				+ getRequestHeader(request, "Referer")
				+ getRequestHeader(request, "user-agent")
				+ getRequestAttributes(request)
				+ getRequestContentType(request)
				+ getRequestQueryString(request)
				+ getRequestUri(request)
				+ getRequestParams(request)
				+ getRequestHeaders(request)
				+ getServletPath(request)
				+ getRequestUrl(request); 
		// Only HTTP requests can be logged, since the skip check needs the servlet path; any other
		// request is left out of the log.
		if(request instanceof HttpServletRequest) {
			String url = ((HttpServletRequest)request).getServletPath();
			boolean isLogged = true;
			//filtering urls which we dont want to log
			for (String urlToSkip : urlPrefixesToSkip) {
				// A path is skipped when it starts with any configured prefix, e.g. prefix /static
				// skips both /static/app.js and /staticfile.
				if(url.startsWith(urlToSkip)){
					isLogged = false;
					break;
				}
			}
			if(isLogged){
				logger.trace(logMsg);
			}
		}		
	}

	private void logRequestDebug(ServletRequest request) {
		
		// Shorter than the trace message: it has one named cookie instead of all cookies, and no
		// session attributes, full header dump or request attributes.
		String logMsg = getRequestMethod(request)
				+ getRequestId(request)
				+ getSessionId(request)
				+ getScheme(request)
				+ getRequestHeader(request, "accept") 
				+ getRequestCookie(request, "Jsa_Session_Identity")
				+ getSessionId(request)
				+ getRequestContentType(request)
				+ getRequestParams(request)
				+ getRequestQueryString(request)
				+ getRequestUrl(request);
		if(request instanceof HttpServletRequest) {
			String url = ((HttpServletRequest)request).getServletPath();
			boolean isLogged = true;
			//filtering urls which we dont want to log
			for (String urlToSkip : urlPrefixesToSkip) {
				if(url.startsWith(urlToSkip)){
					isLogged = false;
					break;
				}
			}
			if(isLogged){
				logger.debug(logMsg);
			}
		}
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// A missing init parameter gives an empty set, so every HTTP request is logged.
		urlPrefixesToSkip = getUrlPrefixesToSkip(filterConfig.getInitParameter(URL_PREFIXES_TO_SKIP_PARAM));
	}

	/**
	 * Splits on commas without trimming, so "/a, /b" gives "/a" and " /b", and the second never
	 * matches a path starting with a slash; repeated prefixes collapse into one set entry.
	 */
	private Set<String> getUrlPrefixesToSkip(String prefixes) {
		String TOKEN = ",";
		Set<String> urlSet = new HashSet<>();
		if(prefixes == null){
			return urlSet;
		}
		String[] urlFragments = prefixes.split(TOKEN);
		List<String> urlList = Arrays.asList(urlFragments);
		urlSet.addAll(urlList);
		return Collections.unmodifiableSet(urlSet);
	}

	@Override
	public void destroy() {
		// NOOP		
	}

}
