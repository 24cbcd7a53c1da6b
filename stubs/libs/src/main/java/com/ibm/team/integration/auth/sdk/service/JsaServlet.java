// Stand-in for the single sign-on client library com.ibm.team.integration.auth.sdk (not served by any registry).
package com.ibm.team.integration.auth.sdk.service;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.IJsaHelper;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Single sign-on endpoint servlet. The stand-in answers every request that single sign-on is not
 * available.
 */
public abstract class JsaServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected abstract IJsaHelper getJsaHelper() throws AuthenticatorException;

	/**
	 * Never calls getJsaHelper, unlike the real servlet.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Single sign-on is not available");
	}
}
