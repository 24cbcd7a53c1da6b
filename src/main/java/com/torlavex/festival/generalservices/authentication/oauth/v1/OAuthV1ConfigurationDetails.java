/*
 * Derives OAuth 1.0a endpoint URLs from a comma-separated list of domain prefixes, taking the
 * realm name from the application configuration. The constructor splits the list into an ordered
 * set of trimmed entries and uses the first as the primary domain. It appends a fixed path for
 * each endpoint, so every URL shares that one domain. Values are fixed at construction and only
 * read afterwards.
 */
package com.torlavex.festival.generalservices.authentication.oauth.v1;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class OAuthV1ConfigurationDetails {

	private static final String OAUTH_REQUEST_TOKEN_URI = "/oauth-request-token";
	private static final String OAUTH_AUTHORIZE_TOKEN_URI = "/oauth-authorize-token";
	private static final String OAUTH_ACCESS_TOKEN_URI = "/oauth-access-token";
	private static final String OAUTH_REQUEST_CONSUMER_KEY_URI = "/oauth/request-consumer-key";

	public static final long serialVersionUID = 1L;

	/**
	 * The OAuth realm name as configured.
	 */
	private String oauthRealmName =
		ConfigurationImpl.getInstance().getStringProperty(
				ConfigurationDefinition.StringProperty.DWA_OAUTH_REALM);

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
	public OAuthV1ConfigurationDetails(String dwaUri) {

		// The realm field initializer has already read the configuration when this line runs, so
		// each new instance picks up the realm configured at that moment. For example, "hostA ,
		// hostB" yields the consumer key URL "hostA/oauth/request-consumer-key". A null argument
		// leaves the set empty, and every URL then begins with "null".
		oauthDomain = split(dwaUri, OAUTH_DOMAIN_TOKEN);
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
	 * Returns the first element in insertion order, or null if nothing was parsed.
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
	 * Split the string into a set of string tokens.
	 * @param text  The text to split.
	 * @param token The string used as the delimiter.
	 * @return A set of trimmed string fragments.
	 */
	private Set<String> split(String text, String token) {

		Set<String> fragments = new LinkedHashSet<String>();

		// A null input or delimiter returns an empty set rather than null, which leaves
		// getOAuthDomain returning null.
		if (text == null) {

			LogSystem.debug(
					OAuthV1ConfigurationDetails.class,
					"Unable to split text because the value is null.");
			return fragments;
		}

		if (token == null) {

			LogSystem.debug(
					OAuthV1ConfigurationDetails.class,
					"Unable to split text [" + text +
					"] because the token is null.");
			return fragments;
		}

		// The delimiter is a regular expression and trailing empty parts are dropped, so "hostA,"
		// gives {hostA}. Repeated entries collapse because fragments is a set.
		String[] parts = text.split(token);
		for (String part : parts) {
			fragments.add(part.trim());
		}

		if (LogSystem.isDebugEnabled(OAuthV1ConfigurationDetails.class)) {
			LogSystem.trace(
					OAuthV1ConfigurationDetails.class,
					"Split text <{0}> using <{1}> into <{2}>",
					text, token, fragments);
		}

		return fragments;
	}

	/**
	 * Lists the domains and all four URLs, but not the realm name.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append("oauthDomain {" + oauthDomain + "}");
		buf.append(", oauthRequestTokenUrl {" + oauthRequestTokenUrl + "}");
		buf.append(", oauthUserAuthorizationUrl {" +
				oauthUserAuthorizationUrl + "}");
		buf.append(", oauthAccessTokenUrl {" + oauthAccessTokenUrl + "}");
		buf.append(", oauthRequestConsumerKeyUrl {" +
				oauthRequestConsumerKeyUrl + "}");

		return buf.toString();
	}
}
