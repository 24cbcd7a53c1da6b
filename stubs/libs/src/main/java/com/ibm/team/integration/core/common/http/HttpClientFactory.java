// Stand-in for the single sign-on client library com.ibm.team.integration.core.common (not served by any registry).
package com.ibm.team.integration.core.common.http;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds plain HTTP clients; the stand-in hands on to Apache HttpClient's default client and
 * ignores the flag.
 */
public class HttpClientFactory {

	public HttpClientFactory(boolean flag) {
	}

	public CloseableHttpClient build()
			throws KeyManagementException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		return HttpClients.createDefault();
	}
}
