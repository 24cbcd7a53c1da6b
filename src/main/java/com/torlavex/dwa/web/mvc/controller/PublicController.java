/*
 * Serves the service-discovery resources under the public prefixes: rootservices, scr,
 * registration and application-about. Each resource has a pair of handlers, one that answers with
 * the processor's get and one that refuses with notSupported. Both handlers ask the
 * ServiceDiscoveryProcessorFactory, built once in the constructor, for the processor of that
 * resource's ServiceDiscoveryType. An UncheckedException thrown while choosing or running the
 * processor becomes an RDF/XML error view. Unlike ProcessController, these error views carry no
 * extra headers.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.model.processor.factory.ServiceDiscoveryProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.ServiceDiscoveryProcessorFactory.ServiceDiscoveryType;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * The class-level mapping sets the path prefixes but no HTTP method, so each handler's own method
 * list decides which requests it takes.
 */
@Controller
@RequestMapping({
	"/public",
	"/public/*",
	"/xml/doors/public",
	"/xml/doors/public/*",
	"/public/**",
	"/public/**/*",
	"/xml/doors/public/**",
	"/xml/doors/public/**/*"
})
public class PublicController extends BaseController {

	// Shared by all eight handlers; each call passes the ServiceDiscoveryType it needs together
	// with the request stores.
	private ServiceDiscoveryProcessorFactory serviceDiscoveryProcessorFactory;

	public PublicController(
			MessageSource messageSource, RmCore rmCore,
			RmView rmView, RmSession rmSession, RmREST rmRest, RmOSLC rmOslc) {
		super(messageSource, rmCore, rmView, rmSession);
		
		// Only the core, REST, OSLC and view services reach the factory; the message source and
		// session go only to the base class.
		this.serviceDiscoveryProcessorFactory = 
				new ServiceDiscoveryProcessorFactory(rmCore, rmRest, rmOslc, rmView);
	}

	// Takes every listed method except GET on rootservices, so the getRootServices handler below
	// keeps GET.
	@RequestMapping(
			value="/rootservices",
			method={RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE,
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE}
	)
	public ModelAndView getRootServicesNotSupported(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {

		try {
			// The RootServices processor produces the refusal itself through notSupported, so the
			// status and body for a wrong method come from the processor, not from this
			// controller.
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.RootServices,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.notSupported(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			// The two-argument error builder is used, so the error view never carries an
			// OSLC-Core-Version header, whatever the request sent.
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}	
	
	@RequestMapping(
			value="/rootservices",
			method={RequestMethod.GET}
	)
	public ModelAndView getRootServices(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {

		try {
			// The factory is given the same RootServices type as the refusing handler; only get
			// instead of notSupported differs.
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.RootServices,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.get(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}	
	
	// Same split as rootservices: scr answers only GET, and these six methods are refused by the
	// JazzScr processor.
	@RequestMapping(
			value="/scr",
			method={RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE}
	)
	public ModelAndView getJazzScrNotSupported(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {

		try {
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.JazzScr,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.notSupported(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}	
	
	@RequestMapping(
			value="/scr",
			method={RequestMethod.GET}
	)
	public ModelAndView getJazzScr(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {
		try {
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.JazzScr,
							requestDetails,
							requestHeaders,
							requestParameters);

			// The JazzScr processor's get builds the scr document from the request stores.
			ModelAndView modelAndView = 
					rootServices.get(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}	
	
	// The reverse of the other resources: registration refuses GET along with PUT, DELETE, HEAD,
	// OPTIONS and TRACE.
	@RequestMapping(
			value="/registration",
			method={RequestMethod.GET, RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE}
	)
	public ModelAndView getJazzRegistrationNotSupported(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {

		try {
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.JazzRegistration,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.notSupported(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}	
	
	// POST is the only method served for registration, and it still goes to the processor's get
	// method, which is given the POST request's stores.
	@RequestMapping(
			value="/registration",
			method={RequestMethod.POST}
	)
	public ModelAndView getJazzRegistration(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {
		try {
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.JazzRegistration,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.get(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}
	
	// application-about is served by the JazzPublisher type. Both GET and POST are left to the
	// handler below, so only these five methods are refused.
	@RequestMapping(
			value="/application-about",
			method={RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE}
	)
	public ModelAndView getJazzApplicationAboutNotSupported(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {

		try {
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.JazzPublisher,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.notSupported(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}	
	
	// GET and POST both go to the JazzPublisher processor's get, so the processor sees the same
	// call whichever of the two methods arrived.
	@RequestMapping(
			value="/application-about",
			method={RequestMethod.GET, RequestMethod.POST}
	)
	public ModelAndView getJazzApplicationAbout(
			KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, 
			KeyValueStringStore requestParameters) {
		try {
			ServiceDiscoveryProcessor rootServices = 
					this.serviceDiscoveryProcessorFactory.getProcessor(
							ServiceDiscoveryType.JazzPublisher,
							requestDetails,
							requestHeaders,
							requestParameters);

			ModelAndView modelAndView = 
					rootServices.get(requestDetails, requestHeaders, requestParameters);

			return modelAndView;
		}
		catch(UncheckedException ue) {
			// Errors here get the same fixed RDF/XML content type as every other handler in this
			// controller.
			return ErrorUtils.createUncheckedExceptionModelAndView(
				ue, WebConstants.MimeType.XML_RDF.getIdentifier()
			);
		}
	}
}
