// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

/**
 * Supplies bearer tokens for calls to other servers.
 */
public interface IBearerTokenProvider {

	String provideBearerToken(boolean renew) throws BearerException;
}
