package com.torlavex.festival.globalisation;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.user.UserSession;

import java.net.URI;
import java.util.Locale;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * Resource id bundle message source , further extended from the ICU implementation and configured
 * with festival specific resource id bundle locations.
 */
public class FestivalResourceBundleMessageSource extends ICUResourceBundleMessageSource implements FestivalMessageSource
{
    /**
     * Creates the message source for the given build-time resource bundle basenames.
     */
    public FestivalResourceBundleMessageSource(String[] basenamesForBuildtimeResourceBundles)
    {
        super(basenamesForBuildtimeResourceBundles);
    }

    /**
     * {@inheritDoc}
     */
    public URI[] getExternalResourceBundleLocations() throws Exception
    {
        // The three-argument URI constructor quotes illegal characters in the directory path, so a
        // configured path with spaces still yields a valid file URI.
        return new URI[]{new URI("file", ConfigurationDefinition.EXTERNAL_LANGUAGE_RESOURCES_DIRECTORY, null)};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage(GlobalisationKey globalisationKey, Object[] parameters)
    {
        // The enum constant's name is used as the resource key, so renaming a GlobalisationKey
        // constant requires renaming its bundle entries too.
        final String message = getGlobalisedMessage(globalisationKey.name(), parameters, getUserLocale());
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage(GlobalisationKey globalisationKey)
    {
        // Passing null parameters means the message is returned without argument substitution.
        final String message = getGlobalisedMessage(globalisationKey.name(), null, getUserLocale());
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage(String resourceKey)
    {
        final String message = getGlobalisedMessage(resourceKey, null, getUserLocale());
        return message;
    }

    /**
     * Look up the users locale from the current session.
     *
     * @return {@link Locale} matching user session.
     */
    private Locale getUserLocale()
    {
        Locale locale = Locale.ENGLISH;

        // Without an authenticated principal in the Spring Security context there is no user
        // session to ask, so anonymous callers always get English.
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if(authentication != null)
        {
            try
            {
                // A ClassCastException from the session lookup is treated like having no session,
                // and the locale stays English rather than failing the message lookup.
                locale = UserSession.getUserSessionContext().getLocale();
            }
            catch(ClassCastException exception)
            {
                // Fall back to the default locale.
                locale = Locale.ENGLISH;
            }
        }

        return locale;
    }
}
