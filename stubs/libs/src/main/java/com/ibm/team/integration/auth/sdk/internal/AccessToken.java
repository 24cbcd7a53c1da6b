// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk.internal;

/**
 * The access token a single sign-on user holds.
 */
public interface AccessToken {

	String getAccessTokenValue();
}
