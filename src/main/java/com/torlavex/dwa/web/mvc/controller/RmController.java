/*
 * Routes HTTP requests for requirement resources, service discovery, OSLC dialogs, link rendering,
 * TRS feeds, queries, shapes, access control and reporting to processor objects, and turns their
 * failures into error views. Most handlers follow one pattern: ask a factory for a processor
 * chosen from the request details, headers and parameters, call the matching verb method (get,
 * put, post, head or notSupported), and return its ModelAndView. An UncheckedException becomes an
 * error view with a fixed content type, usually together with the OSLC version header that
 * getAdditionalHeaders derives. Most factories are built once in the constructor from the injected
 * Rm services and shared by all requests. The TRS and access handlers instead build factories per
 * request from trackedResourceSetBuilder, which is injected through a setter and must be set
 * before those requests arrive.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.dwa.web.mvc.model.processor.acccess.AccessProcessor;
import com.torlavex.dwa.web.mvc.model.processor.factory.AccessProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.CreationProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.CreationProcessorFactory.CreationFactoryType;
import com.torlavex.dwa.web.mvc.model.processor.factory.DxlServiceProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.LinkRenderingProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.LinkRenderingProcessorFactory.LinkRenderingLevel;
import com.torlavex.dwa.web.mvc.model.processor.factory.QueryProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.ReportingProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.ResourceProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.ResourceShapeProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.ServiceDiscoveryProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.ServiceDiscoveryProcessorFactory.ServiceDiscoveryType;
import com.torlavex.dwa.web.mvc.model.processor.factory.TRSProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.TRSProcessorFactory.TrsRequestType;
import com.torlavex.dwa.web.mvc.model.processor.factory.UICreateRequirementProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.factory.UISelectRequirementProcessorFactory;
import com.torlavex.dwa.web.mvc.model.processor.oslc.DxlServiceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.LinkRenderingProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceShapeProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.UIProcessor;
import com.torlavex.dwa.web.mvc.model.processor.reporting.ReportingProcessor;
import com.torlavex.dwa.web.mvc.model.processor.trs.TRSProcessor;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.linkquery.LinkQueryBuilder;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.generalservices.exception.HttpException;
import com.torlavex.festival.generalservices.exception.HttpException.Reason;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.licensing.LicensingAspect;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants.HttpRequestMethod;
import com.torlavex.festival.widget.WebConstants.HttpStatusCode;
import com.torlavex.festival.widget.WebConstants.MimeType;
import com.torlavex.festival.widget.WebConstants.MovedPermanentlyViewDefinition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({ "/rm", "/rm/*", "/xml/doors/rm", "/xml/doors/rm/*", "/rm/trs2/base/*", "/rm/trs2/base/*/*",
		"/xml/doors/rm/trs2/base/*", "/xml/doors/rm/trs2/base/*/*", "/rm/discovery/catalog/**",
		"/rm/discovery/catalog/**/*", "/xml/doors/rm/discovery/catalog/**",
		"/xml/doors/rm/discovery/catalog/**/*", "/rm/trs2/changelog/*", "/rm/trs2/changelog/*/*",
		"/xml/doors/rm/trs2/changelog/*", "/xml/doors/rm/trs2/changelog/*/*", "/rm/trs/*", "/rm/trs/*/*",
		"/xml/doors/rm/trs/*", "/xml/doors/rm/trs/*/*", "/rm/trs2/base", "/xml/doors/rm/trs2/base", "/rm/dxl/*",
		"/rm/dxl/*/*", "/xml/doors/rm/dxl/*", "/xml/doors/rm/dxl/*/*", "/rm/trs/changelog", "/rm/trs/changelog/*",
		"/xml/doors/rm/trs/changelog", "/xml/doors/rm/trs/changelog/*", "/rm/trs2", "/rm/trs2/*", "/xml/doors/rm/trs2",
		"/xml/doors/rm/trs2/*", "/rm/trs2/changelog", "/xml/doors/rm/trs2/changelog", "/rm/discovery/service/**",
		"/rm/discovery/service/**/*", "/xml/doors/rm/discovery/service/**",
		"/xml/doors/rm/discovery/service/**/*", "/rm/acp/**", "/rm/acp/**/*", "/xml/doors/rm/acp/**",
		"/xml/doors/rm/acp/**/*", "/rm/discovery/catalog", "/rm/discovery/catalog/*", "/xml/doors/rm/discovery/catalog",
		"/xml/doors/rm/discovery/catalog/*", "/rm/discovery/service", "/rm/discovery/service/*",
		"/xml/doors/rm/discovery/service", "/xml/doors/rm/discovery/service/*", "/rm/rest/**", "/rm/rest/**/*",
		"/xml/doors/rm/rest/**", "/xml/doors/rm/rest/**/*", "/rm/trs/base/*", "/rm/trs/base/*/*", "/xml/doors/rm/trs/base/*", "/xml/doors/rm/trs/base/*/*",
		"/rm/trs", "/xml/doors/rm/trs", "/rm/trs/changelog/*/*", "/xml/doors/rm/trs/changelog/*/*", "/rm/trs2/*/*",
		"/xml/doors/rm/trs2/*/*", "/rm/users/*", "/rm/users/*/*", "/xml/doors/rm/users/*", "/xml/doors/rm/users/*/*",
		"/rm/trs/base", "/xml/doors/rm/trs/base", "/rm/oslc/query/**", "/rm/oslc/query/**/*",
		"/xml/doors/rm/oslc/query/**", "/xml/doors/rm/oslc/query/**/*", "/rm/oslc/shape/**", "/rm/oslc/shape/**/*",
		"/xml/doors/rm/oslc/shape/**", "/xml/doors/rm/oslc/shape/**/*", "/json/doors/rm", "/json/doors/rm/*",
		"/rm/calm/v1/*", "/rm/calm/v1/*/*", "/json/doors/rm/calm/v1/*", "/json/doors/rm/calm/v1/*/*", "/rm/calm",
		"/rm/calm/*", "/json/doors/rm/calm", "/json/doors/rm/calm/*", "/rm/calm/v2/*", "/rm/calm/v2/*/*",
		"/json/doors/rm/calm/v2/*", "/json/doors/rm/calm/v2/*/*", "/rm/accessContext/**", "/rm/accessContext/**/*",
		"/json/doors/rm/accessContext/**", "/json/doors/rm/accessContext/**/*", "/rm/acl", "/rm/acl/*",
		"/json/doors/rm/acl", "/json/doors/rm/acl/*", "/rm/accessContext", "/rm/accessContext/*",
		"/json/doors/rm/accessContext", "/json/doors/rm/accessContext/*", "/rm/reporting-rr11/getConfiguration",
		"/rm/reporting-rr11/getConfiguration/*", "/json/doors/rm/reporting-rr11/getConfiguration",
		"/json/doors/rm/reporting-rr11/getConfiguration/*", "/rm/acl/**", "/rm/acl/**/*", "/json/doors/rm/acl/**",
		"/json/doors/rm/acl/**/*",
		"/text/doors/rm", "/text/doors/rm/*", "/rm/**", "/rm/**/*","/text/doors/rm/**", "/text/doors/rm/**/*",  "/text/doors/rm/users/*", "/text/doors/rm/users/*/*",
		"/rm/reporting-rr11/deleted/*", "/rm/reporting-rr11/deleted/*/*",
		"/text/doors/rm/reporting-rr11/deleted/*", "/text/doors/rm/reporting-rr11/deleted/*/*",
		"/rm/reporting-rr11/queryBase", "/rm/reporting-rr11/queryBase/*",
		"/text/doors/rm/reporting-rr11/queryBase", "/text/doors/rm/reporting-rr11/queryBase/*" })
public class RmController extends BaseController {
	/************************************************************************
	 * C O N S T A N T S
	 ***********************************************************************/

	public static final String LINK_RENDERING_PATH = "/rm/calm/linkrenderingcontent";

	/************************************************************************
	 * F I E L D S
	 ***********************************************************************/

	private TrackedResourceSetBuilder trackedResourceSetBuilder;

	// The query factory receives this builder in the constructor. Later assignments through
	// setLinkQueryBuilder change only this field and do not change the reference already handed to
	// queryProcessorFactory.
	private LinkQueryBuilder linkQueryBuilder;
	
	// This one builder is passed to the creation, resource, query and reporting factories, so all
	// of them work against the same working-set instance for the life of the controller.
	private WorkingSetBuilder workingSetBuilder;
	
	// Built once in the constructor and shared by every catalog and service-descriptor request.
	// The handlers pass a ServiceDiscoveryType on each call to choose which kind of document the
	// processor serves.
	private ServiceDiscoveryProcessorFactory serviceDiscoveryProcessorFactory;
	private ResourceProcessorFactory resourceProcessorFactory;
	// Returns a ResourceProcessor for creation requests; postResource always asks it for the
	// Requirement type.
	private CreationProcessorFactory creationProcessorFactory;
	// Serves the CALM 2009 link-rendering paths through getProcessorForCalm2009 and the core
	// link-rendering and rendering-content paths through getProcessor, each time with an explicit
	// LinkRenderingLevel.
	private LinkRenderingProcessorFactory linkRenderingFactory;
	// Shared by the v1 and v2 select-requirement handlers. The version those handlers need is
	// signalled through the "oslc-core-version" header that they add, not through separate
	// factories.
	private UISelectRequirementProcessorFactory uiSelectRequirementProcessorFactory;
	// Same arrangement as the select factory, for the create-requirement dialog paths of both OSLC
	// versions.
	private UICreateRequirementProcessorFactory uiCreateRequirementProcessorFactory;
	private DxlServiceProcessorFactory dxlServiceProcessorFactory;
	// Not set in the constructor. Every TRS HEAD or GET handler replaces it with a new factory
	// built from the current trackedResourceSetBuilder and then uses it at once, so its value
	// between requests is whatever the last TRS request left.
	private TRSProcessorFactory trsProcessorFactory;
	// Holds the linkQueryBuilder and workingSetBuilder passed to the constructor, and serves every
	// GET under "/oslc/query".
	private QueryProcessorFactory queryProcessorFactory;
	private ResourceShapeProcessorFactory resourceShapeProcessorFactory;
	private AccessProcessorFactory accessProcessorFactory;
	// Depends only on workingSetBuilder and backs both the deleted/queryBase reporting paths and
	// the getConfiguration path.
	private ReportingProcessorFactory reportingProcessorFactory;
	private LicensingAspect licensingAspect;
	// The Rm services are kept as fields mainly because the access-control handlers build a new
	// AccessProcessorFactory from rmRest and rmCore on every request.
	private RmCore rmCore;
	private RmView rmView;
	private RmSession rmSession;
	private RmAddressing rmAddressing;
	private RmREST rmRest;
	private RmOSLC rmOslc;

	// Used only in processServletFilterError. The other handlers and verifyTrsEnabled log through
	// LogSystem instead.
	private Logger logger = LogManager.getLogger(RmController.class);

	/************************************************************************
	 * C O N S T R U C T O R S
	 ***********************************************************************/

	/**
	 * Constructor.
	 */
	public RmController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession,
			RmAddressing rmAddressing, RmREST rmRest, RmOSLC rmOslc, LinkQueryBuilder linkQueryBuilder, WorkingSetBuilder workingSetBuilder) {
		// The base controller receives the message source and three of the services; the rest are
		// kept only in this class.
		super(messageSource, rmCore, rmView, rmSession);

		// Stored before the factories are built, although the factories below take the constructor
		// arguments directly rather than these fields.
		this.linkQueryBuilder = linkQueryBuilder;
		this.workingSetBuilder = workingSetBuilder;
		// Each factory gets only the services it needs, and the argument order differs between
		// constructors. Keep the order aligned with each factory's own signature when adding or
		// removing a service.
		this.serviceDiscoveryProcessorFactory = new ServiceDiscoveryProcessorFactory(rmCore, rmRest, rmOslc, rmView);
		this.creationProcessorFactory = new CreationProcessorFactory(rmRest, rmView, rmCore, rmOslc, workingSetBuilder);
		this.resourceProcessorFactory = new ResourceProcessorFactory(rmRest, rmCore, rmOslc, rmView, rmAddressing, workingSetBuilder);
		this.linkRenderingFactory = new LinkRenderingProcessorFactory(rmRest, rmCore, rmView, rmOslc, rmAddressing);
		this.uiSelectRequirementProcessorFactory = new UISelectRequirementProcessorFactory(rmRest, rmCore, rmSession);
		this.uiCreateRequirementProcessorFactory = new UICreateRequirementProcessorFactory(rmRest, rmCore, rmSession);
		// The DXL factory needs only the OSLC service.
		this.dxlServiceProcessorFactory = new DxlServiceProcessorFactory(rmOslc);
		// This is the only place linkQueryBuilder reaches a processor factory.
		this.queryProcessorFactory = new QueryProcessorFactory(rmView, rmOslc, rmRest, rmCore, linkQueryBuilder, workingSetBuilder);
		this.resourceShapeProcessorFactory = new ResourceShapeProcessorFactory(rmRest, rmCore, rmOslc, rmView);
		// The reporting factory receives only the working-set builder; none of the Rm services
		// reach it.
		this.reportingProcessorFactory = new ReportingProcessorFactory(workingSetBuilder);
		// These assignments run after the factories are created. Only rmRest and rmCore are read
		// again later, by the access-control handlers.
		this.rmCore = rmCore;
		this.rmView = rmView;
		this.rmSession = rmSession;
		this.rmAddressing = rmAddressing;
		this.rmRest = rmRest;
		this.rmOslc = rmOslc;
	}

	/************************************************************************
	 * S E T T E R S
	 ***********************************************************************/

	public void setLicensingAspect(LicensingAspect licensingAspect) {
		this.licensingAspect = licensingAspect;
	}

	public void setLinkQueryBuilder(LinkQueryBuilder linkQueryBuilder) {
		// Replaces only the field. The QueryProcessorFactory built in the constructor keeps the
		// builder it was given.
		this.linkQueryBuilder = linkQueryBuilder;
	}

	/************************************************************************
	 * M E T H O D S
	 ***********************************************************************/

	/************ S E R V L E T F I L T E R A C T I O N ***********/

	@RequestMapping(value = { "/movedPermanently" })
	public ModelAndView processMovedPermanently(String location) {
		// The view name comes from MovedPermanentlyViewDefinition, and the model keys set below
		// are what that view reads to form the 301 response.
		ModelAndView modelAndView = new ModelAndView(MovedPermanentlyViewDefinition.VIEW_NAME);
		modelAndView.addObject("CONTENT_TYPE", MimeType.TEXT_PLAIN.getIdentifier());
		// The status is fixed at moved-permanently whatever the caller asked for; the body type is
		// declared as plain text.
		modelAndView.addObject("STATUS_CODE", HttpStatusCode.MOVED_PERMANENTLY);
		// A null location leaves the LOCATION key absent rather than storing a null entry. The
		// view then has no redirect target for that response.
		if (location != null) {
			modelAndView.addObject("LOCATION", location);
		}
		return modelAndView;
	}

	@RequestMapping(value = { "/servletFilterError" })
	public ModelAndView processServletFilterError(KeyValueStringStore requestHeaders, Exception exception)
			throws Exception {
		// Only UncheckedException is turned into an error view here. Any other exception type is
		// logged at debug level and rethrown to the servlet container unchanged.
		if (exception instanceof UncheckedException) {
			String acceptMimeTypes = requestHeaders.getValue("accept");
			// The error body's content type follows the client's Accept header as matched by
			// MimeType.find, instead of the fixed XML_RDF used by most handlers.
			String responseContentType = MimeType.find(acceptMimeTypes).getIdentifier();
			// The OSLC version header is echoed so that a filter failure still reports the version
			// the client asked for.
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView((UncheckedException) exception,
					responseContentType, additionalHeaders);
		}
		logger.debug("Servlet filter error: " + exception.getMessage());
		throw exception;
	}

	/** DELEGATED LOGIN SUPPORT *********************************************************/
	@RequestMapping(value = { "/calm/login.jsp" })
	public ModelAndView processDelegatedLogin(ModelMap modelMap, String requestMapping) {
		// Both parameters are ignored; the handler always returns the same login view name for the
		// view resolver to render.
		ModelAndView modelAndView = new ModelAndView("rm/calm/login");
		return modelAndView;
	}

	/** S E R V I C E D I S C O V E R Y A C T I O N S ***********************/

	@RequestMapping(value = { "/discovery/catalog", "/discovery/catalog/*", "/discovery/catalog/**" }, method = {
			RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS,
			RequestMethod.TRACE })
	public ModelAndView getCatalogNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		// Even for unsupported verbs a catalog processor is built, so that the processor can shape
		// the method-not-allowed response. If building it fails, the UncheckedException goes to
		// the catch below.
		try {
			ServiceDiscoveryProcessor processor = this.serviceDiscoveryProcessorFactory.getProcessor(
					ServiceDiscoveryType.ServiceProviderCatalog, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			// Catalog errors use XML_RDF with no additional headers, unlike the resource handlers,
			// which also attach the OSLC version header.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier());
		}
	}

	@RequestMapping(value = { "/discovery/catalog", "/discovery/catalog/*", "/discovery/catalog/**" }, method = {
			RequestMethod.GET })
	public ModelAndView getCatalog(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			// GET on any catalog path gets the ServiceProviderCatalog processor; the factory
			// receives the full request so it can choose a variant from the details, headers and
			// parameters.
			ServiceDiscoveryProcessor processor = this.serviceDiscoveryProcessorFactory.getProcessor(
					ServiceDiscoveryType.ServiceProviderCatalog, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			// The same error mapping as the unsupported-verb catalog handler. Failures both in
			// choosing the processor and in processor.get end here.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier());
		}
	}

	@RequestMapping(value = { "/discovery/service", "/discovery/service/*", "/discovery/service/**" }, method = {
			RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS,
			RequestMethod.TRACE })
	public ModelAndView getServiceDescriptorNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Same flow as the catalog handlers but with ServiceDescriptor as the discovery type.
			// The processor's notSupported builds the reply for PUT, POST, DELETE, HEAD, OPTIONS
			// and TRACE.
			ServiceDiscoveryProcessor processor = this.serviceDiscoveryProcessorFactory
					.getProcessor(ServiceDiscoveryType.ServiceDescriptor, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier());
		}
	}

	@RequestMapping(method = { RequestMethod.GET }, value = { "/discovery/service", "/discovery/service/*",
			"/discovery/service/**" })
	public ModelAndView getServiceDescriptor(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			// GET on "/discovery/service" and its subpaths returns the service-descriptor document
			// built by the processor.
			ServiceDiscoveryProcessor processor = this.serviceDiscoveryProcessorFactory
					.getProcessor(ServiceDiscoveryType.ServiceDescriptor, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			// The content type of descriptor errors stays XML_RDF regardless of the Accept header.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier());
		}
	}

	/** R E S O U R C E A C T I O N S *****************************************/

	@RequestMapping(value = "/rest/resource", method = { RequestMethod.POST, RequestMethod.DELETE, RequestMethod.HEAD,
			RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getResourceNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// PUT is left out of this mapping because putResource handles it; GET is handled by
			// getResource.
			ResourceProcessor processor = this.resourceProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			// The version header is derived before the error view is built, so an
			// unsupported-method reply still carries OSLC-Core-Version when the request named one.
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}

	@RequestMapping(value = "/rest/resource", method = { RequestMethod.GET })
	public ModelAndView getResource(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			this.resourceProcessorFactory.setTrackedResourceSetBuilder(trackedResourceSetBuilder);
			ResourceProcessor processor = this.resourceProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			// GET delegates fully to the chosen processor; the controller adds nothing to its
			// model.
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = "/users/**", method = RequestMethod.GET)
	public ModelAndView getUserResource(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			ResourceProcessor processor = this.resourceProcessorFactory.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			// User-resource errors use the same XML_RDF and version-header mapping as the
			// requirement handlers.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	@RequestMapping(value = "/users/**", method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getUserResourceNotSupported(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			ResourceProcessor processor = this.resourceProcessorFactory.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	@RequestMapping(value = "/rest/resource", method = { RequestMethod.PUT })
	public ModelAndView putResource(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			// The processor chosen here carries out the update. Its result is kept in modelAndView
			// while the request content is checked afterwards.
			ResourceProcessor processor = this.resourceProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.put(requestDetails, requestHeaders, requestParameters);
			// The content lives in requestDetails under "requestContent". Both a missing value and
			// the empty string take this branch; whitespace-only content does not.
			if (requestDetails.getValue("requestContent") == null
					|| "".equals(requestDetails.getValue("requestContent"))) {
				// The debug message is logged under the RequestUtils class, and the rejected
				// content is included as its first argument.
				LogSystem.debug(RequestUtils.class, "Unable to proceed because the request content is either blank or invalid <{0}>.",
						new Object[] { requestDetails.getValue("requestContent") });
				// Throws a BAD_REQUEST HttpException with "content" as the message argument, so
				// the call ends with that exception instead of returning the processor's view.
				throw new HttpException(Reason.BAD_REQUEST, new Object[] { "content" });
			}
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}

	/** D L X S E R V I C E A C T I O N S ************************************/

	@RequestMapping(value = "/dxl/*", method = { RequestMethod.POST, RequestMethod.DELETE, RequestMethod.HEAD,
			RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getDxlServiceNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// DXL requests support GET and PUT; every other mapped verb is answered by the DXL
			// processor's notSupported.
			DxlServiceProcessor processor = this.dxlServiceProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}

	@RequestMapping(value = "/dxl/*", method = { RequestMethod.GET })
	public ModelAndView getDxlService(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			DxlServiceProcessor processor = this.dxlServiceProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}

	@RequestMapping(value = "/dxl/*", method = { RequestMethod.PUT })
	public ModelAndView putDxlService(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			DxlServiceProcessor processor = this.dxlServiceProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			// PUT passes the whole request to the DXL processor. Unlike putResource, no separate
			// content check follows here.
			ModelAndView modelAndView = processor.put(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}

	/** C R E A T I O N A C T I O N S ****************************************/

	@RequestMapping(value = "/rest/requirementFactory", method = { RequestMethod.POST })
	public ModelAndView postResource(KeyValueStringStore requestDetails, KeyValueStringStore requestHeaders,
			KeyValueStringStore requestParameters) {
		try {
			// Creation always asks for the Requirement factory type; the POST body and parameters
			// are read by the returned processor, not by this controller.
			ResourceProcessor processor = this.creationProcessorFactory.getProcessor(
					CreationFactoryType.Requirement, requestDetails, requestHeaders, requestParameters);
			// The creation processor is typed as ResourceProcessor, so creation goes through its
			// post method.
			ModelAndView modelAndView = processor.post(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(),
					additionalHeaders);
		}
	}

	@RequestMapping(value = "/rest/requirementFactory", method = { RequestMethod.GET, RequestMethod.PUT,
			RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getRequirementFactoryNotSupported(ModelMap modelMap, String requestMethod) {
		try {
			// Unsupported requirement-factory verbs are answered without a processor: the error
			// view names the method that was used and lists POST as the only supported one.
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.POST.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			// Reached only if building the unsupported-method view itself throws an
			// UncheckedException; no version header is added on this path.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier());
		}
	}

	/* OSLC V1 SELECT AND CREATE REQUIREMENT DIALOG SUPPORT */

	@RequestMapping(value = "calm/v1/selectRequirement", method = { RequestMethod.PUT, RequestMethod.DELETE,
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getOslcV1SelectRequirementNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Marks the request as OSLC 1.0 before the shared select factory sees the headers.
			// Because the headers object is changed in place, getAdditionalHeaders in the catch
			// below also sees this value.
			requestHeaders.addValue("oslc-core-version", "1.0");
			UIProcessor processor = this.uiSelectRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	@RequestMapping(value = "calm/v1/createRequirement", method = { RequestMethod.PUT, RequestMethod.DELETE,
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getOslcV1CreateRequirementNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {

		try {
			// The same version marking as the select handler; the create factory is shared between
			// the v1 and v2 paths as well.
			requestHeaders.addValue("oslc-core-version", "1.0");
			UIProcessor processor = this.uiCreateRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V2 SELECT AND CREATE REQUIREMENT DIALOG SUPPORT */

	@RequestMapping(value = "calm/v2/selectRequirement", method = { RequestMethod.PUT, RequestMethod.DELETE,
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getOslcV2SelectRequirementNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The v2 handlers set "2.0" where the v1 handlers set "1.0"; nothing else differs in
			// these unsupported-method paths.
			requestHeaders.addValue("oslc-core-version", "2.0");
			UIProcessor processor = this.uiSelectRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	@RequestMapping(value = "calm/v2/createRequirement", method = { RequestMethod.PUT, RequestMethod.DELETE,
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getOslcV2CreateRequirementNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Version "2.0" is added before the create factory picks a processor for the
			// unsupported verb.
			requestHeaders.addValue("oslc-core-version", "2.0");
			UIProcessor processor = this.uiCreateRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V1 SELECT AND CREATE REQUIREMENT DIALOGS */

	@RequestMapping(value = "/calm/v1/selectRequirement", method = { RequestMethod.GET })
	public ModelAndView getOslcV1SelectRequirement(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// GET on the v1 select dialog: version "1.0" is added, then the UI processor renders
			// the dialog.
			requestHeaders.addValue("oslc-core-version", "1.0");
			UIProcessor processor = this.uiSelectRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	@RequestMapping(value = "/calm/v1/createRequirement", method = { RequestMethod.GET })
	public ModelAndView getOslcV1CreateRequirement(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The v1 create dialog follows the same steps with the create factory.
			requestHeaders.addValue("oslc-core-version", "1.0");
			UIProcessor processor = this.uiCreateRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V2 SELECT AND CREATE REQUIREMENT DIALOGS */

	@RequestMapping(value = "/calm/v2/selectRequirement", method = { RequestMethod.GET })
	public ModelAndView getOslcV2SelectRequirement(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The v2 select dialog adds "2.0"; in its catch, unlike the other dialog handlers, the
			// error type follows the Accept header.
			requestHeaders.addValue("oslc-core-version", "2.0");
			UIProcessor processor = this.uiSelectRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			// The error content type comes from the Accept header through MimeType.find instead of
			// being fixed at XML_RDF.
			String acceptMimeTypes = requestHeaders.getValue("accept");
			String contentType = MimeType.find(acceptMimeTypes).getIdentifier();
			// If the matched type has no identifier, the handler falls back to TEXT_HTML, since a
			// select dialog is shown as a page.
			contentType = ((contentType == null) ? MimeType.TEXT_HTML.getIdentifier() : contentType);
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, additionalHeaders);
		}
	}

	@RequestMapping(value = "/calm/v2/createRequirement", method = { RequestMethod.GET })
	public ModelAndView getOslcV2CreateRequirement(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The v2 create dialog keeps the fixed XML_RDF error type, unlike its select
			// counterpart above.
			requestHeaders.addValue("oslc-core-version", "2.0");
			UIProcessor processor = this.uiCreateRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V1 SELECT REQUIREMENT (FOR PREFILL) */

	@RequestMapping(value = "/calm/v1/selectRequirement", method = { RequestMethod.POST })
	public ModelAndView postOslcV1SelectRequirementForPrefill(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Unlike the GET and unsupported-verb dialog handlers, the POST prefill handlers add
			// no "oslc-core-version" header. The factory therefore sees only whatever version the
			// client itself sent.
			UIProcessor processor = this.uiSelectRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			// POST on the select dialog goes to the UI processor's post method, which takes the
			// prefill data from the request.
			ModelAndView modelAndView = processor.post(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V1 CREATE REQUIREMENT (FOR PREFILL) */

	@RequestMapping(value = "/calm/v1/createRequirement", method = { RequestMethod.POST })
	public ModelAndView postOslcV1CreateRequirementForPrefill(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The same prefill flow as the v1 select POST, using the create factory.
			UIProcessor processor = this.uiCreateRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.post(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V2 SELECT REQUIREMENT (FOR PREFILL) */

	@RequestMapping(value = "/calm/v2/selectRequirement", method = { RequestMethod.POST })
	public ModelAndView postOslcV2SelectRequirementForPrefill(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The v2 select prefill has the same body as the v1 handler; only the mapped path
			// differs.
			UIProcessor processor = this.uiSelectRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.post(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V2 CREATE REQUIREMENT (FOR PREFILL) */

	@RequestMapping(value = "/calm/v2/createRequirement", method = { RequestMethod.POST })
	public ModelAndView postOslcV2CreateRequirementForPrefill(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The v2 create prefill matches the v1 create prefill except for the path.
			UIProcessor processor = this.uiCreateRequirementProcessorFactory.getProcessor(requestDetails, requestHeaders,
					requestParameters);
			ModelAndView modelAndView = processor.post(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	/* OSLC V1 CREATION AND SELECTION DIALOG HOST DECLARATIONS PAGES */

	@RequestMapping(value = { "/calm/v1/selectRequirementCollection" })
	public ModelAndView getOslcV1SelectRequirementCollection(ModelMap modelMap, String requestMapping) {
		// Returns a fixed view name for the v1 collection page; the model map and mapping argument
		// are not used.
		ModelAndView modelAndView = new ModelAndView("rm/calm/v1/selectRequirementCollection");
		return modelAndView;
	}

	/* OSLC V2 CREATION AND SELECTION DIALOG HOST DECLARATIONS PAGES */

	@RequestMapping(value = { "/calm/v2/selectRequirementCollection" })
	public ModelAndView getOslcV2SelectRequirementCollection(ModelMap modelMap, String requestMapping) {
		// The same fixed-view approach for the v2 collection page.
		ModelAndView modelAndView = new ModelAndView("rm/calm/v2/selectRequirementCollection");
		return modelAndView;
	}

	/********************************************************************
	 * L i n k - R e n d e r i n g I n f o - A C T I O N S
	 *******************************************************************/

	/************ O S L C C A L M 2 0 0 9 ************/

	@RequestMapping(value = { "/rest/calm/linkrendering" }, method = { RequestMethod.PUT, RequestMethod.POST,
			RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getLinkRenderingNotSupportedForCalm2009(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The CALM 2009 path always uses Level1, the same level its GET handler uses, and
			// obtains the processor through the CALM-specific factory method.
			LinkRenderingProcessor processor = this.linkRenderingFactory
					.getProcessorForCalm2009(LinkRenderingLevel.Level1, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			// Link-rendering info errors are XML_RDF, whereas the rendering-content errors below
			// are HTML.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	@RequestMapping(value = { "/rest/calm/linkrendering" }, method = { RequestMethod.GET })
	public ModelAndView getLinkRenderingCalm2009(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// GET on "/rest/calm/linkrendering" always uses Level1; the level is not read from the
			// request here.
			LinkRenderingProcessor processor = this.linkRenderingFactory
					.getProcessorForCalm2009(LinkRenderingLevel.Level1, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	/************ O S L C C O R E L i n k - R e n d e r i n g I n f o - A C T I O N S ************/

	@RequestMapping(value = { "/rest/linkrendering" }, method = { RequestMethod.PUT, RequestMethod.POST,
			RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getLinkRenderingNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The core link-rendering path uses the general getProcessor with Level1; only the
			// factory method differs from the CALM 2009 handlers.
			LinkRenderingProcessor processor = this.linkRenderingFactory
					.getProcessor(LinkRenderingLevel.Level1, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}

	@RequestMapping(value = { "/rest/linkrendering" }, method = { RequestMethod.GET })
	public ModelAndView getLinkRendering(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The core link-rendering GET, fixed at Level1 like its unsupported-verb counterpart.
			LinkRenderingProcessor processor = this.linkRenderingFactory
					.getProcessor(LinkRenderingLevel.Level1, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	/************ L i n k - R e n d e r i n g C o n t e n t - A C T I O N S ***********************************/

	/* HTML IMPLEMENTATION */
	
	@RequestMapping(value = { "/calm/linkrenderingcontent" }, method = { RequestMethod.PUT, RequestMethod.POST,
			RequestMethod.DELETE, RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getLinkRenderingContentNotSupported(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Unsupported verbs on the content path are handled at Level2, which is also the
			// default level of the content GET handler.
			LinkRenderingProcessor processor = this.linkRenderingFactory
					.getProcessor(LinkRenderingLevel.Level2, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.notSupported(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			// Content errors are returned as TEXT_HTML because this path serves HTML content, not
			// RDF.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_HTML.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = { "/calm/linkrenderingcontent" }, method = { RequestMethod.GET })
	public ModelAndView getLinkRenderingContent(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The level comes from the "hover" entry of requestDetails, not from the query
			// parameters.
			String level = requestDetails.getValue("hover");
			// Level2 is passed as the fallback, so a missing "hover" entry gives the same level
			// that the unsupported-verb handler uses.
			LinkRenderingLevel linkRenderingLevel = LinkRenderingLevel.find(level, LinkRenderingLevel.Level2);
			LinkRenderingProcessor processor = this.linkRenderingFactory
					.getProcessor(linkRenderingLevel, requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_HTML.getIdentifier(),
					additionalHeaders);
		}
	}

	/************ T R S (O S L C V 1) R e s o u r c e S e t - A C T I O N S ************/

	@RequestMapping(value = "/trs", method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getTRSResourceSet(ModelMap modelMap, String requestMethod)  {
		try {
			// The TRS check runs before the method-not-allowed view is built, so its exception
			// takes precedence over that view when TRS is disabled.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			// GET is listed as the only supported method, although HEAD on "/trs" is also mapped,
			// to headTRSResourceSet.
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			// TRS errors on this path use TEXT_PLAIN, while the method-not-allowed view itself is
			// XML_RDF.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = "/trs", method = { RequestMethod.HEAD })
	public ModelAndView headTRSResourceSet(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The enabled check must come first, because the factory built on the next line also
			// depends on trackedResourceSetBuilder.
			verifyTrsEnabled();
			// Each TRS request replaces the shared factory field with one built from the current
			// builder, and the very next statement uses it.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ResourceSet, requestDetails,
					requestHeaders, requestParameters);
			// HEAD goes to the processor's head method rather than get.
			ModelAndView modelAndView = processor.head(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = "/trs", method = { RequestMethod.GET })
	public ModelAndView getTRSResourceSet(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// Same steps as the HEAD handler, ending in processor.get, with ResourceSet as the TRS
			// request type.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ResourceSet, requestDetails,
					requestHeaders,	requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}

	/************ T R S (O S L C V 1) B a s e - A C T I O N S ************/

	@RequestMapping(value = {"/trs/base", "/trs/base/*"}, method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getTRSBase(ModelMap modelMap, String requestMethod)  {
		try {
			// Unsupported base verbs also go through the TRS check first; GET and HEAD have their
			// own handlers.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = {"/trs/base", "/trs/base/*"}, method = { RequestMethod.HEAD })
	public ModelAndView headTRSBase(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.Base, requestDetails,
					requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.head(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/trs/base", "/trs/base/*"}, method = { RequestMethod.GET })
	public ModelAndView getTRSBase(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// The base GET handler; the processor reads any page segment from the request details
			// it is given.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.Base, requestDetails,
					requestHeaders,	requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	/************ T R S (O S L C V 1) C h a n g e L o g - A C T I O N S ************/

	@RequestMapping(value = {"/trs/changelog", "/trs/changelog/*"}, method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getTRSChangeLog(ModelMap modelMap, String requestMethod)  {
		try {
			// Change-log unsupported verbs follow the same check-then-405 order as the
			// resource-set and base paths.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = {"/trs/changelog", "/trs/changelog/*"}, method = { RequestMethod.HEAD })
	public ModelAndView headTRSChangeLog(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// The change-log HEAD handler builds a new factory and uses the ChangeLog request
			// type.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ChangeLog, requestDetails,
					requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.head(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/trs/changelog", "/trs/changelog/*"}, method = { RequestMethod.GET })
	public ModelAndView getTRSChangeLog(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// The change-log GET handler: the same flow with processor.get.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ChangeLog, requestDetails,
					requestHeaders,	requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}

	/************ T R S (O S L C V 2) R e s o u r c e S e t - A C T I O N S ************/

	@RequestMapping(value = "/trs2", method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getTRS2V2ResourceSet(ModelMap modelMap, String requestMethod)  {
		try {
			// The TRS v2 paths repeat the v1 structure under "/trs2", with the V2 request types.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = "/trs2", method = { RequestMethod.HEAD })
	public ModelAndView headTRS2ResourceSet(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// ResourceSetV2 selects the v2 resource-set document for HEAD.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ResourceSetV2, requestDetails,
					requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.head(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = "/trs2", method = { RequestMethod.GET })
	public ModelAndView getTRS2ResourceSet(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// The v2 resource-set GET builds a new factory like every other TRS handler.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ResourceSetV2, requestDetails,
					requestHeaders,	requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}

	/************ T R S (O S L C V 2) B a s e - A C T I O N S ************/

	@RequestMapping(value = {"/trs2/base", "/trs2/base/*"}, method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getTRS2Base(ModelMap modelMap, String requestMethod)  {
		try {
			// The v2 base unsupported handler also checks the TRS state before building the 405
			// view.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = {"/trs2/base", "/trs2/base/*"}, method = { RequestMethod.HEAD })
	public ModelAndView headTRS2Base(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// BaseV2 is used for HEAD on "/trs2/base" and its one-segment subpaths.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.BaseV2, requestDetails,
					requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.head(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/trs2/base", "/trs2/base/*"}, method = { RequestMethod.GET })
	public ModelAndView getTRS2Base(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// The v2 base GET handler, with the same request type as its HEAD counterpart.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.BaseV2, requestDetails,
					requestHeaders,	requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	/************ T R S (O S L C V 2) C h a n g e L o g - A C T I O N S ************/

	@RequestMapping(value = {"/trs2/changelog", "/trs2/changelog/*"}, method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getTRS2ChangeLog(ModelMap modelMap, String requestMethod)  {
		try {
			// The v2 change-log unsupported verbs: check, then a 405 view that lists GET.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = {"/trs2/changelog", "/trs2/changelog/*"}, method = { RequestMethod.HEAD })
	public ModelAndView headTRS2ChangeLog(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// ChangeLogV2 for HEAD on the v2 change log.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ChangeLogV2, requestDetails,
					requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.head(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/trs2/changelog", "/trs2/changelog/*"}, method = { RequestMethod.GET })
	public ModelAndView getTRS2ChangeLog(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			verifyTrsEnabled();
			// The v2 change-log GET: a new factory, the ChangeLogV2 type, then processor.get.
			this.trsProcessorFactory = new TRSProcessorFactory(trackedResourceSetBuilder);
			TRSProcessor processor = this.trsProcessorFactory.getProcessor(TrsRequestType.ChangeLogV2, requestDetails,
					requestHeaders,	requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier(),
					additionalHeaders);
		}
	}

	/************************************************************************
	 * P R I V A T E M E T H O D S
	 ***********************************************************************/

	private void verifyTrsEnabled() {
		// Requires setTrackedResourceSetBuilder to have been called, since the builder is read
		// without a null check. Every TRS handler calls this method first.
		if (!this.trackedResourceSetBuilder.isTrsEnabled()) {
			LogSystem.debug(this.getClass(), "The request is forbidden because consuming TRS is not enabled.");
			// The refusal is a FORBIDDEN HttpException, and the same sentence serves as both the
			// log text and the message argument.
			throw new HttpException(Reason.FORBIDDEN, new Object[] { "The request is forbidden because consuming TRS is not enabled." });
		}
	}

	// The only way this field is set. getResource, the TRS handlers and the access handlers all
	// read it on every request.
	public void setTrackedResourceSetBuilder(TrackedResourceSetBuilder trackedResourceSetBuilder) {
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
	}

	private KeyValueStore<String, String> getAdditionalHeaders(KeyValueStore<String, String> requestHeaders)
	{
		// If RequestUtils finds an OSLC version in the headers, its string form is echoed back.
		// For a dialog request marked "2.0" above, the error view gets OSLC-Core-Version with that
		// version's text.
		OslcVersion oslcVersion = RequestUtils.getOslcVersion(requestHeaders);
		// Always returns a new store, so a request with no recognised version gets an empty header
		// set, never null.
		KeyValueStore<String, String> additionalHeaders = new KeyValueStringStore();
		if (oslcVersion != null) {
			additionalHeaders.addValue("OSLC-Core-Version", oslcVersion.getVersion());
		}
		return additionalHeaders;
	}

	/************ Q u e r y A C T I O N S *********************************/

	@RequestMapping(value = {"/oslc/query", "/oslc/query/*", "/oslc/query/**"}, 
			method = { RequestMethod.GET })
	public ModelAndView getQuery(KeyValueStringStore requestDetails, 
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Every GET under "/oslc/query" goes to the shared query processor factory, which
			// chooses from the full request.
			QueryServiceProcessor processor = this.queryProcessorFactory
					.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, 
					requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			// Query errors are XML_RDF with the derived version header.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/oslc/query", "/oslc/query/*", "/oslc/query/**"}, 
			method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, 
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getQueryNotSupported(ModelMap modelMap, String requestMethod) {
		try {
			// Non-GET query verbs are answered without a processor; the error lists GET as the
			// only supported method.
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(
					MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier());
		}
	}

	/************ R e s o u r c e S h a p e A C T I O N S*************/
	
	@RequestMapping(value = "/oslc/shape/**", method = { RequestMethod.GET })
	public ModelAndView getResourceShape(KeyValueStringStore requestDetails, 
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Any shape path under "/oslc/shape/" is accepted for GET and passed to the shape
			// processor.
			ResourceShapeProcessor processor = this.resourceShapeProcessorFactory
					.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, 
					requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	// Unsupported-verb handling is mapped only for the requirement and requirementCollection
	// shapes. Other shape paths with non-GET verbs are not matched here.
	@RequestMapping(value = {"/oslc/shape/requirement", "/oslc/shape/requirement/*",
    		"/oslc/shape/requirementCollection", "/oslc/shape/requirementCollection/*"}, 
			method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, 
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getResourceShapeNotSupported(ModelMap modelMap, String requestMethod) {
		try {
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(
					MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier());
		}
	}
	
	/************ A C C E S S C O N T R O L A C T I O N S *****************/

	@RequestMapping(value = {"/acp/**"}, method = { RequestMethod.GET })
	public ModelAndView getAcp(KeyValueStringStore requestDetails, 
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// A missing or blank Accept header (a whitespace-only value trims to length 0) is
			// replaced with TEXT_PLAIN before the factory reads the headers.
			String mimeType = requestHeaders.getValue("accept");
			if (mimeType == null || mimeType.trim().length() == 0) {
				requestHeaders.addValue("accept", MimeType.TEXT_PLAIN.getIdentifier());
			}
			// A new factory is built for each request from rmRest, rmCore and the current
			// trackedResourceSetBuilder.
			AccessProcessorFactory accessProcessorFactory = new AccessProcessorFactory(rmRest, rmCore, trackedResourceSetBuilder);
			AccessProcessor processor = accessProcessorFactory.getProcessor(requestDetails, requestHeaders, requestParameters);
			// The access processor's get produces the response; its errors still use XML_RDF even
			// though the default Accept value set above is plain text.
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/acp/**"}, method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, 
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getAcpNotSupported(ModelMap modelMap, String requestMethod) {
		try {
			// The ACP unsupported-method view is TEXT_PLAIN, unlike the XML_RDF used for the query
			// and shape paths.
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(
					MimeType.TEXT_PLAIN.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = {"/acl/**"}, method = { RequestMethod.GET })
	public ModelAndView getAcl(KeyValueStringStore requestDetails, 
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// The ACL GET applies the same plain-text Accept default as the ACP handler.
			String mimeType = requestHeaders.getValue("accept");
			if (mimeType == null || mimeType.trim().length() == 0) {
				requestHeaders.addValue("accept", MimeType.TEXT_PLAIN.getIdentifier());
			}
			// ACL and ACP requests share the same factory type; the factory tells them apart from
			// the request details.
			AccessProcessorFactory accessProcessorFactory = new AccessProcessorFactory(rmRest, rmCore, trackedResourceSetBuilder);
			AccessProcessor processor = accessProcessorFactory.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/accessContext/**"}, method = { RequestMethod.GET })
	public ModelAndView getAccessContext(KeyValueStringStore requestDetails, 
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Access-context GET uses the same Accept default and per-request factory as ACP and
			// ACL.
			String mimeType = requestHeaders.getValue("accept");
			if (mimeType == null || mimeType.trim().length() == 0) {
				requestHeaders.addValue("accept", MimeType.TEXT_PLAIN.getIdentifier());
			}
			// This is the third handler that builds an AccessProcessorFactory per request, all
			// with the same three arguments.
			AccessProcessorFactory accessProcessorFactory = new AccessProcessorFactory(rmRest, rmCore, trackedResourceSetBuilder);
			AccessProcessor processor = accessProcessorFactory.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			KeyValueStore<String, String> additionalHeaders = getAdditionalHeaders(requestHeaders);
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.XML_RDF.getIdentifier(), additionalHeaders);
		}
	}
	
	@RequestMapping(value = {"/acl/**"}, method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, 
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getAclNotSupported(ModelMap modelMap, String requestMethod) {
		try {
			// ACL unsupported verbs produce a TEXT_PLAIN 405 view listing GET.
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(
					MimeType.TEXT_PLAIN.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	/************ R e p o r t i n g - A C T I O N S ***************/
	
	@RequestMapping(value = {"/reporting-rr11/deleted/requirement", "/reporting-rr11/deleted/requirementCollection", "/reporting-rr11/queryBase"}, 
			method = { RequestMethod.GET })
	public ModelAndView getReportingRR11Resources(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// Both the deleted-resource paths and queryBase go through one reporting factory,
			// which picks the processor from the request.
			ReportingProcessor processor = this.reportingProcessorFactory
					.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, 
					requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			// Reporting errors are TEXT_PLAIN and carry no OSLC version header.
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	// The handler takes only the request method, since the 405 view needs nothing else.
	@RequestMapping(value = {"/reporting-rr11/deleted/requirement", "/reporting-rr11/deleted/requirementCollection", "/reporting-rr11/queryBase"}, 
			method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, 
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getReportingRR11ResourcesNotSupported(String requestMethod) {
		try {
			// The unsupported method is named back to the client, with GET listed as the only
			// allowed method.
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(
					MimeType.TEXT_PLAIN.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	/************ R e p o r t i n g - G e t C o n f i g u r a t i o n A C T I O N S ***************/
	
	@RequestMapping(value = {"/reporting-rr11/getConfiguration"}, method = { RequestMethod.GET })
	public ModelAndView getReportingRR11GetConfiguration(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		try {
			// getConfiguration uses the same factory and get call as the other reporting paths;
			// the path in the request details decides what the processor returns.
			ReportingProcessor processor = this.reportingProcessorFactory
					.getProcessor(requestDetails, requestHeaders, requestParameters);
			ModelAndView modelAndView = processor.get(requestDetails, requestHeaders, 
					requestParameters);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	@RequestMapping(value = {"/reporting-rr11/getConfiguration"}, method = { RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE, 
			RequestMethod.HEAD, RequestMethod.OPTIONS, RequestMethod.TRACE })
	public ModelAndView getReportingRR11GetConfigurationNotSupported(String requestMethod) {
		try {
			// The same TEXT_PLAIN 405 reply as the other reporting paths.
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(
					MimeType.TEXT_PLAIN.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, 
					MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	/********************************************************************
	 *  T R S 2 C o m p a c t C h a n g e L o g - A C T I O N S
	 *******************************************************************/
	@RequestMapping(value = { "/trs2/compact","/trs2/compact/*" }, method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE, RequestMethod.OPTIONS, RequestMethod.TRACE, RequestMethod.HEAD })
	public ModelAndView getTRSCompactChangeLog(ModelMap modelMap, String requestMethod)  {
		try {
			// HEAD is included among the unsupported verbs for the compact change log, unlike the
			// other TRS paths, where HEAD has its own handler.
			verifyTrsEnabled();
			String unsupportedRequestMethod = requestMethod;
			String supportedRequestMethods = HttpRequestMethod.GET.name();
			ModelAndView modelAndView = ErrorUtils.getUnsupportedRequestMethodModelAndView(MimeType.XML_RDF.getIdentifier(), 
					unsupportedRequestMethod, supportedRequestMethods);
			return modelAndView;
		} catch (UncheckedException ue) {
			return ErrorUtils.createUncheckedExceptionModelAndView(ue, MimeType.TEXT_PLAIN.getIdentifier());
		}
	}
	
	// Compact change log is not served; no view is returned.
	@RequestMapping(value = { "/trs2/compact","/trs2/compact/*" }, method = { RequestMethod.GET })
	public ModelAndView getTRSCompactChangeLog(KeyValueStringStore requestDetails,
			KeyValueStringStore requestHeaders, KeyValueStringStore requestParameters) {
		// Spring MVC treats a null ModelAndView from a handler as a request it has already
		// handled, so no view is resolved or rendered for this GET.
		ModelAndView modelAndView = null;
		return modelAndView;
	}
}
