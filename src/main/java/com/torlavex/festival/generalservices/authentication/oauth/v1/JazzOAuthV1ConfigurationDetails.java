/*
 * Derives four OAuth 1.0a endpoint URLs from a comma-separated list of domain prefixes, under the
 * fixed realm name "Jazz". The constructor splits the list into an ordered set of trimmed entries
 * and treats the first entry as the primary domain. It then appends a fixed path to that domain
 * for each endpoint. The URLs are computed once and only read afterwards.
 */
package com.torlavex.festival.generalservices.authentication.oauth.v1;

import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class JazzOAuthV1ConfigurationDetails {

	private static final String OAUTH_REQUEST_TOKEN_URI = "/oauth-request-token";
	private static final String OAUTH_AUTHORIZE_TOKEN_URI = "/oauth-authorize";
	private static final String OAUTH_ACCESS_TOKEN_URI = "/oauth-access-token";
	private static final String OAUTH_REQUEST_CONSUMER_KEY_URI = "/oauth-request-consumer";
	public static final long serialVersionUID = 1L;

	/**
	 * Default realm name value.
	 */
	private String oauthRealmName = "Jazz";

	/**
	 * The OAuth domain name, can be more than one.
	 */
	private Set<String> oauthDomain;

	/**
	 * The OAuth request token URL.
	 */
	private String oauthRequestTokenUrl;

	/**
	 * The OAuth user authorization URL.
	 */
	private String oauthUserAuthorizationUrl;

	/**
	 * The OAuth access token URL.
	 */
	private String oauthAccessTokenUrl;

	/**
	 * The OAuth request consumer key token URL.
	 */
	private String oauthRequestConsumerKeyUrl;

	private static final String OAUTH_DOMAIN_TOKEN = ",";

	/**
	 * Construct an object of this class.
	 */
	public JazzOAuthV1ConfigurationDetails(String uriPrefix) {

		// For example, "hostA, hostB" gives the set {hostA, hostB}, so the request token URL is
		// "hostA/oauth-request-token". A null prefix gives an empty set, the primary domain is
		// null, and each URL begins with the text "null".
		oauthDomain = split(uriPrefix, OAUTH_DOMAIN_TOKEN);
		oauthRequestTokenUrl = getOAuthDomain() + OAUTH_REQUEST_TOKEN_URI;
		oauthUserAuthorizationUrl =
			getOAuthDomain() + OAUTH_AUTHORIZE_TOKEN_URI;
		oauthAccessTokenUrl = getOAuthDomain() + OAUTH_ACCESS_TOKEN_URI;
		oauthRequestConsumerKeyUrl =
			getOAuthDomain() + OAUTH_REQUEST_CONSUMER_KEY_URI;
	}

	public String getOAuthRealmName() {
		return oauthRealmName;
	}

	/**
	 * Returns the first entry in insertion order, which the LinkedHashSet preserves, or null when
	 * the set is empty.
	 */
	public String getOAuthDomain() {
		String primaryOAuthDomain = null;

		Iterator<String> it = oauthDomain.iterator();

		if (it.hasNext()) {
			primaryOAuthDomain = it.next();
		}

		return primaryOAuthDomain;
	}

	public String getOAuthRequestTokenUrl() {
		return oauthRequestTokenUrl;
	}

	public String getOAuthUserAuthorizationUrl() {
		return oauthUserAuthorizationUrl;
	}

	public String getOAuthAccessTokenUrl() {
		return oauthAccessTokenUrl;
	}

	public String getOAuthRequestConsumerKeyUrl() {
		return oauthRequestConsumerKeyUrl;
	}

	/**
	 * Never returns null: a null text or token yields an empty set, which is logged at debug
	 * level.
	 */
	private Set<String> split(String text, String token) {

		Set<String> fragments = new LinkedHashSet<String>();

		if (text == null) {

			LogSystem.debug(
					JazzOAuthV1ConfigurationDetails.class,
					"Unable to split text because the value is null.");
			return fragments;
		}

		if (token == null) {

			LogSystem.debug(
					JazzOAuthV1ConfigurationDetails.class,
					"Unable to split text [" + text +
					"] because the token is null.");
			return fragments;
		}

		// String.split treats the token as a regular expression (a comma matches literally) and
		// drops trailing empty parts. So "hostA," gives one entry, while ",hostA" keeps a leading
		// empty string that becomes the primary domain.
		String[] parts = text.split(token);
		for (String part : parts) {
			// Trimming happens before adding, so " hostA" and "hostA" collapse into one set entry.
			fragments.add(part.trim());
		}

		if (LogSystem.isDebugEnabled(JazzOAuthV1ConfigurationDetails.class)) {
			LogSystem.debug(
					JazzOAuthV1ConfigurationDetails.class,
					"Split text <{0}> using <{1}> into <{2}>",
					text, token, fragments);
		}

		return fragments;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("oauthRealmName {" + oauthRealmName + "}");
		buf.append(", oauthDomain {" + oauthDomain + "}");
		buf.append(", oauthRequestTokenUrl {" + oauthRequestTokenUrl + "}");
		buf.append(", oauthUserAuthorizationUrl {" +
				oauthUserAuthorizationUrl + "}");
		buf.append(", oauthAccessTokenUrl {" + oauthAccessTokenUrl + "}");
		buf.append(", oauthRequestConsumerKeyUrl {" +
				oauthRequestConsumerKeyUrl + "}");

		return buf.toString();
	}
}
