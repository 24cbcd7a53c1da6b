/*
 * Routes process, project-area and public GET paths to handlers that use a ResourceProcessor
 * chosen by a ResourceProcessorFactory. The factory is built once in the constructor from the
 * injected RM services, and every request goes through it. Project-area GETs copy the URN out of
 * the request URL into the parameter store first, so the processor's get can use it. The catch-all
 * handler for POST, DELETE, HEAD, OPTIONS and TRACE asks the processor for notSupported instead.
 * An UncheckedException becomes an error view, with an OSLC-Core-Version header when the request
 * names an OSLC version.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.model.processor.factory.ResourceProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.licensing.LicensingAspect;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for process and project area requests. Requests using
 * POST/DELETE/HEAD/OPTIONS/TRACE are answered as not supported.
 */
@Controller
@RequestMapping(
		value={
				"/process",
				"/public",
				"/public/*",
				"/xml/doors/public",
				"/xml/doors/public/*",
				"/public/**",
				"/public/**/*",
				"/xml/doors/public/**",
				"/xml/doors/public/**/*"
		}, 
		method={RequestMethod.GET}
)
public class ProcessController extends BaseController {

	// Created once in the constructor and shared by every request; each handler asks it for a
	// processor that fits that request's details, headers and parameters.
	private ResourceProcessorFactory resourceProcessorFactory;
	private LicensingAspect licensingAspect;
	
	// Written to only when a servlet-filter exception is not an UncheckedException, just before it
	// is rethrown.
	private Logger logger = LogManager.getLogger(ProcessController.class);
	
	public ProcessController(
			MessageSource messageSource, RmCore rmCore, RmView rmView,
			RmSession rmSession, RmAddressing rmAddressing, RmREST rmRest,
			RmOSLC rmOslc, WorkingSetBuilder workingSetBuilder) {
		
		super(messageSource, rmCore, rmView, rmSession);
		
		// The factory gets the REST, OSLC, addressing and working-set services, which the base
		// class never receives.
		this.resourceProcessorFactory = 
			new ResourceProcessorFactory(rmRest, rmCore, rmOslc, rmView, rmAddressing, workingSetBuilder);
	}	

	public void setLicensingAspect(LicensingAspect licensingAspect) {
		this.licensingAspect = licensingAspect;
	}

	@RequestMapping(
			value="/movedPermanently"
	)
	public ModelAndView processMovedPermanently(String location) {
		// Returns a plain-text view with the moved-permanently status code. LOCATION is added only
		// for a non-null location, so a null argument gives a view with no LOCATION entry.
		ModelAndView modelAndView = new ModelAndView(
			WebConstants.MovedPermanentlyViewDefinition.VIEW_NAME
		);
		modelAndView.addObject(
				"CONTENT_TYPE", 
				WebConstants.MimeType.TEXT_PLAIN.getIdentifier());
		modelAndView.addObject(
				"STATUS_CODE", 
				WebConstants.HttpStatusCode.MOVED_PERMANENTLY);
		if(location != null)
			modelAndView.addObject("LOCATION", location);
		return modelAndView;
	}
	
	private KeyValueStore<String, String> 
		getAdditionalHeaders(KeyValueStore<String, String> requestHeaders) {
		
		// The OSLC version comes from the request headers through RequestUtils. When none is found
		// it is null, and the returned store is empty, so the error view gets no extra header.
		OslcVersion oslcVersion = RequestUtils.getOslcVersion(requestHeaders);
		
		KeyValueStore<String, String> additionalHeaders = 
			new KeyValueStringStore();
		if(oslcVersion != null)
			additionalHeaders.addValue(
					"OSLC-Core-Version", 
					oslcVersion.getVersion());
		return additionalHeaders;
	}
	
	/**
	 * Error handler for exceptions raised at the servlet filter level.
	 * Unchecked exceptions are turned into an error view; any other
	 * exception is rethrown.
	 */
	@RequestMapping("/servletFilterError")
	public ModelAndView processServletFilterError(
			KeyValueStringStore requestHeaders,
			Exception exception) 
			throws Exception {
		if(exception instanceof UncheckedException) {
			// The Accept header chooses the error content type through MimeType.find. The other
			// handlers here always send RDF/XML.
			String acceptMimeTypes = 
				requestHeaders.getValue("accept");
			String responseContentType = 
				WebConstants.MimeType.find(acceptMimeTypes).getIdentifier();
			KeyValueStore<String, String> additionalHeaders = 
				getAdditionalHeaders(requestHeaders);
			//we only handle unchecked exceptions and rethrow non-unchecked exceptions
			return ErrorUtils.createUncheckedExceptionModelAndView(
				(UncheckedException) exception, responseContentType, additionalHeaders
			);
		}
		// A checked or other non-UncheckedException is logged at debug level and rethrown
		// unchanged, so something further up must handle it.
		logger.debug("Servlet filter error: " + exception.getMessage());
		throw exception; //rethrow exception
	}
	
	/*
	 * Delegated login view; the view name carries the 'rm/' prefix explicitly.
	 */
	@RequestMapping(value="/calm/login.jsp")
	public ModelAndView processDelegatedLogin(ModelMap modelMap, String requestMapping) {
		ModelAndView modelAndView = new ModelAndView("rm/calm/login");
		return modelAndView;
	}
	
	
	@RequestMapping(
		value="/**",
		method={	
			RequestMethod.POST, 
			RequestMethod.DELETE, 
			RequestMethod.HEAD, 
			RequestMethod.OPTIONS,
			RequestMethod.TRACE
		}
	)
	public ModelAndView getProjectAreaNotSupported(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {
		
		try {
			// The processor is picked from the same three stores that are then passed to
			// notSupported, which builds the refusal response for the request's method.
			ResourceProcessor processor = this.resourceProcessorFactory.getProcessResourceProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		}
		catch(UncheckedException ue) {
			// A failure while choosing the processor or building the response is caught here too.
			// The result is always RDF/XML whatever the Accept header says, with the OSLC version
			// echoed when there is one.
			KeyValueStore<String, String> additionalHeaders = 
				getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, 
				WebConstants.MimeType.XML_RDF.getIdentifier(),
				additionalHeaders
			);
		}
		
	}	
	
	@RequestMapping(
		value="/project-areas/**",
		method={RequestMethod.GET}
	)
	public ModelAndView getProjectArea(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {

		try {
			// The URN is taken from the full request URL and stored as the "urn" parameter before
			// the processor is obtained, so the factory and the processor both see it in
			// requestParameters (a URL without one leaves it to the processor's missing-urn error).
			// This mutates the caller's parameter store.
			TorlavexUrn urn = UriUtils.extractUrn(requestDetails.getValue(WebConstants.HttpParameter.requestUrl.name()));
			if (urn != null)
				requestParameters.addValue("urn", urn.toUrnString());

			ResourceProcessor processor = 
				this.resourceProcessorFactory.getProcessResourceProcessor(
					requestDetails,
					requestHeaders,
					requestParameters);

			// The processor's get sees the parameter store that already holds the extracted "urn"
			// entry.
			ModelAndView modelAndView = 
					processor.get(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			// Same fallback as the unsupported-method handler: RDF/XML, with an OSLC-Core-Version
			// header only when the request named a version.
			KeyValueStore<String, String> additionalHeaders = 
				getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, 
				WebConstants.MimeType.XML_RDF.getIdentifier(),
				additionalHeaders
			);
		}
		
	}
}
