/*
 * Sends an HTTP redirect to the URL stored under REDIRECT_URL in the model. The default status is
 * REDIRECT, and the response is logged first only when debug logging is on.
 */
package com.torlavex.dwa.ui.mvc.view.http;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class HttpRedirectView extends HttpView {

	public HttpRedirectView(MessageSource messageSource) {
		super(messageSource);
	}
	
	@Override
	protected void setDefaultResponseHeaderValues() {
		setDefaultHttpStatusCode(WebConstants.HttpStatusCode.REDIRECT);
	}
		
	@Override
	protected void renderModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String redirectUrl = (String)model.get("REDIRECT_URL");
		
		// The guard means logResponse runs only when debug logging is enabled.
		if (LogSystem.isDebugEnabled(getClass())) {
			logResponse(request, response, redirectUrl);
		}
		
		response.sendRedirect(redirectUrl);
	}

	
} // end of class
