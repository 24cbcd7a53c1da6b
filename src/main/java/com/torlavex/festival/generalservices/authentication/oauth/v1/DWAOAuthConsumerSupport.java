package com.torlavex.festival.generalservices.authentication.oauth.v1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.oauth.common.OAuthConsumerParameter;
import org.springframework.security.oauth.consumer.CoreOAuthConsumerSupport;
import org.springframework.security.oauth.consumer.OAuthRequestFailedException;
import org.springframework.security.oauth.consumer.ProtectedResourceDetails;
import org.springframework.security.oauth.consumer.token.OAuthConsumerToken;

/**
 * Consumer support that URL-encodes the OAuth signature when the resource does not take an
 * Authorization header, and that fetches a protected resource with its whole response.
 */
public class DWAOAuthConsumerSupport extends CoreOAuthConsumerSupport {

	@Override
	protected Map<String, Set<CharSequence>> loadOAuthParameters(ProtectedResourceDetails details,
			URL requestURL, OAuthConsumerToken requestToken, String httpMethod,
			Map<String, String> additionalParameters) {
		
		Map<String, Set<CharSequence>> oauthParams = super.loadOAuthParameters(details, requestURL, requestToken, httpMethod, additionalParameters);
		
		// The signature is URL-encoded only when the parameters travel outside the Authorization
		// header, that is, in the query string or form body.
		if(!details.isAcceptsAuthorizationHeader()) {
			encodeParameters(oauthParams);
		}

		return oauthParams;
		
	}
	
	/**
	 * URL-encodes the oauth_signature values in place.
	 * @param oauthParams the parameter map
	 */
	private void encodeParameters(Map<String, Set<CharSequence>> oauthParams) {
		// This assumes the map holds an oauth_signature entry. The loop reads that set directly.
		Set<CharSequence> unEncodedSignatureSet = oauthParams.get(OAuthConsumerParameter.oauth_signature.name());
		Set<CharSequence> encodedSignatureSet = new HashSet<CharSequence>();
		for (CharSequence unEncodedSignature : unEncodedSignatureSet) {
			encodedSignatureSet.add(urlEncode(unEncodedSignature.toString()));
		}
		
		// The original set stays in place when it was empty. Only a non-empty encoded set replaces
		// it.
		if(encodedSignatureSet.size() > 0) {
			oauthParams.put(OAuthConsumerParameter.oauth_signature.name(), encodedSignatureSet);
		}
		
	}
	
	/**
	 * Requests a protected resource with a signed request and returns the whole response, whatever
	 * its status, where readProtectedResource throws on any status but 2xx.
	 * 
	 * The additional parameters of the resource details are signed with the request and sent as
	 * the form body of a POST or PUT, or in the query string of any other method. The OAuth
	 * parameters go into the Authorization header, or, when the provider does not take that
	 * header, into the body or query string with the additional parameters.
	 * 
	 * @param url the resource
	 * @param accessToken the access token; its resource id names the resource details
	 * @param httpMethod the HTTP method
	 * @param followRedirects whether redirects are followed
	 * @return the response: status, headers and body
	 * @throws OAuthRequestFailedException if there is no access token or the request fails
	 */
	public ProtectedResourceResponse getProtectedResource(URL url, OAuthConsumerToken accessToken, String httpMethod,
			boolean followRedirects) throws OAuthRequestFailedException {
		if (accessToken == null) {
			throw new OAuthRequestFailedException("A valid access token must be supplied.");
		}
		ProtectedResourceDetails details = getProtectedResourceDetailsService()
				.loadProtectedResourceDetailsById(accessToken.getResourceId());
		String method = httpMethod.toUpperCase();
		boolean hasBody = "POST".equals(method) || "PUT".equals(method);
		Map<String, String> additionalParameters = details.getAdditionalParameters();

		String parameters;
		String authorizationHeader = null;
		if (details.isAcceptsAuthorizationHeader()) {
			authorizationHeader = getAuthorizationHeader(details, accessToken, url, method, additionalParameters);
			parameters = formEncode(additionalParameters);
		} else {
			// The query string also holds the request URL's own query parameters.
			parameters = getOAuthQueryString(details, accessToken, url, method, additionalParameters);
		}

		URL requestUrl = url;
		if (!hasBody && parameters.length() > 0) {
			String query = details.isAcceptsAuthorizationHeader() && url.getQuery() != null
					? url.getQuery() + "&" + parameters : parameters;
			try {
				requestUrl = new URL(url, url.getPath() + "?" + query);
			} catch (MalformedURLException e) {
				throw new OAuthRequestFailedException("Invalid protected resource URL.", e);
			}
		}

		HttpURLConnection connection = openConnection(requestUrl);
		try {
			connection.setRequestMethod(method);
			connection.setInstanceFollowRedirects(followRedirects);
			if (authorizationHeader != null) {
				connection.setRequestProperty("Authorization", authorizationHeader);
			}
			Map<String, String> requestHeaders = details.getAdditionalRequestHeaders();
			if (requestHeaders != null) {
				for (Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
					connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
				}
			}
			if (hasBody) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(parameters.getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
			}
			int responseCode = connection.getResponseCode();
			// Error responses carry their body in the error stream, which may be null.
			InputStream body = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
					? connection.getErrorStream() : connection.getInputStream();
			return new ProtectedResourceResponse(connection.getHeaderFields(), body, responseCode,
					connection.getResponseMessage());
		} catch (IOException e) {
			throw new OAuthRequestFailedException("Request for protected resource " + url + " failed.", e);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @return the parameters URL-encoded as name=value pairs joined by '&', or "" for none
	 */
	private String formEncode(Map<String, String> parameters) {
		StringBuilder encoded = new StringBuilder();
		if (parameters != null) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				if (encoded.length() > 0) {
					encoded.append('&');
				}
				encoded.append(urlEncode(parameter.getKey()));
				if (parameter.getValue() != null) {
					encoded.append('=').append(urlEncode(parameter.getValue()));
				}
			}
		}
		return encoded.toString();
	}

}
