// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk;

import javax.servlet.http.HttpServletRequest;

/**
 * Run when a single sign-on user signs out.
 */
public interface ISignoutAction {

	void signoutAction(IJsaPrincipal principal, HttpServletRequest request);
}
