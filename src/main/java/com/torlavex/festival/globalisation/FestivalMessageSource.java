package com.torlavex.festival.globalisation;

/**
 * The application's message source (bean "messageSource"): resolves messages in the locale of the
 * current user, or in a given locale through the {@link ICUMessageSource} methods.
 */
public interface FestivalMessageSource extends ICUMessageSource
{
    /**
     * @param globalisationKey key whose name is the resource key
     * @param parameters arguments substituted into the message
     * @return the message in the current user's locale
     */
    String getMessage(GlobalisationKey globalisationKey, Object[] parameters);

    /**
     * @param globalisationKey key whose name is the resource key
     * @return the message in the current user's locale, without argument substitution
     */
    String getMessage(GlobalisationKey globalisationKey);

    /**
     * @param resourceKey the resource key
     * @return the message in the current user's locale, without argument substitution
     */
    String getMessage(String resourceKey);
}
