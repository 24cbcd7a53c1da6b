package com.torlavex.festival.globalisation;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import org.junit.Test;

import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;
import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.festival.redirector.RedirectorGlobalisationKey;
import com.torlavex.festival.rmservices.RmServicesGlobalisationKey;
import com.torlavex.festival.widget.WebConstants;

/**
 * The ICU bundle the "messageSource" bean reads (src/main/resources/com/torlavex/festival/nls/messages/root.res)
 * holds a message for every key the views, tags, redirector and browser client look up.
 */
public class MessageBundleTest
{
	/**
	 * Base name, not a file; ICU resolves root.res under it on the class path.
	 */
	private static final String BUNDLE = "com/torlavex/festival/nls/messages";

	@Test
	public void everyGlobalisationKeyAndNlsNameHasAMessage()
	{
		// Only the root locale is read, so a key present only in a language bundle counts as
		// missing.
		UResourceBundle bundle = UResourceBundle.getBundleInstance(BUNDLE, ULocale.ROOT, getClass().getClassLoader());
		List<String> missing = new ArrayList<String>();
		List<GlobalisationKey> keys = new ArrayList<GlobalisationKey>();
		keys.addAll(java.util.Arrays.asList(DWAGlobalisationKey.values()));
		keys.addAll(java.util.Arrays.asList(RedirectorGlobalisationKey.values()));
		keys.addAll(java.util.Arrays.asList(RmServicesGlobalisationKey.values()));
		keys.addAll(java.util.Arrays.asList(WebConstants.DwaErrorMessage.values()));
		// Each enum constant's name is its bundle key.
		for (GlobalisationKey key : keys) {
			check(bundle, key.name(), missing);
		}
		// names the browser client asks UIResourceController for
		for (WebConstants.DwaErrorMessage key : WebConstants.DwaErrorMessage.values()) {
			// The prefixed names are separate keys; a plain key does not cover its
			// "Exceptions.js." form.
			check(bundle, "Exceptions.js." + key.name(), missing);
		}
		for (DWAGlobalisationKey key : DWAGlobalisationKey.values()) {
			check(bundle, "DoorsResource.js." + key.name(), missing);
		}
		assertTrue("no message for " + missing, missing.isEmpty());
	}

	/**
	 * An absent key and an empty message both count as missing; all gaps are collected so one
	 * failure lists every one.
	 */
	private static void check(UResourceBundle bundle, String key, List<String> missing)
	{
		try {
			if (bundle.getString(key).isEmpty()) {
				missing.add(key);
			}
		} catch (MissingResourceException e) {
			missing.add(key);
		}
	}
}
