/*
 * Resolves a java.util.Locale for an HTTP request, and a language code for a given locale,
 * choosing only among the locales the ICUMessageSource reports as supported. Both paths try the
 * request or user value first. They then try the JVM default locale captured by the message
 * source, then its JVM language, and finally English. The message source must already be
 * initialised, because the supported list and JVM values come from it. Storing a locale is not
 * supported, so the locale is worked out again from the Accept-Language header on each request.
 */
package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

public class ICULocaleResolver implements LocaleResolver, org.springframework.web.servlet.LocaleResolver
{
    private final ICUMessageSource messageSource;

    /**
     * Name of request header that contains accepted languages.
     * 
     */
    public static final String ACCEPT_LANGUAGE_HTTP_HEADER = "accept-language"; //$NON-NLS-1$

    public ICULocaleResolver(ICUMessageSource messageSource)
    {
        this.messageSource = messageSource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.web.servlet.LocaleResolver#resolveLocale(javax.servlet
     * .http.HttpServletRequest)
     */
    @Override
    public java.util.Locale resolveLocale(final HttpServletRequest httpServletRequest)
    {
        // Null means either there is no header or no header entry matched a supported locale; a
        // match is returned unchanged.
        java.util.Locale icuLocale = resolveICULocale(httpServletRequest);
        if (null != icuLocale)
        {
            return icuLocale;
        }

        ULocale jvmLocale = messageSource.getJvmLocale();
        // Contains relies on ULocale equality, so the JVM default must match a supported entry
        // exactly, country included.
        if (Arrays.asList(messageSource.getSupportedLocales()).contains(jvmLocale))
        {
            return jvmLocale.toLocale();
        }

        ULocale jvmLanguage = messageSource.getJvmLanguage();
        if (Arrays.asList(messageSource.getSupportedLocales()).contains(jvmLanguage))
        {
            return jvmLanguage.toLocale();
        }

        // default to English, if all else fails.
        return ULocale.ENGLISH.toLocale();
    }

    private java.util.Locale resolveICULocale(final HttpServletRequest httpServletRequest)
    {
        String acceptLanguages = httpServletRequest.getHeader(ACCEPT_LANGUAGE_HTTP_HEADER);
        if (null == acceptLanguages)
        {
            return null;
        }

        // Map the lower-case Chinese tags to their script-qualified ICU forms.
        acceptLanguages = StringUtils.replace(acceptLanguages, "zh-cn", "zh-Hans-CN"); //$NON-NLS-1$ //$NON-NLS-2$
        // Like the line above, only exact lower-case substrings are rewritten, so a header such as
        // zh-CN reaches ICU matching unchanged.
        acceptLanguages = StringUtils.replace(acceptLanguages, "zh-tw", "zh-Hant-TW"); //$NON-NLS-1$ //$NON-NLS-2$

        // ICU writes into this one-element array whether the match came from a fallback; the flag
        // is not read afterwards.
        boolean[] fallback = new boolean[1];
        // The weighted header entries are compared against the supported list, and the result is
        // null when none of them matches.
        ULocale acceptLanguageLocale = ULocale.acceptLanguage(acceptLanguages, messageSource.getSupportedLocales(),
                fallback);
        if (null == acceptLanguageLocale)
        {
            return null;
        }
        return acceptLanguageLocale.toLocale();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.torlavex.festival.globalisation.LocaleResolver#resolveLanguage(java
     * .util.Locale)
     */
    @Override
    public String resolveLanguage(final java.util.Locale userLocale)
    {
        ULocale locale = null;
        if (userLocale != null)
        {
            // Only the language is kept, so en_GB becomes en and succeeds only if the bare
            // language is in the supported list.
            locale = new ULocale(userLocale.getLanguage());
        } else
        {
            locale = messageSource.getJvmLocale();
        }

        if (Arrays.asList(messageSource.getSupportedLocales()).contains(locale))
        {
            return locale.getLanguage();
        }

        ULocale jvmLanguage = messageSource.getJvmLanguage();
        if (Arrays.asList(messageSource.getSupportedLocales()).contains(jvmLanguage))
        {
            return jvmLanguage.getLanguage();
        }

        // default to English, if all else fails
        return ULocale.ENGLISH.getLanguage();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.springframework.web.servlet.LocaleResolver#setLocale(javax.servlet
     * .http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
     * java.util.Locale)
     */
    @Override
    public void setLocale(final HttpServletRequest request, final HttpServletResponse response,
            final java.util.Locale locale)
    {
        // Any attempt to store a chosen locale fails here, since resolution depends only on the
        // request header and the JVM defaults.
        throw new UnsupportedOperationException("Not supported."); //$NON-NLS-1$
    }
}
