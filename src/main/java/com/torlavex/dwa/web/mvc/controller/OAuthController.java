/*
 * Spring MVC controller for OAuth consumer-key registration and related OAuth pages. A POST to
 * request-consumer-key reads a JSON body that must include a secret and may include a name. It
 * generates a random key and persists name, key and secret through the injected consumer details
 * service. Requests with other methods on that path get an unsupported-method error. Exceptions
 * raised by servlet filters are routed to a handler that turns unchecked ones into error views
 * carrying an OSLC-Core-Version header.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.ibm.json.java.JSONObject;
import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.oslcservices.oauth.provider.DWAConsumerDetailsService;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * The same handlers are reachable under plain, json and text prefixes, with and without nested
 * path segments.
 */
@Controller
@RequestMapping(value =
{
	"/oauth",
	"/oauth/*",
	"/json/doors/oauth",
	"/json/doors/oauth/*",
	"/oauth/**",
	"/oauth/**/*",
	"/json/doors/oauth/**",
	"/json/doors/oauth/**/*",
	"/text/doors/oauth",
	"/text/doors/oauth/*",
	"/text/doors/oauth/**",
	"/text/doors/oauth/**/*"
})
public class OAuthController extends BaseController 
{
	// required to persist consumer key
	private DWAConsumerDetailsService consumerDetailsService = null;
	
	// Used only to log unexpected servlet filter errors before they are rethrown.
	private Logger logger = LogManager.getLogger(OAuthController.class);
	
	public OAuthController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession)
	{
		super(messageSource, rmCore, rmView, rmSession);
	}

	// Reads the entire request body and parses it as JSON; an empty body yields null, which the
	// caller reports as a missing body.
	private JSONObject getRequestBody(HttpServletRequest servletRequest) 
	{
		JSONObject json = null;
		// parse body
		StringBuilder buf = new StringBuilder();

		try 
		{
			String line = null;
			BufferedReader reader = servletRequest.getReader();
			while ((line = reader.readLine()) != null)
			{
				// readLine strips line terminators, so a newline is re-added to keep the body's
				// line structure for the parser.
				buf.append(line).append("\n");
			}

			if (buf != null && buf.toString().length() > 0) 
			{
				json = JSONObject.parse(buf.toString());
			}
		} catch (IOException ex) 
		{
			LogSystem.error(WebArgumentHandler.class,"Could not parse json request object.",ex);
			// An IOException thrown while reading or parsing becomes an InternalException, which
			// the caller's UncheckedException handler turns into a 400 response.
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Error parsing json request");
		}
		return json;
	}

	/**
	 * @param consumerDetailsService
	 *            the consumerDetailsService to set
	 */
	public void setConsumerDetailsService(DWAConsumerDetailsService consumerDetailsService)
	{
		// processRequestConsumerKey stores keys through this service, so it must be set before
		// that endpoint is used.
		this.consumerDetailsService = consumerDetailsService;
	}

	/**
	 * Processes errors raised by servlet filters.
	 * @param requestHeaders
	 *            The HTTP request headers.
	 * @param exception
	 *            The exception that occurred.
	 * @return the error model and view
	 * @throws Exception
	 */
	@RequestMapping("/servletFilterError")
	public ModelAndView processServletFilterError(KeyValueStringStore requestHeaders, Exception exception)
			throws Exception {

		// Only UncheckedException is converted into an error view; any other exception is logged
		// at debug level and rethrown.
		if (exception instanceof UncheckedException) {
			String acceptMimeTypes = requestHeaders.getValue("accept");
			// The error response type is chosen from the request's Accept header.
			String responseContentType = WebConstants.MimeType.find(acceptMimeTypes).getIdentifier();
			// The raw KeyValueStore cast lets the string store be passed to the generically typed
			// getAdditionalHeaders.
			return ErrorUtils.createUncheckedExceptionModelAndView((UncheckedException)exception, responseContentType, getAdditionalHeaders((KeyValueStore) requestHeaders));
		}
		// throw unexpected exception
		logger.debug("Servlet filter error: " + exception.getMessage());
		throw exception;
	}
	
	private KeyValueStore<String, String> getAdditionalHeaders(KeyValueStore<String, String> requestHeaders) {
		// Return the Core Version
		OslcVersion oslcVersion = RequestUtils.getOslcVersion(requestHeaders);
		KeyValueStore<String, String> additionalHeaders = (KeyValueStore) new KeyValueStringStore();
		additionalHeaders.addValue("OSLC-Core-Version", oslcVersion.getVersion());
		return additionalHeaders;
	}

	// Has no method restriction, so POST is served by the more specific mapping below and every
	// other method lands here with an unsupported-method response naming POST.
	@RequestMapping("/request-consumer-key")
	public ModelAndView processRequestConsumerKeyNotSupported(ModelMap modelMap, String requestMethod)
	{
		try
		{
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = WebConstants.HttpRequestMethod.POST.name();
			ModelAndView modelAndView =	ErrorUtils.getUnsupportedRequestMethodModelAndView(
					WebConstants.MimeType.APPLICATION_JSON.getIdentifier(), unsupportedRequestMethod,
					supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue)
		{
			// If building that response itself fails, a 400 text/html error view is returned
			// instead.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, WebConstants.HttpStatusCode.BAD_REQUEST, WebConstants.MimeType.TEXT_HTML.getIdentifier());
		}
	}

	@RequestMapping(method =  RequestMethod.POST, value = "/request-consumer-key")
	public ModelAndView processRequestConsumerKey(HttpServletRequest request)
	{
		try
		{
			JSONObject json = getRequestBody(request);

			request.getContentType();
			// Remote host and port joined by a colon; this becomes the consumer name when none is
			// supplied.
			String authority = request.getRemoteHost()+":"+request.getRemotePort();
			
			// A missing or empty body is rejected with INVALID_REQUEST naming "body".
			if( json == null ) 
			{
				LogSystem.debug(OAuthController.class, "Error creating consumer key because the request body is missing.");		
				throw new HttpException(HttpException.Reason.INVALID_REQUEST,"body");
			}
			String name = (String) json.get(WebConstants.HttpParameter.name.name());
			String secret = (String) json.get(WebConstants.HttpParameter.secret.name());
	
			// The secret is mandatory while the name is optional, so only the secret is validated
			// here.
			if (secret == null)
			{
				LogSystem.debug(OAuthController.class, "Error creating consumer key because the 'secret' is missing.");
				throw new HttpException(HttpException.Reason.INVALID_PROPERTY, "secret");
			}
	
			// A fresh random key is generated on every call, so registering the same name twice
			// yields two different keys.
			String key = UUID.randomUUID().toString();
	
			// a missing name is not an error, the authority is used
			// as the name for persistence instead
			if (name == null|| name.length()==0)
			{
				if (LogSystem.isDebugEnabled(OAuthController.class))
				{
					LogSystem.debug(OAuthController.class, "The consumer key 'name' is missing, defaulting to authority [" + authority + "].");
				}
				name = authority;
			}
	
			consumerDetailsService.createOrUpdateConsumerDetails(name, key, secret);
	
			// The response carries only the generated key, never the submitted secret.
			ModelAndView modelAndView = new ModelAndView(WebConstants.OAuthRequestConsumerKeyViewDefinition.VIEW_NAME);
			modelAndView.addObject("CONTENT_TYPE", WebConstants.MimeType.APPLICATION_JSON.getIdentifier());
			modelAndView.addObject("KEY", key);
			return modelAndView;
		} catch (UncheckedException ue)
		{
			// Every validation failure above, including a missing secret, ends here as a 400
			// text/html error view.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue,
					WebConstants.HttpStatusCode.BAD_REQUEST,
					WebConstants.MimeType.TEXT_HTML.getIdentifier());
		}
	}

	
	@RequestMapping(value ="/oauth_login.jsp")
	public ModelAndView processOAuthLogin(ModelMap modelMap, String requestMapping ) 
	{
		// Renders the OAuth login page view for any request method, without using the request
		// arguments.
		ModelAndView modelAndView = new ModelAndView("oauth/oauth_login");
		return modelAndView;		
	}	
}
