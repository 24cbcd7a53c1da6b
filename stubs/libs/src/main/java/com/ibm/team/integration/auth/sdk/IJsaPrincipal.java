// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import java.security.Principal;

/**
 * A user signed in through single sign-on.
 */
public interface IJsaPrincipal extends Principal {

	String getUserId();
}
