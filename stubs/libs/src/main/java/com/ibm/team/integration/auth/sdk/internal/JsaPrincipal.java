// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk.internal;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;

/**
 * A single sign-on user together with the access token issued to it.
 */
public interface JsaPrincipal extends IJsaPrincipal {

	AccessToken getAccessToken();
}
