package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * @description This class contains methods to handle requests with an 'Admin' interpretation and output format.
 *
 * Note: This class inherits methods from the {@link com.torlavex.dwa.web.mvc.controller.BaseController} class
 */
@Controller
@RequestMapping({
		"/admin", "/admin/*",
		"/text/doors/admin", "/text/doors/admin/*",

		"/admin/**", "/admin/**/*",
		"/text/doors/admin/**", "/text/doors/admin/**/*",
		"/admin/**/*/*", "/text/doors/admin/**/*/*"
})
public class AdminController extends BaseController
{
	// These fields hold the same services the base class keeps.
	private RmCore rmCore;
	private RmView rmView;
	private RmSession rmSession;
	
	Logger logger = LogManager.getLogger(AdminController.class);

	public AdminController(
			MessageSource messageSource,
			RmCore rmCore,
			RmView rmView,
			RmSession rmSession
	)
	{
		super(messageSource, rmCore, rmView, rmSession);
		this.rmCore = rmCore;
		this.rmView = rmView;
		this.rmSession = rmSession;
	}

	/**
	 * @description Builds an error response for exceptions raised by servlet filters; other exceptions are rethrown.
	 */
	@RequestMapping("/servletFilterError")
	public ModelAndView processServletFilterError(KeyValueStringStore requestHeaders, Exception exception) throws Exception
	{
		if (exception instanceof UncheckedException)
		{
			String acceptMimeTypes = requestHeaders.getValue("accept");
			String responseContentType = WebConstants.MimeType.find(acceptMimeTypes).getIdentifier();

			return ErrorUtils.createUncheckedExceptionModelAndView((UncheckedException)exception, responseContentType);
		}
		else // Unexpected exception
		{
			// The exception is only logged at debug level and then passed on unchanged.
			logger.debug("Servlet filter error: " + exception.getMessage());
			throw exception;
		}
	}

	/**
	 * @description Redirects all admin requests to the default DWA uri.
	 */
	@RequestMapping({
			"/", "/*",
			"/**"
	})
	public ModelAndView processRequest(ModelMap modelMap, HttpServletRequest request, HttpServletResponse response, KeyValueStringStore requestHeaders)
	{
		try
		{
			try
			{
				final String DWA_DEFAULT_URI = "/dwa";
				response.sendRedirect(DWA_DEFAULT_URI);
				
				return null;
			}
			catch(Exception ex)
			{
				// A failed redirect is wrapped in an InternalException, which the outer catch
				// turns into an error view in the requested mime type.
				throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, new Object[]{ex.getMessage()});
			}
		} 
		catch (UncheckedException ue)
		{
			String acceptMimeTypes = requestHeaders.getValue("accept");
			String responseContentType = WebConstants.MimeType.find(acceptMimeTypes).getIdentifier();

			return ErrorUtils.createUncheckedExceptionModelAndView(ue, responseContentType);
		}
	}
	
}
