/*
 * Logs a one-line summary of each Spring MVC request twice: once before the handler runs and once
 * after the request completes. Each phase has its own configurable set of URI prefixes whose
 * requests are skipped. The fields of each line come from RequestLogHelper.
 */
package com.torlavex.dwa.web.mvc.interceptor;

import com.torlavex.dwa.web.mvc.filter.RequestLogHelper;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class LogRequestInterceptor implements HandlerInterceptor {

	private static final Logger logger = LogManager.getLogger(LogRequestInterceptor.class);

	private Set<String> preHandleUrlPrefixesToSkip;
	private Set<String> afterCompletionUrlPrefixesToSkip;

	/**
	 * Returns the pre-handle skip set, the counterpart of setPreHandleUrlPrefixesToSkip.
	 */
	public Set<String> getUrlPrefixesToSkip() {
		return preHandleUrlPrefixesToSkip;
	}

	public void setPreHandleUrlPrefixesToSkip(Set<String> preHandleUrlPrefixesToSkip) {
		this.preHandleUrlPrefixesToSkip = preHandleUrlPrefixesToSkip;
	}

	public Set<String> getAfterCompletionUrlPrefixesToSkip() {
		return afterCompletionUrlPrefixesToSkip;
	}

	public void setAfterCompletionUrlPrefixesToSkip(Set<String> afterCompletionUrlPrefixesToSkip) {
		this.afterCompletionUrlPrefixesToSkip = afterCompletionUrlPrefixesToSkip;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

		// Checking the level first avoids building the long concatenated message when it would not
		// be written.
		if (logger.isTraceEnabled()) {
			String uri = request.getRequestURI();

			boolean isLogged = true;
			// A null set logs every URI. Matching uses startsWith, so the prefix "/static" also
			// skips "/staticfiles/a.css".
			if (preHandleUrlPrefixesToSkip != null) {
				for (String urlToSkip : preHandleUrlPrefixesToSkip) {
					if (uri.startsWith(urlToSkip)) {
						isLogged = false;
						break;
					}
				}
			}

			if (isLogged) {

				// The elapsed time is padded to width 8 and the session id to width 35, so the
				// columns line up across log lines.
				String logMsg = RequestLogHelper.paddingString(RequestLogHelper.getElapsedTotalTime(request), 8, ' ')
						+ RequestLogHelper.getRequestId(request)
						+ RequestLogHelper.paddingString(RequestLogHelper.getSessionId(request), 35, ' ') + RequestLogHelper.getRequestUri(request)
						+ RequestLogHelper.getServletPath(request) + RequestLogHelper.getRequestHeader(request, "accept")
						+ RequestLogHelper.getRequestContentType(request) + RequestLogHelper.getRequestQueryString(request)
						+ RequestLogHelper.getRequestContentPath(request) + RequestLogHelper.getRequestParams(request)
						+ RequestLogHelper.getRequestAttributes(request);

				// Both titles are padded to width 16, so pre-processing and processed lines align.
				String title = RequestLogHelper.paddingString("Pre Processing ", 16, ' ');

				logger.debug(title + logMsg);
			}
		}

		// Always returns true, so this interceptor never stops the handler chain.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

		// Nothing is logged at this stage; the call only delegates to the interface default.
		HandlerInterceptor.super.postHandle(request, response, handler, modelAndView);
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {

		// The skip check repeats the preHandle logic, but uses the after-completion prefix set.
		if (logger.isDebugEnabled()) {
			String uri = request.getRequestURI();

			boolean isLogged = true;
			if (afterCompletionUrlPrefixesToSkip != null) {
				for (String urlToSkip : afterCompletionUrlPrefixesToSkip) {
					if (uri.startsWith(urlToSkip)) {
						isLogged = false;
						break;
					}
				}
			}

			if (isLogged) {
				// Unlike the pre-processing line, this one also carries the RM execute and RM wait
				// times, each padded to width 8.
				String logMsg = RequestLogHelper.paddingString(RequestLogHelper.getElapsedTotalTime(request), 8, ' ')
						+ RequestLogHelper.paddingString(RequestLogHelper.getElapsedRmExecuteTime(request), 8, ' ')
						+ RequestLogHelper.paddingString(RequestLogHelper.getElapsedRmWaitTime(request), 8, ' ') + RequestLogHelper.getRequestId(request)
						+ RequestLogHelper.paddingString(RequestLogHelper.getSessionId(request), 35, ' ') + RequestLogHelper.getRequestParams(request)
						+ RequestLogHelper.getRequestUri(request);

				String title = RequestLogHelper.paddingString("Processed ", 16, ' ');

				logger.debug(title + logMsg);
			}
		}

		// Delegates to the interface default only after the log line has been written.
		HandlerInterceptor.super.afterCompletion(request, response, handler, ex);
	}

}
