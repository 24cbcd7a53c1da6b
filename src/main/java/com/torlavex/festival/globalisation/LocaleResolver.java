package com.torlavex.festival.globalisation;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Picks the locale or language used for messages, always returning a value even when nothing
 * better than a default is found.
 */
public interface LocaleResolver {

	/**
	 * Resolve the current locale via the given request. Can return a default
	 * locale as fallback in any case.
	 * 
	 * @param request
	 *            the request to resolve the locale for
	 * @return the current locale (never <code>null</code>)
	 */
	java.util.Locale resolveLocale(HttpServletRequest request);

	/**
	 * Resolve the current language via the given locale. Can return a default
	 * language as fallback in any case.
	 * 
	 * @param locale
	 *            the locale to resolve the language for
	 * @return the current language (never <code>null</code>)
	 */
	String resolveLanguage(java.util.Locale locale);

}
