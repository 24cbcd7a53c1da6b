/*
 * Serves requests for old URLs that are mapped to new paths, as a filter in the Spring Security
 * chain. The request URI, with a leading /dwa stripped, is looked up in the injected urlMapping.
 * On a hit, a boolean configuration property decides between an internal forward to the mapped
 * path and a 301 response whose Location is /dwa plus that path. On a miss, the request continues
 * down the chain.
 */
package com.torlavex.dwa.web.mvc.filter;

import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.ui.SpringSecurityFilter;

public class MovedPermanentlyFilter extends SpringSecurityFilter {
	protected static final Logger logger = LogManager.getLogger(MovedPermanentlyFilter.class);
	private static final String DWA_PREFIX = "/dwa";
	private static final String LOCATION_HEADER = "Location";

	
	/**
	 * Keys are request paths without the /dwa prefix, and values are target paths also without it;
	 * setUrlMapping must be called before the first request.
	 */
	private Map<String, String> urlMapping;

	public void setUrlMapping(Map<String, String> urlMapping) {
		this.urlMapping = urlMapping;
	}

	@Override
	public void doFilterHttp(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		
        // Set before anything reads parameters, so the forward target and later filters decode
        // them as UTF-8.
        try {
        	//hack if encoding isnt set when retrieving parameters
            request.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogSystem.error(this.getClass(), "Invalid Encoding from Http Request");
        }
        
		String uri = request.getRequestURI();
		// For example, /dwa/old/page becomes /old/page before the lookup.
		if(uri.startsWith(DWA_PREFIX)){
			uri = uri.substring(DWA_PREFIX.length(), uri.length());
		}
		String movedPermanentlyUrl = urlMapping.get(uri);
		if(movedPermanentlyUrl != null){
			if(isRedirectMovedPermanentlyUrlsEnabled()){
				if(logger.isDebugEnabled()){
					logger.debug("Forwarding moved permantently request from [" + uri + "] to [" + movedPermanentlyUrl + "]");
				}
				// This branch forwards on the server, so the client keeps its old URL and gets no
				// redirect status.
				RequestDispatcher dispatcher = request.getRequestDispatcher(movedPermanentlyUrl);
		        dispatcher.forward(request, response);
			}
			else{
				// A target of /new/page becomes Location /dwa/new/page; the chain is not
				// continued, so no later filter or servlet handles this request.
				movedPermanentlyUrl = DWA_PREFIX + movedPermanentlyUrl;
				response.setHeader(LOCATION_HEADER, movedPermanentlyUrl);
				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
				if(logger.isDebugEnabled()){
					logger.debug("Setting moved permantently location header for request [" + uri + "] to [" + movedPermanentlyUrl + "]");
				}
			}

		}
		else {
			chain.doFilter(request, response);
		}
	}
	
	private boolean isRedirectMovedPermanentlyUrlsEnabled(){
		ConfigurationDefinition.BooleanProperty redirectMovedPermanentlyUrls = ConfigurationDefinition.BooleanProperty.REDIRECT_MOVED_PERMANENTLY_REQUESTS;
		boolean redirectMovedPermanentlyUrlsEnabled = ConfigurationImpl.getInstance().getBooleanProperty(redirectMovedPermanentlyUrls);
		return redirectMovedPermanentlyUrlsEnabled;
	}

	@Override
	public int getOrder() {
		// The position among the Spring Security filters comes from the shared order constants.
		return DWAFilterChainOrder.MOVED_PERMANENTLY_FILTER;
	}

}
