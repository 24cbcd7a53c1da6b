package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;

import java.util.Locale;

/**
 * Message lookup that also exposes the locales it can serve and the JVM defaults captured at
 * startup, so a resolver can pick among them.
 */
public interface ICUMessageSource
{

    /**
     * Gets the supported locale used
     * 
     * @return ULocale[] locales
     */
    ULocale[] getSupportedLocales();

    /**
     * JVM default locale
     * 
     * @return the jvmLocale
     */
    ULocale getJvmLocale();

    /**
     * the JVM language
     * 
     * @return the jvmLanguage
     */
    ULocale getJvmLanguage();

    /**
     * 
     * @param globalisationKey the globalisation Key containing the message Id
     * @param arguments the argument array
     * @param locale the locale
     * @return the string message
     */
    public String getMessage(GlobalisationKey globalisationKey, final Object[] arguments, java.util.Locale locale);

    /**
     * 
     * @param globalisationKey the globalisation Key containing the message Id
     * @param locale the locale
     * @return the string message
     */
    public String getMessage(GlobalisationKey globalisationKey, java.util.Locale locale);

    /**
     * 
     * @param code the message id
     * @param arguments the argument array
     * @param locale the locale
     * @return the string message
     */
    public String getMessage(final String code, final Object[] arguments, final java.util.Locale locale);

    /**
     * A convenience method for getMessage(code, (Object[]) null, locale).
     * 
     * @param code the code to lookup up, such as 'calculator.noRateMessage'.
     * @param locale Locale in which to do the lookup.
     * @return the resolved message
     */
    public String getMessage(final String code, final java.util.Locale locale);
}
