/*
 * Builds OAuth 1.0a consumer settings and tokens, and sends signed requests for protected
 * resources. createOAuthConsumerToken turns a configuration object and consumer and token
 * credentials into resource details. It registers them in a static map keyed by
 * "consumerKey:consumerSecret" and returns a token that carries that key as its resource id.
 * runProtectedResource later looks the details up by that id, sets the caller's extra headers and
 * parameters on them, and passes the request to the consumer support, which returns a
 * ProtectedResourceResponse. A token must therefore be created and registered before it is used.
 */
package com.torlavex.festival.generalservices.authentication.oauth.v1;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth.common.signature.SharedConsumerSecret;
import org.springframework.security.oauth.common.signature.SignatureSecret;
import org.springframework.security.oauth.consumer.BaseProtectedResourceDetails;
import org.springframework.security.oauth.consumer.InMemoryProtectedResourceDetailsService;
import org.springframework.security.oauth.consumer.ProtectedResourceDetails;
import org.springframework.security.oauth.consumer.net.DefaultOAuthURLStreamHandlerFactory;
import org.springframework.security.oauth.consumer.token.OAuthConsumerToken;

public class BaseOAuthAuthentication {

	protected final Logger logger = LogManager.getLogger(BaseOAuthAuthentication.class);
	private final String SIGNATURE_METHOD = "HMAC-SHA1";
	private DWAOAuthConsumerSupport dwaOAuthConsumerSupport = new DWAOAuthConsumerSupport();
	/**
	 * Static, so the details service of every instance is pointed at this same map. An entry put
	 * by createOAuthConsumerToken stays for the life of the class, and a later put with the same
	 * id replaces it.
	 */
	private static Map<String, ProtectedResourceDetails> resourceDetailsStore = new HashMap<String, ProtectedResourceDetails>();

	public BaseOAuthAuthentication() {
		// Runs before any request can be made: it gives the consumer support a details service
		// backed by the shared store, and the OAuth stream handler factory.
		configureProtectedResourcesStore();
	}

	public void closeConnection(HttpClient httpClient)
	throws Exception {
		logger.trace("Starting closeConnection for http client ["
				+ httpClient + "]");

		// Shutting down the connection manager releases the client's connections, so the client
		// should not be used for further requests afterwards.
		httpClient.getConnectionManager().shutdown();
		logger.trace("Finished closeConnection for http client ["
				+ httpClient + "]");
	}

	/**
	 * The token's resource id must already be registered in the shared store, as
	 * createOAuthConsumerToken does, because the details used for signing are looked up by that
	 * id.
	 */
	public ProtectedResourceResponse runProtectedResource(
			OAuthConsumerToken accessToken,
			String requestMethod,
			String resourceUrl,
			Map<String, String> additionalRequestHeaders,
			Map<String, String> additionalParameters,
			boolean followRedirects
			) throws Exception {
		/*
		 * The additional request headers and parameters must be set on the
		 * resource details before requesting the protected resource.
		 */
		BaseProtectedResourceDetails details =
			(BaseProtectedResourceDetails) dwaOAuthConsumerSupport.getProtectedResourceDetailsService()
			.loadProtectedResourceDetailsById(accessToken.getResourceId());
		ProtectedResourceResponse response;
		// Tokens created with the same consumer key and secret share one details object. The lock
		// keeps one caller's headers and parameters in place until its request has returned, so
		// another thread cannot replace them partway through.
		synchronized (details) {
		details.setAdditionalRequestHeaders(additionalRequestHeaders);
		details.setAdditionalParameters(additionalParameters);

		if (logger.isDebugEnabled()) {
			logger.debug("Requesting protected resource with token key ["
					+ accessToken.getValue() + "], uri [" + resourceUrl
					+ "]");
		}
		// A malformed resourceUrl throws MalformedURLException here, before any request is sent,
		// and the lock is released as the exception leaves the block.
		URL urlResource = new URL(resourceUrl);
		response = dwaOAuthConsumerSupport
		.getProtectedResource(urlResource, accessToken, requestMethod, followRedirects);
		}
		return response;
	}

	/**
	 * Builds the details used to sign requests: HMAC-SHA1 over the consumer secret, the
	 * configuration's realm for the Authorization header, and request and access tokens both
	 * fetched by POST from the configuration's URLs.
	 */
	protected BaseProtectedResourceDetails createBaseProtectedResourceDetails(
			HttpHost httpHost,
			JazzOAuthV1ConfigurationDetails oauthDetails,
			String consumerKey, String consumerSecret,
			boolean acceptsAuthorizationHeader)
					throws Exception {
		final String REQUEST_TOKEN_METHOD = "POST";
		final String ACCESS_TOKEN_METHOD = "POST";

		BaseProtectedResourceDetails protectedResourceDetails =
			new BaseProtectedResourceDetails();
		protectedResourceDetails
		.setAcceptsAuthorizationHeader(acceptsAuthorizationHeader);
		protectedResourceDetails.setConsumerKey(consumerKey);
		protectedResourceDetails.setSharedSecret(getSignatureSecret(consumerSecret));
		protectedResourceDetails.setSignatureMethod(SIGNATURE_METHOD);
		protectedResourceDetails.setAuthorizationHeaderRealm(oauthDetails
				.getOAuthRealmName());

		String authUrl = oauthDetails.getOAuthRequestTokenUrl();
		protectedResourceDetails.setRequestTokenURL(authUrl);
		protectedResourceDetails
		.setRequestTokenHttpMethod(REQUEST_TOKEN_METHOD);
		authUrl = oauthDetails.getOAuthAccessTokenUrl();
		protectedResourceDetails.setAccessTokenURL(authUrl);
		protectedResourceDetails.setAccessTokenHttpMethod(ACCESS_TOKEN_METHOD);

		protectedResourceDetails.setUse10a(true);
		// Joins key and secret with a colon, so key "abc" and secret "xyz" give "abc:xyz". The
		// same pair always yields the same id, which is how tokens are matched to these details.
		protectedResourceDetails.setId(consumerKey + ":" + consumerSecret);
		return protectedResourceDetails;
	}

	/**
	 * @return the dwaOAuthConsumerSupport
	 */
	protected DWAOAuthConsumerSupport getDwaOAuthConsumerSupport() {
		return dwaOAuthConsumerSupport;
	}

	/**
	 * @return the resourceDetailsStore
	 */
	protected Map<String, ProtectedResourceDetails> getResourceDetailsStore() {
		return resourceDetailsStore;
	}

	/**
	 * Each instance gets its own details service, but every one of them reads the one static
	 * store.
	 */
	private void configureProtectedResourcesStore() {
		InMemoryProtectedResourceDetailsService protectedResourceDetailsService =
			new InMemoryProtectedResourceDetailsService();
		protectedResourceDetailsService
		.setResourceDetailsStore(resourceDetailsStore);

		DefaultOAuthURLStreamHandlerFactory streamHandlerFactory =
			new DefaultOAuthURLStreamHandlerFactory();
		dwaOAuthConsumerSupport.setStreamHandlerFactory(streamHandlerFactory);
		dwaOAuthConsumerSupport
		.setProtectedResourceDetailsService(protectedResourceDetailsService);
	}

	private SignatureSecret getSignatureSecret(String consumerSecret) {
		SignatureSecret signatureSecret = new SharedConsumerSecret(
				consumerSecret);
		return signatureSecret;
	}

	/**
	 * Retrieve the value associated with the name from the Cookies from the
	 * HttpClient.
	 *
	 * @param httpClient The client object from which to retrieve the cookies.
	 * @param name The name of the cookie value to find.
	 * @return The value associated with the name, or blank.
	 * @throws Exception If it is not a DefaultHttpClient instance.
	 */
	protected String getCookieByName(HttpClient httpClient, String name)
	throws Exception {
		String value = "";

		// Only a DefaultHttpClient is accepted, and any other client type throws. The cast to
		// AbstractHttpClient is what gives access to the cookie store.
		if (httpClient instanceof DefaultHttpClient) {
			List<Cookie> cookies =
				((AbstractHttpClient) httpClient).getCookieStore().getCookies();
			Cookie cookie = null;
			for (int i = 0; i < cookies.size(); i++) {
				cookie = cookies.get(i);
				// Names are compared case-sensitively and the first matching cookie wins. With no
				// match, or a null name, the blank default is returned.
				if (cookie.getName().equals(name)) {
					value = cookie.getValue();
					break;
				}
			}
		} else {
			throw new Exception("Invalid client - the http client does not contain cookies.");
		}
		return value;
	}

	/**
	 * Create an OAuth consumer access token and register the matching
	 * protected resource details.
	 */
	public OAuthConsumerToken createOAuthConsumerToken(
			JazzOAuthV1ConfigurationDetails oauthDetails,
			String consumerKey,
			String consumerSecret,
			String tokenKey,
			String tokenSecret,
			String url,
			boolean acceptsAuthorizationHeader)
	throws Exception {

		// Throws URISyntaxException if url is not a valid URI, before anything is registered.
		URI uri = new URI(url);
		HttpHost httpHost = new HttpHost(uri.toString());
		BaseProtectedResourceDetails protectedResourceDetails =
			createBaseProtectedResourceDetails(
					httpHost, oauthDetails, consumerKey, consumerSecret,
					acceptsAuthorizationHeader);
		// Registering before the token is returned lets runProtectedResource find these details.
		// Registering the same key and secret again replaces the earlier entry.
		getResourceDetailsStore().put(
				protectedResourceDetails.getId(), protectedResourceDetails);

		OAuthConsumerToken accessToken = new OAuthConsumerToken();
		accessToken.setAccessToken(true);
		accessToken.setSecret(tokenSecret);
		accessToken.setValue(tokenKey);
		// The resource id is the only link from the token back to the registered details.
		accessToken.setResourceId(protectedResourceDetails.getId());

		return accessToken;
	}
}
