package com.torlavex.dwa.ui.mvc.controller;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;
import com.ibm.icu.util.UResourceBundleIterator;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.globalisation.ICUMessageSource;
import com.torlavex.festival.widget.WebConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.DelegatingMessageSource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Handles javascript globalised resources
 *
 *
 */
public class UIResourceController implements Controller, InitializingBean {

	/**
	 * The lazy group 1 stops at the first /nls/ and group 2 takes the rest, so
	 * /dwa/caf/nls/fr/Exceptions.js gives group 2 as fr/Exceptions.js.
	 */
	private static final Pattern NLS_URL = Pattern.compile("^(.+?)/nls/(.+?)$");
	
	/**
	 * This file name selects every string key in every bundle, keyed by its third dot-separated
	 * part.
	 */
	private static final String ALL_ENTRIES = "All.js";
	
	private final MessageSource messageSource;
	
	private final String[] resourceBundleLocations;
	
	private final List<UResourceBundle> resourceBundles = new ArrayList<UResourceBundle>();
	
	public UIResourceController(MessageSource messageSource, String[] resourceBundleLocations) {
		this.messageSource = messageSource;
		// The array is copied, so later changes to the caller's array do not change which bundles
		// are loaded.
		this.resourceBundleLocations = new String[resourceBundleLocations.length];
		System.arraycopy(resourceBundleLocations, 0, this.resourceBundleLocations, 0, resourceBundleLocations.length);
		
	}
	
    public void afterPropertiesSet() {
    	for (String resourceBundleLocation : resourceBundleLocations) {
    		// Root-locale bundles are used only to list the keys; the text itself comes from
    		// messageSource in the request locale.
    		UResourceBundle icuResourceBundle = UResourceBundle.getBundleInstance(resourceBundleLocation, ULocale.ROOT, getClass().getClassLoader());
    		resourceBundles.add(icuResourceBundle);
    	}
    }
    
    @RequestMapping(method = RequestMethod.GET)
	public ModelAndView handleRequest(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {

    	String requestURI = servletRequest.getRequestURI();
		Matcher matcher = NLS_URL.matcher(requestURI);

		if (matcher.matches()) {
			// One part means root locale plus file, two parts mean locale plus file, and any other
			// count leaves ulocale null and falls through to the forward.
			String[] bits = matcher.group(2).split("/");
			
			ULocale ulocale = null;
			String fileName = "";
			
			if (bits.length == 2) {
				String localeID = bits[0];
				ulocale = ULocale.createCanonical(localeID);
				// Requires messageSource to be a DelegatingMessageSource whose parent is an
				// ICUMessageSource; otherwise the cast throws.
				ICUMessageSource festivalMessageSource = (ICUMessageSource) ((DelegatingMessageSource) messageSource).getParentMessageSource();
				List<ULocale> supportedLocales = Arrays.asList(festivalMessageSource.getSupportedLocales());
				if (!supportedLocales.contains(ulocale)) {
					// An unsupported locale such as fr_CA is still accepted when its language, fr,
					// is supported, and lookups keep using fr_CA; the 404 view is returned only
					// when both miss.
					ULocale languageLocale = ULocale.createCanonical(ulocale.getLanguage());
					if (!supportedLocales.contains(languageLocale)) {
						// This should not be possible - the locales are computed by ID from configured locales
						LogSystem.error(UIResourceController.class, "DWA UI has requested an unsupported locale <{0}> - this should not be possible.", new Object[]{ ulocale });
						ModelAndView modelAndView = new ModelAndView(WebConstants.HTTP404ViewDefinition.VIEW_NAME);
						return modelAndView;
					}
				}
				fileName = bits[1];
			} else if (bits.length == 1) {
				ulocale = ULocale.ROOT;
				fileName = bits[0];
			}

			if (null != ulocale) {
				// Populate map with the string resources matching the requested file
				Map<String, String> resourceBundleData = new HashMap<String, String>();
				for (UResourceBundle icuResourceBundle : resourceBundles) {
					UResourceBundleIterator iterator = icuResourceBundle.getIterator();
					while (iterator.hasNext()) {
						UResourceBundle resourceBundleItem = iterator.next();
						String resourceName = resourceBundleItem.getKey();
						// Matching is by key prefix, so Exceptions.js selects keys like
						// Exceptions.js.badInput; only STRING items are added.
						if (resourceName.startsWith(fileName) || ALL_ENTRIES.equals(fileName)) {
							switch (resourceBundleItem.getType()) {
							case UResourceBundle.STRING: {
								addToBundleData(resourceBundleData, resourceName, fileName, ulocale);
								break;
							}								
							}
						}
					}

					// If we are processing the exception messages ( or have requested all entries) then ask the
					// message source for the error messages not already resolved from the resource bundles.
					if ("Exceptions.js".equals(fileName) || ALL_ENTRIES.equals(fileName)) {
						for (WebConstants.DwaErrorMessage dwaErrorMessage : WebConstants.DwaErrorMessage.values()) {
							try {
								// This runs once per bundle. Names already filled from a bundle
								// are skipped, so bundle entries win, and a name the message
								// source lacks is left out of the map.
								if (null == resourceBundleData.get(dwaErrorMessage.name())) {
									String message = messageSource.getMessage(dwaErrorMessage.name(), null, ulocale.toLocale());
									resourceBundleData.put(dwaErrorMessage.name(), message);
								}
							} catch (NoSuchMessageException e) {
								LogSystem.debug(UIResourceController.class, "No message found for DWAErrorMessage <{0}>", new Object[]{ dwaErrorMessage.name()});
							}
						}
					}
					
				}
				ModelAndView modelAndView = new ModelAndView(WebConstants.ResourceBundleViewDefinition.VIEW_NAME);
				modelAndView.addObject("RESOURCE_BUNDLE_DATA", resourceBundleData);
				return modelAndView;
			}
		}
		// For example, /dwa/caf/lib/x.js is forwarded as /WEB-INF/caf/lib/x.js.
		String rewrittenRequestURI = requestURI.replaceFirst("dwa", "WEB-INF");	
		// Not a DWA NLS request, so forward it on to the rewritten location
		return new ModelAndView("forward:" + rewrittenRequestURI);
		
	}

	protected String addToBundleData(Map<String, String> resourceBundleData, String resourceName, String fileName, ULocale ulocale) {
		// The file-name prefix is stripped, so Exceptions.js.badInput with file Exceptions.js
		// becomes badInput.
		String key = resourceName.replace(fileName + ".", "");
		if (ALL_ENTRIES.equals(fileName)) {
			// For All.js a three-part name such as Exceptions.js.badInput, split into Exceptions,
			// js and badInput, is keyed as badInput; names with other part counts keep their full
			// name.
			String[] resourceNameSplit = resourceName.split("\\.");
			if (resourceNameSplit.length == 3) {
				key = resourceNameSplit[2];
			}
		}
		String message = messageSource.getMessage(resourceName, null, ulocale.toLocale());
		// put returns the previous value, and a repeated key is overwritten by the last one
		// resolved.
		return resourceBundleData.put(key, message);
	}
}
