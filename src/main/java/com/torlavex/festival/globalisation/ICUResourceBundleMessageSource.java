/*
 * A Spring message source that loads ICU binary bundles (.res) and answers lookups in the best
 * supported locale. At startup, afterPropertiesSet scans each configured classpath location and
 * each external URI for .res files, and turns their names into the supported-locale list. It also
 * builds the class loader that doGetBundle passes to UResourceBundle. Spring must inject the
 * application context before that step, and lookups depend on the list and loader it creates.
 * getGlobalisedMessage narrows a requested locale through a chain of candidates down to the root
 * locale, then hands off to Spring's message formatting.
 */
package com.torlavex.festival.globalisation;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.Resource;

public class ICUResourceBundleMessageSource extends ResourceBundleMessageSource implements ICUMessageSource,
        ApplicationContextAware, InitializingBean
{

    /**
     * File names ending in this suffix are treated as bundles, and the rest of the name is read as
     * a locale ID.
     */
    private static final String RESOURCE_BUNDLE_FILE_EXTENSION = ".res"; //$NON-NLS-1$

    private static final String CLASSPATH_RESOURCE_LOCATION_EXPRESSION = "classpath:/%s/**"; //$NON-NLS-1$

    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    private ApplicationContext applicationContext;

    private final String[] resourceBundleLocations;

    /**
     * <p>
     * A list of supported locales; specifically those new ULocales
     * representing: {@code ULocale.createCanonical(<i>localeString</i>)} where:
     * 
     * <pre>
     * 
     * The localeString is defined by a resource bundle (.res) file name.
     * The ULocale.createCanonical() is applied to the localeString to create a ULocale instance.
     * 
     * </pre>
     * 
     * </p>
     * 
     */
    private List<ULocale> supportedLocales;

    /**
     * Written once in afterPropertiesSet and read later by lookup threads; volatile makes the
     * written values visible to them.
     */
    private volatile ULocale jvmLocale;

    private volatile ULocale jvmLanguage;

    /**
     * Built in afterPropertiesSet from the external URIs, with the bundle class loader as parent,
     * and used for every bundle load.
     */
    private ClassLoader externalResourceClassLoader;

    private static final Logger logger = LogManager.getLogger(ICUResourceBundleMessageSource.class);

    public ICUResourceBundleMessageSource(final String[] resourceBundleLocations)
    {
        this.resourceBundleLocations = resourceBundleLocations;
        // Makes Spring apply MessageFormat even to messages with no arguments, so single quotes in
        // bundle texts are always read as MessageFormat quoting.
        super.setAlwaysUseMessageFormat(true);
    }

    /**
     * 
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception
    {
        // The default must be read before setDefault below replaces it with ROOT; otherwise
        // jvmLocale and jvmLanguage would describe the root locale.
        this.jvmLocale = ULocale.getDefault();
        // Built from the three-letter ISO code of the default locale's language, so only the
        // language survives, not the country.
        this.jvmLanguage = ULocale.createCanonical(jvmLocale.getISO3Language());
        // ULocale.setDefault is static, so from here on ICU's default locale is ROOT for the whole
        // JVM.
        ULocale.setDefault(ULocale.ROOT);
        final List<ULocale> locales = new ArrayList<ULocale>();
        // ICU's own locale list; a bundle file counts as supported only when its locale matches
        // one of these.
        final ULocale[] availableLocales = ULocale.getAvailableLocales();

        for (final String resourceBundleLocation : resourceBundleLocations)
        {
            final String resourceBundleLocationExpression = makeResourceBundleLocationExpression(
                    CLASSPATH_RESOURCE_LOCATION_EXPRESSION,
                    resourceBundleLocation);
            // This relies on applicationContext already being injected, which Spring does before
            // it calls afterPropertiesSet.
            final Resource[] resourceBundles = applicationContext.getResources(resourceBundleLocationExpression);
            // Every location feeds the same list, and duplicates are skipped, so a locale found in
            // several places appears once.
            extractLocales(resourceBundles, availableLocales, locales);
        }

        final URI[] externalResourceBundleLocations = getExternalResourceBundleLocations();

        // Sized to the number of external URIs; count fills it in the same order in which they are
        // scanned.
        final URL[] externalResourceBundleLocationUrls = new URL[externalResourceBundleLocations.length];
        int count = 0;
        for (final URI resourceBundleLocation : externalResourceBundleLocations)
        {
            final String resourceBundleLocationExpression = makeResourceBundleLocationExpression(resourceBundleLocation);
            final Resource[] resourceBundles = applicationContext.getResources(resourceBundleLocationExpression);

            extractLocales(resourceBundles, availableLocales, locales);
            // toURL requires an absolute URI, and the resulting URL puts this location on the
            // external class loader's search path.
            externalResourceBundleLocationUrls[count++] = resourceBundleLocation.toURL();
        }

        // set the supportedLocales to a read-only list i.e. don't
        // allow (un)intentional modifications now it's set.
        supportedLocales = Collections.unmodifiableList(locales);

        // create a ClassLoader from the externalResourceBundleLocationUrls list;
        // its parent is the bundle class loader.
        externalResourceClassLoader = new URLClassLoader(externalResourceBundleLocationUrls, getBundleClassLoader());
    }

    private void extractLocales(final Resource[] resourceBundles, final ULocale[] availableLocales,
            final List<ULocale> locales) throws IOException
    {
        // Per-call lists of locales that have no ICU data, each paired with the URL of the first
        // file that named it; they are used only for logging.
        final List<ULocale> notSupportedLocales = new ArrayList<ULocale>();
        final List<String> notSupportedResFiles = new ArrayList<String>();

        for (final Resource resource : resourceBundles)
        {
            String resourceFileName = resource.getFilename();
            if (resourceFileName.endsWith(RESOURCE_BUNDLE_FILE_EXTENSION))
            {
                // Removes the suffix; for example, "fr_CA.res" becomes "fr_CA".
                resourceFileName = resourceFileName.replace(RESOURCE_BUNDLE_FILE_EXTENSION, EMPTY_STRING);

                ULocale ulocale = ULocale.createCanonical(resourceFileName);

                boolean supported = false;
                // The locale counts as supported when any ICU locale equals it or falls back to
                // it, so a bare language file such as "fr" also counts when only regional forms
                // are listed.
                for (final ULocale availableLocale : availableLocales)
                {
                    if (availableLocale.equals(ulocale))
                    {
                        supported = true;
                    } else if (availableLocale.getFallback().equals(ulocale))
                    {
                        supported = true;
                    }
                }
                if (supported)
                {
                    logger.debug("Locale [" + ulocale + "] is supported by resource file [" //$NON-NLS-1$ //$NON-NLS-2$
                            + resource.getURL() + "]"); //$NON-NLS-1$
                    if (!locales.contains(ulocale))
                    {
                        locales.add(ulocale);
                    }

                    // The parent is added too, so fr_CA also adds fr. For a bare language the
                    // fallback is root, and its empty language keeps root out of the list.
                    final ULocale fallback = ulocale.getFallback();
                    if (!EMPTY_STRING.equals(fallback.getLanguage()) && !locales.contains(fallback))
                    {
                        logger.debug("[" + ulocale + "] fallback locale is supported by resource file [" //$NON-NLS-1$ //$NON-NLS-2$
                                + resource.getURL() + "]"); //$NON-NLS-1$
                        locales.add(fallback);
                    }
                } else
                {
                    final String ROOT_KIT = "root.res"; //$NON-NLS-1$
                    // root.res is not reported as unsupported
                    if (!resourceFileName.equals(ROOT_KIT) && !notSupportedLocales.contains(ulocale))
                    {
                        // Each unsupported locale is recorded only once, together with the URL of
                        // the file that first named it.
                        notSupportedLocales.add(ulocale);
                        notSupportedResFiles.add(resource.getURL().toString());
                    }
                }
            }
        }

        // locales holds everything found in earlier calls as well, so the logged supported list
        // grows with each scanned location.
        logLocaleDetails(locales, notSupportedLocales, notSupportedResFiles);

    }

    /**
     * Logs the supported and unsupported locales.
     * 
     * @param locales the supported locales
     * @param notSupportedLocales the unsupported locales
     * @param notSupportedResFiles paths of resource files with unsupported locales
     */
    private void logLocaleDetails(final List<ULocale> locales, final List<ULocale> notSupportedLocales,
            final List<String> notSupportedResFiles)
    {

        if (logger.isDebugEnabled())
        {
            for (String path : notSupportedResFiles)
            {
                // Paths ending in zh_TW or zh_CN are left out of this debug output.
                if (!path.endsWith("zh_TW") && !path.endsWith("zh_CN")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    logger.debug("resource [" + path + "] does not support any locales."); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // When zh_CN is supported, the warning list is adjusted: the canonical simplified-Chinese
        // locale is removed if it was listed, otherwise ULocale.CHINA is added.
        if (locales.contains(ULocale.CHINA))
        {
            final ULocale simplifiedChinese = ULocale.createCanonical(java.util.Locale.SIMPLIFIED_CHINESE.toString());
            if (!notSupportedLocales.contains(simplifiedChinese))
            {
                notSupportedLocales.add(ULocale.CHINA);
            } else
            {
                notSupportedLocales.remove(simplifiedChinese);
            }
        }

        // The same adjustment is made for zh_TW, using the canonical traditional-Chinese locale.
        if (locales.contains(ULocale.TAIWAN))
        {
            final ULocale traditionalChinese = ULocale.createCanonical(java.util.Locale.TRADITIONAL_CHINESE.toString());
            if (!notSupportedLocales.contains(traditionalChinese))
            {
                notSupportedLocales.add(ULocale.TAIWAN);
            } else
            {
                notSupportedLocales.remove(traditionalChinese);
            }
        }

        if (notSupportedLocales.size() > 0)
        {
            logger.warn("Locales NOT Supported: " + notSupportedLocales); //$NON-NLS-1$
        }

        if (locales.size() > 0)
        {
            logger.info("Locales supported: " + locales); //$NON-NLS-1$        
        }
    }

    /**
     * The expression is used to scan resources within a project.
     * 
     * @param expression the expression
     * @param resourceBundleLocations the resource bundle locations
     * @return A resource bundle resouce location expression string.
     */
    private String makeResourceBundleLocationExpression(final String expression,
            final String resourceBundleLocations)
    {
        // Substitutes the location for the single %s placeholder in the pattern.
        final Formatter resourceBundleExpressionFormatter = new Formatter();
        resourceBundleExpressionFormatter.format(expression, resourceBundleLocations);
        return resourceBundleExpressionFormatter.out().toString();
    }

    private String makeResourceBundleLocationExpression(final URI resourceBundleLocation)
    {
        final String resourceBundleLocationExpression = resourceBundleLocation.toString() + "/**/"; //$NON-NLS-1$
        return resourceBundleLocationExpression;
    }

    @Override
    protected ResourceBundle doGetBundle(final String basename, final java.util.Locale locale)
            throws MissingResourceException
    {
        // Replaces Spring's own bundle loading with ICU's. UResourceBundle extends ResourceBundle,
        // so it is returned directly. Under normal class loader delegation, the bundle class
        // loader is consulted before the external URLs.
        final UResourceBundle icuResourceBundle = UResourceBundle.getBundleInstance(basename, locale,
                externalResourceClassLoader);
        return icuResourceBundle;
    }

    public String getMessage(GlobalisationKey globalisationKey, final Object[] arguments, java.util.Locale locale)
    {
        // The key's name() serves as the message code.
        String message = getGlobalisedMessage(globalisationKey.name(), arguments, locale);
        return message;
    }

    public String getMessage(GlobalisationKey globalisationKey, java.util.Locale locale)
    {
        String message = getGlobalisedMessage(globalisationKey.name(), null, locale);
        return message;
    }

    public String getMessage(String code, java.util.Locale locale)
    {
        String message = getGlobalisedMessage(code, null, locale);
        return message;
    }

    protected String getGlobalisedMessage(final String code, final Object[] arguments, final java.util.Locale locale)
    {
        // Assertions run only with -ea; without them, a null locale skips the chain and is looked
        // up in the root locale.
        assert(null != locale) : "Locale cannot be null"; //$NON-NLS-1$

        if (null != locale)
        {
            // An exact match is tried first; the empty-language check stops the root locale from
            // counting as a match.
            if (supportedLocales.contains(ULocale.forLocale(locale)) && !(EMPTY_STRING.equals(locale.getLanguage())))
            {
                // Every branch ends in Spring's getMessage, which formats the text with
                // MessageFormat from the chosen locale's bundle.
                String message = getMessage(code, arguments, locale);
                return message;
            } else
            {
                // ULocale canonical forms.

                final String language = ULocale.forLocale(locale).getLanguage();
                final String country = ULocale.forLocale(locale).getCountry();
                // The locale is rebuilt as language-country with a hyphen; for example, Locale
                // zh_TW gives "zh-TW", which is then rewritten to "zh-Hant-TW" before
                // canonicalisation.
                String localeId = language + "-" + country; //$NON-NLS-1$

                if (localeId.equalsIgnoreCase("zh-tw")) //$NON-NLS-1$
                {
                    localeId = "zh-Hant-TW"; //$NON-NLS-1$
                } else if (localeId.equalsIgnoreCase("zh-cn")) //$NON-NLS-1$
                {
                    localeId = "zh-Hans-CN"; //$NON-NLS-1$
                }

                final ULocale localeLanguageAndCountry = ULocale.createCanonical(localeId);
                // Both language and country are required, so a language-only locale such as fr
                // produces "fr-" here and moves on to the language check.
                if (supportedLocales.contains(localeLanguageAndCountry)
                        && !(EMPTY_STRING.equals(localeLanguageAndCountry.getLanguage()))
                        && !(EMPTY_STRING.equals(localeLanguageAndCountry.getCountry())))
                {
                    String message = getMessage(code, arguments, localeLanguageAndCountry.toLocale());
                    return message;
                }

                // check language only
                final ULocale localeLanguage = ULocale.createCanonical(ULocale.forLocale(locale).getISO3Language());
                // Language-only match, built the same way as jvmLanguage from the three-letter ISO
                // code.
                if (supportedLocales.contains(localeLanguage) && !(EMPTY_STRING.equals(localeLanguage.getLanguage())))
                {
                    String message = getMessage(code, arguments, localeLanguage.toLocale());
                    return message;
                }

                // Next comes the JVM default captured at startup, then its language; if none of
                // these match, the root bundle is used.
                if (supportedLocales.contains(jvmLocale) && !(EMPTY_STRING.equals(jvmLocale.getLanguage())))
                {
                    String message = getMessage(code, arguments, jvmLocale.toLocale());
                    return message;
                }

                if (supportedLocales.contains(jvmLanguage) && !(EMPTY_STRING.equals(jvmLanguage.getLanguage())))
                {
                    String message = getMessage(code, arguments, jvmLanguage.toLocale());
                    return message;
                }
            }
        }

        // No supported locale matched, hence get the message from the root locale.
        String message = getMessage(code, arguments, ULocale.ROOT.toLocale());
        return message;
    }

    public void setApplicationContext(final ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torlavex.festival.globalisation.ICUMessageSource#getSupportedLocales
     * ()
     */
    @Override
    public ULocale[] getSupportedLocales()
    {
        // Returns a new array on each call; afterPropertiesSet must have run first, because
        // supportedLocales is null until then.
        return supportedLocales.toArray(new ULocale[0]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torlavex.festival.globalisation.ICUMessageSource#getJvmLocale()
     */
    @Override
    public ULocale getJvmLocale()
    {
        return jvmLocale;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torlavex.festival.globalisation.ICUMessageSource#getJvmLanguage
     * ()
     */
    @Override
    public ULocale getJvmLanguage()
    {
        return jvmLanguage;
    }

    /**
     * @return empty array by default, override to define external locations.
     * @throws Exception if the locations cannot be determined
     */
    public URI[] getExternalResourceBundleLocations() throws Exception
    {
        // Subclasses override this to add locations. Each URI is both scanned for .res files and
        // put on the bundle class loader, so it must be absolute.
        return new URI[] {};
    }

}
