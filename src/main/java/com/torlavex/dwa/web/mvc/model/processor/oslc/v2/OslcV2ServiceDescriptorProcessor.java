package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ServiceDiscoveryProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.JazzProcess;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.util.ErrorUtils;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.util.OslcUriBuilder.ResourceShapeType;
import com.torlavex.festival.datalayer.util.OslcUriBuilder.ServiceDescriptorType;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.impl.data.DXLServicesConfigImpl;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.Address.DestinationType;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.authentication.oauth.v1.OAuthV1ConfigurationDetails;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource.Specialisation;
import com.torlavex.festival.rmservices.vo.view.ViewDefinition;
import com.torlavex.festival.widget.WebConstants.GetOslcV2ServiceDescriptorViewDefinition;
import com.torlavex.festival.widget.WebConstants.HttpRequestMethod;
import com.torlavex.festival.widget.WebConstants.MimeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * The model processor for OSLC Core 2.0 service discovery resources.
 */
public class OslcV2ServiceDescriptorProcessor extends AbstractOslcRequestProcessor implements ServiceDiscoveryProcessor {
	
	/** Instance of <code>RmCore</code>. */
	private final RmCore rmCore;

	/** Instance of <code>RmREST</code>. */
	private final RmREST rmRest;

	/** Instance of <code>RmOSLC</code>. */
	private final RmOSLC rmOslc;
	
	/** Instance of <code>RmView</code>. */
	private final RmView rmView;

	
	
	
	/**
	 * Constructor for this <code>RequestProcessor</code> class.
	 * 
	 * @param rmCore an instance of <code>RmCore</code>
	 * @param rmRest an instance of <code>RmREST</code>
	 * @param rmOslc an instance of <code>RmOSLC</code>
	 * @param rmView an instance of <code>RmView</code>
	 */
	public OslcV2ServiceDescriptorProcessor(RmCore rmCore, RmREST rmRest, RmOSLC rmOslc, RmView rmView) {
		this.rmCore = rmCore; 
		this.rmRest = rmRest;
		this.rmOslc = rmOslc;
		this.rmView = rmView;
	}
	
	
	
	
	
	
	/**
	 * Returns an immutable set representing the HTTP request methods supported. This
	 * will never return null whereby, if no request methods are supported then an
	 * empty set can be returned.
	 * 
	 * @return a set of request methods supported
	 */
	@Override
	public Set<String> getSupportedRequestMethods() {
		// The set to return that contains supported request methods
		Set<String> supportedMethods = new HashSet<String>();
		// GET is the only method this descriptor answers.
		supportedMethods.add(HttpRequestMethod.GET.name());

		// Return an unmodifiable view of the supported request methods
		Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
		return unmodifiedMethods;
	}
	
	
	

	/**
	 * Returns an immutable set representing the Mime Types supported.
	 * This will never return null whereby, if no Mime Types are
	 * supported then an empty set can be returned.
	 * 
	 * @return a set of Mime Types supported
	 */
	@Override
	public Set<String> getSupportedMimeTypes() {
		// The set to return that contains supported mime types
		Set<String> supportedMimeTypes = new TreeSet<String>();
		
		// The empty string is listed so that a request with no usable Accept value still matches a
		// supported type; get() maps it to RDF/XML.
		supportedMimeTypes.add("");
		
		supportedMimeTypes.add(MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(MimeType.XML.getIdentifier());
		supportedMimeTypes.add(MimeType.WILDCARD.getIdentifier());		
		
		// Return an unmodifiable view of the supported mime types
		Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
		return unmodifiedMimeTypes;
	}
	

	/**
	 * Gets the version for which this resource supports.
	 * 
	 * @return a String representation of the version
	 */
	@Override
	public String getVersion() {
		return OslcVersion.V2.getVersion();
	}
	


	/**
	 * <p>This resource processing method is expected to return one of the following MIME types:</p>
	 * <p/>
	 * <ul>
	 *   <li>application/rdf+xml</li>
	 *   <li>application/xml</li>
	 * </ul>
	 * <p/>
	 * A wildcard or empty Mime Type falls back to RDF/XML.
	 * <p/>
	 * The following request parameters and headers are used to define the request:</p>
	 * </p>
	 *   
	 * <ul>
	 *   <li>HTTP Header: <code>accept</code> - The Mime Type requested for the response</li>
	 * </ul>
	 * 
	 * @param requestDetails a container for details on the HTTP request
	 * @param requestHeaders a container for details on the HTTP request headers
	 * @param requestParams a container for details on the HTTP request parameters
	 */
	@Override
	public ModelAndView get(KeyValueStore<String, String> requestDetails, KeyValueStore<String, String> requestHeaders, KeyValueStore<String, String> requestParams) {
		ModelAndView modelAndView = null;

		try {
						
			// The URN of the requested resource, if any
			TorlavexUrn urn = RequestUtils.getRequestUrn(requestDetails, requestParams, true);
			
			// Gets the db-configuration parameter
			String configContext = getConfigContext(requestParams, requestHeaders);
			
			// The resources being summarised
			String urnParam = ((urn != null) ? urn.toUrnString() : null);
			
			// The view specified in the request.
			String viewId = RequestUtils.getRequestValue(requestDetails, requestParams, "view", true);
			
			// Content type (Mime type) for the response
			String contentType = getContentType(requestHeaders);
			// An empty or wildcard Accept value is answered as RDF/XML, so the view always
			// receives a concrete content type.
			if (contentType.equals(MimeType.WILDCARD.getIdentifier()) || contentType.equals("")) {
				contentType = MimeType.XML_RDF.getIdentifier();
			}
			
			Collection<Specialisation> specialisations = RequestUtils.getSpecialisations(requestDetails, requestHeaders, requestParams);

			// Evaluates the request to help reduce repetative work preparing the ModelAndView
			modelAndView = new ModelAndView(GetOslcV2ServiceDescriptorViewDefinition.VIEW_NAME);
			modelAndView.addObject("CONTENT_TYPE", contentType);
			modelAndView.addObject("ADDITIONAL_HEADERS", getAdditionalHeaders());
			modelAndView.addObject("SPECIALISATIONS", specialisations);
			// Read once here because the all flag decides the branch taken for any requested
			// resource.
			boolean isAllFlag = specialisations.contains(Specialisation.ALL_FLAG);

			// This runs before any branch so the base URI check fails early; an unset base URI
			// throws before any descriptor fields are built.
			populateCommonModelAndView(modelAndView, urnParam, viewId);
						
			boolean isOptedIn = false;
			
			// No resource specified: the request is for the top level Service Descriptor
			if (urn == null) {				
				if (specialisations.contains(Specialisation.REPORTING_LQE)) {
					// The reporting descriptor for the root is built with an empty view id, so any
					// view given in the request is ignored.
					populateResourceReportingModelAndView(modelAndView, urn, urnParam, "");
				} else {
					populateTopLevelModelAndView(modelAndView, urn, urnParam, configContext);
				}
				
				isOptedIn = true;
			}
				
			else {
				// The GUID type decides whether the URN names a folder, a database root or an
				// artifact.
				Guid guid = rmCore.getGuid(urn);
				GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
				
				// The all-flag path is checked before the folder test, so a folder with the all
				// flag gets the reporting descriptor and is not marked opted in.
				if (isAllFlag) {
					if (guidHelper.isGuidAFolder(guid)) {
						if (specialisations.contains(Specialisation.REPORTING_LQE)) {
							// Folders always use an empty view id for reporting; only a non-folder
							// resource passes the requested view on.
							populateResourceReportingModelAndView(modelAndView, urn, urnParam, "");
						} else {
							populateTopLevelReportingModelAndView(modelAndView, urn, urnParam);
						}
					} else {
						populateResourceReportingModelAndView(modelAndView, urn, urnParam, viewId);
					}
				} else if (guidHelper.isGuidAFolder(guid) || guidHelper.isGuidADatabaseRoot(guid)) {				
					isOptedIn = true;
					
					if (specialisations.contains(Specialisation.REPORTING_LQE)) {
						populateResourceReportingModelAndView(modelAndView, urn, urnParam, "");
					} else {
						populateTopLevelModelAndView(modelAndView, urn, urnParam, configContext);
					}
				} 
				
				else {			
					// Only for an artifact does the opt-in state come from the repository; the
					// root, folders and database roots are always reported as opted in.
					isOptedIn = rmCore.isOptedIn(guid);
					
					// The request is for an artifact (Requirement or RequirementCollection)
					populateResourceModelAndView(modelAndView, urn, urnParam, viewId, configContext);
				}			
			}
				
			// Opted In
			modelAndView.addObject("OPTEDIN", isOptedIn);
			
		} catch (UncheckedException ue) {
			// Get the best matching client desired mime type
			String contentType = RequestUtils.getMatchingMediaType(requestHeaders.getValue("accept"), getSupportedMimeTypes());
			// When no supported type matches the Accept header, the error is still rendered as
			// RDF/XML rather than leaving the content type null.
			contentType = (contentType != null ? contentType : MimeType.XML_RDF.getIdentifier());			
			modelAndView = ErrorUtils.createUncheckedExceptionModelAndView(ue, contentType, getAdditionalHeaders());
		}
		
		return modelAndView;
		
	}


	
	

	/*
	 * private helper method that helps to populate the common fields of the model
	 * and view for computing requests.
	 */
	private void populateCommonModelAndView(ModelAndView modelAndView, String urnParam, String viewId) {
		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		String baseUri = databaseConfiguration.getDwaUri();
		// A blank or missing base URI means the descriptor cannot form absolute URIs, so the
		// request fails with an invalid configuration error.
		if (!StringUtils.hasText(baseUri)) {
			LogSystem.error(this.getClass(), "The Database Configuration values are either invalid or have not been set.", new Object[0]);
			throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION, new Object[0]);
		}
		
		OAuthV1ConfigurationDetails oauthConfigurationDetails = new OAuthV1ConfigurationDetails(baseUri);
		
		// Maps each namespace prefix to its URI for the RDF output; a later put with the same
		// prefix would replace an earlier one.
		Map<String, String> prefixDefinitions = new HashMap<String, String>();
		prefixDefinitions.put("rdf", RDF.getURI());
		prefixDefinitions.put("foaf", FOAF.getURI());
		prefixDefinitions.put(OslcCore.getNsPrefix(), OslcCore.getURI());
		prefixDefinitions.put(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		prefixDefinitions.put(OslcV2DCTerms.getNsPrefix(), OslcV2DCTerms.getURI());
		prefixDefinitions.put(JazzProcess.getNsPrefix(), JazzProcess.getURI());
		
		modelAndView.addObject("OAUTH_CONFIGURATION_DETAILS", oauthConfigurationDetails);
		modelAndView.addObject("PREFIX_DEFINITIONS", prefixDefinitions);
	}
	

	/*
	 * private helper method that helps to populate the model and view fields for the ServiceDescriptor at the root level.
	 */
	private void populateTopLevelModelAndView(ModelAndView modelAndView, TorlavexUrn urn, String urnParam, String configContext) {		
		// Passing true adds the select-collection dialog, which only folders and projects offer.
		populateDialogsModelAndView(modelAndView, urn, urnParam, null, true, configContext);
		
		// A null URN argument gives the repository-wide resource shapes rather than ones scoped to
		// a resource.
		String resourceShapeRequirementUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.Requirement, null);
		String resourceShapeRequirementCollectionUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.RequirementCollection, null);
		String requirementUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryDatabaseRequirement, null, null);
		String requirementCollectionUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryDatabaseRequirementCollection, null, null);
		String rdfAboutUrl = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.About, urnParam, null);
		String label = getLabel(urn, null);
		
		modelAndView.addObject("LABEL", label);
		modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
		modelAndView.addObject("QUERY_DATABASE_REQUIREMENT_URI", requirementUri);
		modelAndView.addObject("QUERY_DATABASE_REQUIREMENT_COLLECTION_URI", requirementCollectionUri);
		modelAndView.addObject("RESOURCE_SHAPE_QUERY_DATABASE_REQUIREMENT_URI", resourceShapeRequirementUri);
		modelAndView.addObject("RESOURCE_SHAPE_QUERY_DATABASE_REQUIREMENT_COLLECTION_URI", resourceShapeRequirementCollectionUri);

		Collection<DXLServicesConfigImpl> dxlServiceUris = getDxlServices();
		modelAndView.addObject("DXL_SERVICES_COLLECTION", dxlServiceUris);
	}
	

	/*
	 * private helper method that helps to populate the model and view fields for the ServiceDescriptor 
	 * for a Requirement or RequirementCollection.
	 */
	private void populateResourceModelAndView(ModelAndView modelAndView, TorlavexUrn urn, String urnParam, String viewId, String configContext) {		
		populateDialogsModelAndView(modelAndView, urn, urnParam, viewId, false, configContext);
		
		String rdfAboutUrl = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.About, urnParam, viewId);
		String label = getLabel(urn, viewId);
		String queryResourceUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryResource, urnParam, viewId);

		String requirementFactoryUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.RequirementFactory, urnParam, viewId);

		Collection<DXLServicesConfigImpl> dxlServiceUris = getDxlServices();

		modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
		modelAndView.addObject("LABEL", label);
		modelAndView.addObject("DXL_SERVICES_COLLECTION", dxlServiceUris);
		modelAndView.addObject("QUERY_RESOURCE_URI", queryResourceUri);
		modelAndView.addObject("REQUIREMENT_FACTORY_URI", requirementFactoryUri);
	}
	

	/*
	 * private helper method that helps to populate the model and view fields for the ServiceDescriptor 
	 * for the All Flagged Specialisation
	 */
	private void populateAllFlagModelAndView(ModelAndView modelAndView, TorlavexUrn urn, String urnParam, String viewId) {
		// Unlike the other builders, this one uses the all-resources query and about URIs for the
		// given URN and view.
		String rdfAboutUrl = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.AboutAll, urnParam, viewId);
		String label = getLabel(urn, viewId);
		String requirementUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryResourceAll, urnParam, viewId);
		String resourceShapeRequirementUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.Requirement, urnParam);
		
		modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
		modelAndView.addObject("LABEL", label);
		modelAndView.addObject("QUERY_RESOURCE_URI", requirementUri);
		modelAndView.addObject("RESOURCE_SHAPE_REQUIREMENT_URI", resourceShapeRequirementUri);
	}
		

	/*
	 * private helper method that helps to populate the model and view fields for ServiceDescriptors 
	 * that use dialogs to communicate with the OSLC Primary Resources and Delegate UI resources.
	 */
	private void populateDialogsModelAndView(ModelAndView modelAndView, TorlavexUrn urn, String urnParam, 
			String viewId, boolean isFolderOrProject, String configContext) {
		// Fixed dialog size handed to the view for the selection and creation dialogs.
		final String WIDTH = "600px";
		final String HEIGHT = "500px";
		String label = getLabel(urn, viewId);
		String selectRequirementUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.SelectRequirement, urnParam, viewId);
		String createRequirementUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.CreateRequirement, urnParam, viewId);

		String resourceShapeRequirementUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.Requirement, urnParam);

		modelAndView.addObject("LABEL", label);

		modelAndView.addObject("WIDTH", WIDTH);
		modelAndView.addObject("HEIGHT", HEIGHT);
		
		modelAndView.addObject("SELECT_REQUIREMENT_URI", selectRequirementUri);
		modelAndView.addObject("CREATE_REQUIREMENT_URI", createRequirementUri);
		modelAndView.addObject("RESOURCE_SHAPE_REQUIREMENT_URI", resourceShapeRequirementUri);

		// Artifacts get only the requirement dialogs; the collection picker is added only for a
		// folder or project.
		if (isFolderOrProject) {
			String selectRequirementCollectionUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.SelectRequirementCollection, urnParam, viewId);
			modelAndView.addObject("SELECT_REQUIREMENT_COLLECTION_URI", selectRequirementCollectionUri);
		}
	}
	
	
	/**
	 * The top-level reporting descriptor carries only its about URL and label, with no query or
	 * shape URIs.
	 */
	private void populateTopLevelReportingModelAndView(ModelAndView modelAndView, TorlavexUrn urn, String urnParam) {
		String rdfAboutUrl = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.AboutAll, urnParam, null);
		String label = getLabel(urn, null);
		
		modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
		modelAndView.addObject("LABEL", label);
	}
	
	
	/**
	 * Builds the reporting descriptor: the query base URIs, resource shapes and project area URI,
	 * all scoped to the given URN and view.
	 */
	private void populateResourceReportingModelAndView(ModelAndView modelAndView, TorlavexUrn urn, String urnParam, String viewId) {
		String rdfAboutUrl = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.AboutAll, urnParam, viewId);
		String label = getLabel(urn, viewId);
		
		String reportingRequirementCollectionUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryReportingRequirementCollection, urnParam, viewId);
		String reportingRequirementUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryReportingRequirement, urnParam, viewId);
		String allRequirementUri = getUriBuilder().getServiceDescriptorUri(ServiceDescriptorType.QueryResourceAll, urnParam, viewId);
		String resourceShapeReportingRequirementCollectionUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.ReportingRequirementCollection, urnParam);
		String resourceShapeReportingRequirementUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.ReportingRequirement, urnParam);
		String resourceShapeRequirementUri = getUriBuilder().getResourceShapeUri(getVersion(), ResourceShapeType.Requirement, urnParam);
		String projectAreaUri = getUriBuilder().getProjectAreaUri(urnParam);
		
		modelAndView.addObject("RDF_ABOUT_URL", rdfAboutUrl);
		modelAndView.addObject("LABEL", label);
		modelAndView.addObject("QUERY_REPORTING_REQUIREMENT_COLLECTION_BASE_URI", reportingRequirementCollectionUri);
		modelAndView.addObject("QUERY_REPORTING_REQUIREMENT_BASE_URI", reportingRequirementUri);
		modelAndView.addObject("QUERY_RESOURCE_URI", allRequirementUri);
		modelAndView.addObject("RESOURCE_SHAPE_REQUIREMENT_URI", resourceShapeRequirementUri);
		modelAndView.addObject("RESOURCE_SHAPE_REPORTING_REQUIREMENT_URI", resourceShapeReportingRequirementUri);
		modelAndView.addObject("RESOURCE_SHAPE_REPORTING_REQUIREMENT_COLLECTION_URI", resourceShapeReportingRequirementCollectionUri);
		modelAndView.addObject("PROJECT_AREA_URI", projectAreaUri);
		
	}
	

	/*
	 * private helper method that resolves the label of the described resource: the repository name,
	 * a Requirement Collection label or the title of a folder.
	 * @return: A String formatted appropriately.
	 */
	private String getLabel(TorlavexUrn urn, String viewId) {
		String label = "";
		
		// No resource or a URN ending in "-A": use the default repository name.
		if (urn == null || urn.toUrnString().endsWith("-A")) {
			label = rmRest.getDefaultRepositoryName();
		} 
		
		else {
			Set<DestinationType> addressTypes = new HashSet<DestinationType>();
			addressTypes.add(DestinationType.MODULE);
			addressTypes.add(DestinationType.CONTAINER);
			// Only modules and containers can be described here; the verify calls reject any other
			// address type or a resource that does not exist.
			Address.DestinationType addressType  = RequestUtils.verifyAddressType(rmRest, addressTypes, urn, "urn", "", true);
			RequestUtils.verifyResourceExists(rmRest, addressType, urn, false, "", true);
			
			// The request is for the Service Descriptor of a RequirementCollection
			if (addressType == DestinationType.MODULE) {
				label = getRequirementCollectionLabel(urn, viewId);
			} 
		
			// The request is for the Service Descriptor of a container
			else {
				label = rmRest.getTitle(urn);
			}
		}
	
		return label;
	}
	
	
	/*
	 * private helper method that formats the content of the view to a label of the form:
	 * <Requirement Collection Name> : <(optional) View Name>
	 * @return: A String formatted appropriately.
	 */
	private String getRequirementCollectionLabel(TorlavexUrn urn, String viewId) {
		String label = "";
		
		DocumentAddress documentAddress = rmRest.getDocumentAddress(urn, viewId, "", true);
		ViewDefinition vd = rmView.getViewDefinition(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());

		// The cast assumes a module's view definition is always a DocumentViewDefinition; any
		// other type throws ClassCastException.
		String viewName = ((DocumentViewDefinition) vd).getViewName();
		
		// The Requirement Collection, the View Name and concatenation pattern (:) forms the Label.
		String moduleName = rmRest.getTitle(urn);
		// Example: module "Specs" with view "Draft" gives "Specs: Draft"; a blank view name gives
		// just "Specs".
		label = (StringUtils.hasText(viewName) ? (moduleName + ": " + viewName) : moduleName);
		
		return label;
	}
	
	
	private Collection<DXLServicesConfigImpl> getDxlServices() {
		Map<String, DXLServicesConfigImpl> dxlServices = rmOslc.getDXLServices();
		// Sized to the map so the copy loop does not resize; the map's own entries are left
		// unchanged and new objects are returned.
		Collection<DXLServicesConfigImpl> dxlServiceUris = new ArrayList<DXLServicesConfigImpl>(dxlServices.size());
		
		DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
		String baseUri = databaseConfiguration.getDwaUri();
		if (!StringUtils.hasText(baseUri)) {
			LogSystem.error(this.getClass(), "The Database Configuration values are either invalid or have not been set.", new Object[0]);
			throw new OslcException(OslcException.Reason.INVALID_CONFIGURATION, new Object[0]);
		}
		
		for (String serviceName : dxlServices.keySet()) {
			DXLServicesConfigImpl service = dxlServices.get(serviceName);
			DXLServicesConfigImpl outputService = new DXLServicesConfigImpl();
			// Each service name is appended to the DXL service base URI, so the output name is a
			// full URI rather than the bare key.
			outputService.setName(UriUtils.dxlServiceUri(baseUri) + serviceName);
			outputService.setTitle(service.getTitle());
			outputService.setDescription(service.getDescription());
			dxlServiceUris.add(outputService);
		}

		return dxlServiceUris;
	}
}
