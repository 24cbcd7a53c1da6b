// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

/**
 * Serves the single sign-on endpoints (sign-in, sign-out).
 */
public interface IJsaHelper {
}
