/*
 * Clears the Spring Security context for a request when its single-sign-on principal's user id is
 * in the sign-out list kept by SSOUtils, then passes the request down the chain. Only a
 * DWASSOAuthenticationToken whose credentials are a non-null principal is checked; any other
 * authentication, or none, goes through untouched. The boolean that removeSignOutId returns for
 * the user id decides whether the context is cleared. An UncheckedException from these checks is
 * logged and rethrown as an InternalException, so the chain is not continued for that request.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.torlavex.festival.generalservices.authentication.DWASSOAuthenticationToken;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.ui.SpringSecurityFilter;

public class SSOPostSignOutFilter extends SpringSecurityFilter
{
	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException{
		try{
		
			if (SecurityContextHolder.getContext().getAuthentication() != null) {
				// Read again only after the null check above, so the instanceof test below runs on
				// a non-null value.
				Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
				if (authentication instanceof DWASSOAuthenticationToken) {
					IJsaPrincipal jsaPrincipal = (IJsaPrincipal)authentication.getCredentials();
					if (jsaPrincipal != null) {
						boolean isSignedOut = SSOUtils.getInstance().removeSignOutId(jsaPrincipal.getUserId());
						if (isSignedOut) {
							if (LogSystem.isDebugEnabled(this.getClass())) {
								LogSystem.debug(this.getClass(), "Performing SSO post sign-out actions for SSO id <{0}>",
										new Object[] {jsaPrincipal.getUserId()});
							}
			    			// Filters and handlers after this one see no authentication for the
			    			// rest of the request.
			    			SecurityContextHolder.clearContext();
						} else {
							if (LogSystem.isTraceEnabled(this.getClass())) {
								LogSystem.trace(this.getClass(), "Skipping SSO post sign-out actions for SSO id <{0}> because the id is not in the sign-out list",
										new Object[] {jsaPrincipal.getUserId()});
							}
						}
					}
				}
			}
		
		}catch ( UncheckedException ex ) {
			LogSystem.error(this.getClass(), "Error checking the SSO sign out status for uri <{0}> and accept headers <{1}> with exception <{2}>",
					new Object[] { request.getRequestURI(), request.getHeader("accept"),
					ex.getMessage() });
			// Throwing here skips chain.doFilter, so the request ends with this error instead of
			// being served.
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[] {"Error checking the SSO sign out status: <{0}>", ex.getMessage() });
		}
		// Reached whether or not the context was cleared, as long as no exception was thrown.
		chain.doFilter(request, response);
	}
	
	@Override
	public int getOrder() {
		return DWAFilterChainOrder.SSO_POST_SIGN_OUT_FILTER;
	}
}
