package com.torlavex.festival.oslcservices.oauth.consumer;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.oauth.common.OAuthConsumerParameter;
import org.springframework.security.oauth.consumer.CoreOAuthConsumerSupport;
import org.springframework.security.oauth.consumer.ProtectedResourceDetails;
import org.springframework.security.oauth.consumer.token.OAuthConsumerToken;

/**
 * Consumer support that URL-encodes the OAuth signature when the resource does not take an
 * Authorization header.
 */
public class DWAOAuthConsumerSupport extends CoreOAuthConsumerSupport {

	@Override
	protected Map<String, Set<String>> loadOAuthParameters(ProtectedResourceDetails details,
			URL requestURL, OAuthConsumerToken requestToken, String httpMethod,
			Map<String, String> additionalParameters) {
		
		Map<String, Set<String>> oauthParams = super.loadOAuthParameters(details, requestURL, requestToken, httpMethod, additionalParameters);
		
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
	private void encodeParameters(Map<String, Set<String>> oauthParams) {
		// This assumes the map holds an oauth_signature entry. The loop reads that set directly.
		Set<String> unEncodedSignatureSet = oauthParams.get(OAuthConsumerParameter.oauth_signature.name());
		Set<String> encodedSignatureSet = new HashSet<String>();
		for (String unEncodedSignature : unEncodedSignatureSet) {
			encodedSignatureSet.add(urlEncode(unEncodedSignature));
		}
		
		// The original set stays in place when it was empty. Only a non-empty encoded set replaces
		// it.
		if(encodedSignatureSet.size() > 0) {
			oauthParams.put(OAuthConsumerParameter.oauth_signature.name(), encodedSignatureSet);
		}
		
	}
	
}
