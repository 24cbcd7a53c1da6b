/*
 * Wraps an SSO filter base class from an authentication SDK so that the inherited SSO handling
 * runs only when SSO is switched on and the request URI is not excluded. init caches the SSOUtils
 * singleton, and doFilter relies on that cache, so init must run first. Each request that passes
 * the SSO check is set to UTF-8 and logged at trace or debug level. It is then sent straight down
 * the chain or handed to the parent, and unchecked errors raised along the way are logged and
 * rethrown as an InternalException.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.ibm.team.integration.auth.sdk.service.SSOFilter;
import com.torlavex.festival.generalservices.authentication.SSOUtils;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DWASSOFilter extends SSOFilter
{	
	protected static final Logger logger = LogManager.getLogger(DWASSOFilter.class);

	private SSOUtils ssoUtils = null;
	
	/**
	 * Always kept false; the setter ignores the configured value.
	 */
	boolean continueChainIfNotAuthenticated = false;

	/**
	 * @param continueChainIfNotAuthenticated ignored, the flag is always set to false
	 */
	public void setContinueChainIfNotAuthenticated(boolean continueChainIfNotAuthenticated) {
		// Because the parameter is overwritten before it is logged and stored, both the debug
		// message and the field show false whatever value the configuration passed in.
		continueChainIfNotAuthenticated = false;
		LogSystem.debug(
				getClass(),
				"Setting the flag 'continueChainIfNotAuthenticated' to <{0}>",
				new Object[] { continueChainIfNotAuthenticated });
		this.continueChainIfNotAuthenticated = continueChainIfNotAuthenticated;
	}
	
    @Override
	public void init(FilterConfig filterConfig) throws ServletException {
    	// doFilter calls ssoUtils on every request, and the field stays null until this line runs.
    	ssoUtils = SSOUtils.getInstance();
    	super.init(filterConfig);
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {

    	// [NB] Feature enabling check is kept here so that any filter configuration etc is done prior to SSO enablement.
    	if (!ssoUtils.isSSOEnabled()) {
    		// With SSO off, the request passes through untouched: no encoding change, no logging
    		// and no parent SSO handling.
    		chain.doFilter(req, resp);
    		return;
    	}
    	
        // These casts assume HTTP traffic, so any other ServletRequest type fails here with a
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        
        try
        {
            // The encoding is set before logRequest reads the parameters, because the servlet API
            // applies it only if it is set before the parameters are first read.
            request.setCharacterEncoding("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            // The failure is only logged, and the request continues with its existing encoding.
            LogSystem.error(
                    getClass(),
                "Invalid Encoding from Http Request",
                new Object[0]);
        }
        
        try
        {
            logRequest(request);
        	
        	// Skip SSO
        	String uri = request.getRequestURI();
        	// The exclusion rule lives in SSOUtils. A true result bypasses the parent filter
        	// entirely for this URI.
        	boolean skipSSO = ssoUtils.skipSSO(uri);

        	if (skipSSO) {
        		chain.doFilter(req, resp);
        	} else {
	        	// Delegate to the super class SSO handling.
	        	super.doFilter(request, response, chain);
        	}
        }
		catch (UncheckedException ex)
		{
			// Only UncheckedException is caught, so IOException, ServletException and other
			// runtime exceptions from the chain propagate unchanged.
			LogSystem.error(
				getClass(),
				"Error applying the SSO check for uri <{0}> and accept headers <{1}> with exception <{2}>",
				new Object[] { request.getRequestURI(), request.getHeader("accept"), ex.getMessage() });

			throw new InternalException(
				InternalException.Reason.CODE_INVARIANT_VIOLATION,
				new Object[] { "Error applying the SSO check because: <{0}>", ex.getMessage() });
		}
    }

    private void logRequest(HttpServletRequest request)
    {
        // The message is built only when trace or debug logging is on. The trace version adds the
        // session id, user session context id, headers and session attributes that the debug
        // version leaves out, and skipSSO is evaluated again for the SSO Enabled entry.
        if(LogSystem.isTraceEnabled(getClass()))
        {
            String logMsg = ""
                    +RequestLogHelper.getRequestId(request)
                    +RequestLogHelper.getRequestUri(request)
                    +RequestLogHelper.getLogStatement("SSO Enabled", !ssoUtils.skipSSO(request.getRequestURI()))
                    +RequestLogHelper.getSSOUserId()
                    +RequestLogHelper.getSSODoorsUserId()
                    +RequestLogHelper.getSSOToken()
                    +RequestLogHelper.getSessionId(request)
                    +RequestLogHelper.getUserSessionContextId()
                    +RequestLogHelper.getRequestCookies(request)
                    +RequestLogHelper.getRequestQueryString(request)
                    +RequestLogHelper.getRequestParams(request)
                    +RequestLogHelper.getRequestHeaders(request)
                    +RequestLogHelper.getSessionAttributes(request);
            // The built text is passed as the message pattern with an empty argument array.
            LogSystem.trace(
                    getClass(),
                    logMsg,
                    new Object[0]);
        }
        else if(LogSystem.isDebugEnabled(getClass()))
        {
            String logMsg = ""
                    +RequestLogHelper.getRequestId(request)
                    +RequestLogHelper.getRequestUri(request)
                    +RequestLogHelper.getLogStatement("SSO Enabled", !ssoUtils.skipSSO(request.getRequestURI()))
                    +RequestLogHelper.getSSOUserId()
                    +RequestLogHelper.getSSODoorsUserId()
                    +RequestLogHelper.getSSOToken()
                    +RequestLogHelper.getRequestCookies(request)
                    +RequestLogHelper.getRequestQueryString(request)
                    +RequestLogHelper.getRequestParams(request);
            LogSystem.debug(
                    getClass(),
                    logMsg,
                    new Object[0]);
        }
    }
    
    /**
     * This resolves to AUTHENTICATION_PROCESSING_FILTER + 80 in DWAFilterChainOrder.
     */
    public int getOrder() {
        return DWAFilterChainOrder.SSO_FILTER;
    }

    @Override
    public String toString()
    {
        return this.getClass().getName()+"[ order="+getOrder()+"; ]";
    }
}
