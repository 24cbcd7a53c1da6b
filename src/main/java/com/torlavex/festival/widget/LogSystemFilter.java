package com.torlavex.festival.widget;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;
import com.torlavex.festival.generalservices.PublicContextHolder;
import com.torlavex.festival.generalservices.logging.LogContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 *
 * Sets up the LogContext using information from the HTTPServletRequest.
 * This is just a wrapper to the Log System: it does not perform any other logic.
 * Filter will ensure the LogContext is cleared by calling {@link PublicContextHolder#clear()}.
 *
 */
public class LogSystemFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		String clientLogId = ((HttpServletRequest) request).getHeader("CLIENT_LOG_ID");

		// RequestLogHelper must store REQUEST_ID before the attribute is read below.
		RequestLogHelper.setRequestId(request);
		String requestId = (String) ((HttpServletRequest) request).getAttribute("REQUEST_ID");

		// getSession() creates a session if there is none, so every filtered request ends up with
		// one.
		LogContext logContext = new LogContext(clientLogId, ((HttpServletRequest) request).getSession().getId(), requestId);
		PublicContextHolder.setLogContext(logContext);
		try {
			chain.doFilter(request, response);
		} finally {
			// Always clear the thread local so that the context does not leak
			// into another request served by the same thread.
			PublicContextHolder.clear();
		}

	}

}
