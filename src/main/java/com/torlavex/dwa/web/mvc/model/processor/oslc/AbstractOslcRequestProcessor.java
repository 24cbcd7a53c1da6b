package com.torlavex.dwa.web.mvc.model.processor.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.web.mvc.model.processor.AbstractRequestProcessor;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.query.Properties;
import com.torlavex.dwa.web.mvc.model.query.v2.OslcV2QueryParser;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGeneratorOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilder;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilderOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for OSLC processors: holds the RM service handles, which are null for whichever constructor
 * leaves them out, and pages requirement fetches in batches of pageSize.
 */
public abstract class AbstractOslcRequestProcessor extends AbstractRequestProcessor implements OslcRequestProcessor {

	private OslcUriBuilder uriBuilder = new OslcUriBuilder();
	protected final RmREST rmRest;
	protected final RmCore rmCore;
	protected final RmView rmView;
	protected final RmOSLC rmOslc;
	/**
	 * Batch size for runContainerQuery; 250 uris are fetched as pages of 100, 100 and 50.
	 */
	public final int pageSize = 100; 
	private final OslcV2RdfResourceGeneratorOptimised oslcRdfResourceGeneratorOptimised;

	/**
	 * With this constructor every service handle is null, so getQueryObject returns null and any
	 * method that calls getRmCore or getRmRest directly will fail.
	 */
	public AbstractOslcRequestProcessor() {
		super();
		this.rmRest = null;
		this.rmCore = null;
		this.rmView = null;
		this.rmOslc = null;
		oslcRdfResourceGeneratorOptimised = new OslcV2RdfResourceGeneratorOptimised();
		
	}

	/**
	 * rmOslc stays null here; getResources passes it through to the resource builder as it stands.
	 */
	public AbstractOslcRequestProcessor(RmREST rmRest, RmCore rmCore, RmView rmView) {
		super();
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmView = rmView;
		this.rmOslc = null;
		oslcRdfResourceGeneratorOptimised = new OslcV2RdfResourceGeneratorOptimised();
		
	}

	public AbstractOslcRequestProcessor(RmREST rmRest, RmOSLC rmOslc, RmCore rmCore, RmView rmView) {
		super();
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmView = rmView;
		this.rmOslc = rmOslc;
		oslcRdfResourceGeneratorOptimised = new OslcV2RdfResourceGeneratorOptimised();
		
	}

	protected OslcUriBuilder getUriBuilder() {
		return uriBuilder;
	}
	
	@Override
	protected KeyValueStore<String, String> getAdditionalHeaders() {
		KeyValueStore<String, String> additionalHeaders = new KeyValueStringStore();
		// add the Core version header
		additionalHeaders.addValue("OSLC-Core-Version",getVersion());
		return additionalHeaders;
	}

	/**
	 * Logs unknown prefixes
	 * @param oldModel
	 * @param prefixDefintions
	 * @param properties
	 */
	protected void logUnknownPrefixes(Model oldModel,Map<String,String> prefixDefintions, Set<OslcV2SelectProperty> properties) {
		// only check when info logging is enabled
		if (LogSystem.isInfoEnabled(getClass())) {
			Set<OslcV2SelectProperty> propertiesWithUnknownPrefixes = RdfUtils.getPropertiesWithUnknownPrefixes(oldModel.getNsPrefixMap().keySet(), prefixDefintions.keySet(), properties);
			for (OslcV2SelectProperty property: propertiesWithUnknownPrefixes) {
				LogSystem.info(getClass(), "Ignoring unknown prefix found in property <{0}>", new Object[] {property.getProperty()});
			}
		}
	}

	/**
	 * Get the query writer that represents the supplied oslc query/queryCapabilities values.
	 * 
	 * @param docGuid The guid of the document to query
	 * @param rmPropertyUri The Uri representing the resource collection that the query is intended to return
	 * @param oslcPrefix The prefix for the oslc service (see OSLC core for query specification)
	 * @param oslcWhere The oslc where query (see OSLC core for query specification)
	 * @param oslcSelect The oslc select query (see OSLC core for query specification)
	 * @return the query writer that represents the supplied oslc query/queryCapabilities values, or null if no rm services are available.
	 */
	protected DoorsQueryWriter getQueryObject(Guid docGuid, String rmPropertyUri, String oslcPrefix, String oslcWhere, String oslcSelect)
	{
		DoorsQueryWriter doorsQueryWriter = null;
		// Without both REST and core services no query writer can be built, so the caller gets
		// null rather than an exception.
		if ((null != getRmRest()) && (null != getRmCore())) {
			OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
			List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
			// get the map of native attr name to attr definition object
			Collection<AttributeDefinition> attrDefs = getRmRest().getPublicAttributeDefinitions(docGuid,true,additionalAttributeNames);
			doorsQueryWriter = new DoorsQueryWriter(getRmCore().getInternalLinkPredicateUris(),attrDefs,rmPropertyUri);
			OslcV2QueryParser parser = new OslcV2QueryParser(
					oslcPrefix,
					oslcWhere,
					null,
					oslcSelect,
					doorsQueryWriter);
			// An encoding failure during parsing leaves success false, so it is reported the same
			// way as a malformed query: INVALID_OSLC_QUERY.
			boolean success = false;
			try {
				success = parser.parse();
			} catch (UnsupportedEncodingException e) { }
			if (!success) {
				throw new OslcException(OslcException.Reason.INVALID_OSLC_QUERY);
			}
		}
		return doorsQueryWriter;
	}

	protected RmREST getRmRest() {
		return rmRest;
	}

	protected RmCore getRmCore() {
		return rmCore;
	}

	protected RmView getRmView() {
		return rmView;
	}

	/**
	 * Get the title to display as the name of the document folder/requirement collection
	 * 
	 * @return the title
	 */
	protected String getRequirementCollectionTitle(DocumentAddress docAddress) {
		OslcV2RdfResourceGenerator oslcV2RdfResourceGenerator = new OslcV2RdfResourceGenerator();
		// Assumes a core and view service are present; a processor built with the no-argument
		// constructor throws here.
		AttributeValueList documentAttrs = getRmCore().getAllAttributeValues(docAddress.getDocumentGuid());
		DocumentViewDefinition viewDefinition = (DocumentViewDefinition)getRmView().getViewDefinition(docAddress.getDocumentGuid(), docAddress.getViewGuid());
		String viewDisplayName = viewDefinition.getViewName();
		String title = oslcV2RdfResourceGenerator.getTitleForRequirementCollectionAsPlainText(
				documentAttrs, 
				viewDisplayName,
				docAddress.getDocumentGuid());
		return title;
	}

	/**
	 * returns a set of requirement objects representing a resource collection fetched by supplied query
	 * 
	 * @param doorsQueryWriter The query writer used to generate the query 
	 * @param configContext the config context for the request
	 * @return a set of requirement objects representing a resource collection fetched by supplied query
	 */
	protected Set<OslcV2Requirement> runContainerQuery(
			TorlavexUrn containerUrn,
			String view,
			Collection<OslcV2Resource.Specialisation> specialisations, 
			OslcResource.ResourceType resourceType,
			DoorsQueryWriter doorsQueryWriter,
			boolean isQuery,
			String configContext, 
			boolean ignoreOptedinError)
	{
		// get the query string 
		String filter = doorsQueryWriter.getQueryString();
		OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
		// get the OSLC Requirement collection
		OslcV2RequirementCollection requirementCollection = oslcV2ResourceBuilder.getRequirementCollectionForQuery(
				getRmCore(),
				getRmRest(),
				getRmView(),
				containerUrn,
				view,
				filter,
				specialisations,
				configContext, 
				ignoreOptedinError);
		// get the uris to pass to the GetResources API
		Set<String> uris = requirementCollection.getRequirementURLs();
		// inintialise the paging mechanism
		int i = 0;
		// Reused for every batch and cleared after each flush, so one set serves the whole loop.
		Set<String> page = new LinkedHashSet<String>(pageSize);
		// get the properties that we are interested in 
		Properties properties = doorsQueryWriter.getProperties();
		Properties requiredAttrPredicates = null;
		//for oslc query, reqProperties same as properties
		if(!isQuery) {
			Properties reqProperties = null;
			if (null != properties) {
				// get the Properties object containing property paths with the uses URI as the first predicate
				reqProperties = properties.getNestedProperties(OslcV2Rm.uses.getURI());
			}
			if (null != reqProperties) {
				requiredAttrPredicates = reqProperties;
			}
		}else {
			requiredAttrPredicates = properties;
		}
		// check if we need to output all sub provider properties
		boolean outputAll = (null == requiredAttrPredicates) ? false : requiredAttrPredicates
				.outputAll(isQuery);
		// load the requirements attributes objects in batches of 100
		Set<OslcV2Requirement> resources = new LinkedHashSet<OslcV2Requirement>(uris.size());
		for (String uri:uris) {
			page.add(uri);
			i++;
			// Flush on each full page and also on the last uri, so a final partial page (50 of
			// 250) is not lost; an empty uri set makes no call at all.
			if (i%pageSize == 0 || (i == uris.size())) {
				// add the resource 
				resources.addAll(getResources(page, resourceType, specialisations, requiredAttrPredicates, outputAll, configContext, false));
				page.clear();
			}
		}
		return resources;
	}

	/**
	 * Get a set of resources to represent the specified resource collection or query. 
	 *  
	 * @param uris The requirement uris
	 * @param resourceType The resource type for the collection or query
	 * @param requiredAttrPredicates The properties that are required to be in the data set, should be null if all attributes should be in the data set
	 * @param getAll If true then a request for all attributes will be executed
	 * @param configContext the configContext for this request.
	 * @param ignoreOptedinError whether to ignore any OPTEDIN exception that are raised
	 * @param specialisations
	 * @return The set of requirements
	 */
	@SuppressWarnings("deprecation")
	public Set<OslcV2Requirement> getResources(Set<String> uris,
			OslcResource.ResourceType resourceType,
			Collection<OslcV2Resource.Specialisation> specialisations, Properties requiredAttrPredicates, boolean getAll,
			String configContext, boolean ignoreOptedinError) {
		Set<OslcV2Requirement> members = new LinkedHashSet<OslcV2Requirement>();
		// load all of the hierarchy objects that we profile to get initial hierarchy scan completed
		// check if the uri list contains document or objecy uris
		loadHierarchyObjects(uris, (!getAll && null != requiredAttrPredicates) ? requiredAttrPredicates.getAttrNamesAsString() : "",configContext, ignoreOptedinError);
		List<String> additionalAttributeNames = getOslcV2RdfResourceGeneratorOptimised().getRequirementAttributeMapping().getDisplayNames();
		// run the query to get the resources for each requirement
		for (String uri:uris) {
			switch (resourceType) {
			// Only Requirement is handled; any other type aborts the whole request as an invariant
			// violation.
			case Requirement:
				try {
					// add the requirement
					TorlavexUrn requirementUrn = UriUtils.extractUrn(uri);
					OslcV2ResourceBuilderOptimised oslcV2ResourceBuilder = new OslcV2ResourceBuilderOptimised();
					// get the object address so that we can get the rm property URI
					ObjectAddress objAddress = rmRest.getObjectAddress(requirementUrn, configContext, ignoreOptedinError);
					String moduleUri = rmRest.getUri(objAddress.getDocumentGuid());
					String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(),moduleUri);
					OslcV2Requirement requirementModel = oslcV2ResourceBuilder.getRequirement(
							rmCore,
							rmRest,
							requirementUrn, 
							specialisations, 
							additionalAttributeNames,
							(null==requiredAttrPredicates) ? null : requiredAttrPredicates.getPropertyCollection(),
									getAll,
									rmPropertyUri,
									(null==requiredAttrPredicates) ? "" : requiredAttrPredicates.getAttrNamesAsString(),
									rmOslc,
									configContext, ignoreOptedinError);
					members.add(requirementModel);
				} catch (DataModelException ex) {
					// A missing object is skipped with a warning so one deleted requirement does
					// not fail the batch; every other data model failure propagates.
					if (ex.getReason().equals(DataModelException.Reason.OBJECT_NOT_FOUND)) {
						LogSystem.warn(getClass(), "Skipping adding resource <{0}> which was not found", new Object[] {uri});
					} else {
						LogSystem.debug(getClass(), "Unable to add resource for <{0}> because <{1}>", new Object[] {uri, ex.getMessage()});
						// re-throw the exception
						throw ex;
					}
				}
				break;
			default:
				LogSystem.error(getClass(), "Unable to get resource members for unknown resource type <{0}>", new Object[] {resourceType});
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"Unable to get resource members for unknown resource type <" + resourceType + ">"});
			}
		}
		return members;
	}

	@SuppressWarnings({ "deprecation", "deprecation" })
	private void loadHierarchyObjects(Set<String> uris,String properties, String configContext, boolean ignoreOptedinError) {
		// create the guid set
		Set<Guid> guids = new LinkedHashSet<Guid>(uris.size());
		// extract the Urn and lookup the guid of each requested requirement/requirement collection
		for (String uri:uris) {
			TorlavexUrn urn = UriUtils.extractUrn(uri);
			Guid guid = null;
			try {
				ObjectAddress objAddress = getRmRest().getObjectAddress(urn,configContext, ignoreOptedinError);
				guid = objAddress.getObjectGuid();
			} catch (UncheckedException e) {
				// the uri does not address an object, so look it up as a document
				DocumentAddress docAddress= getRmRest().getDocumentAddress(urn,"", configContext, ignoreOptedinError);
				guid = docAddress.getDocumentGuid();
			}
			// Duplicate guids collapse in the set while first-seen order is kept.
			guids.add(guid);
		}
		// load the objects into core layer
		getRmCore().loadHierarchyObjects(guids,properties);
	}

	/**
	 * Precedence: the oslc_config.context request parameter, then the configuration-context
	 * header, then the oslc_config.context header; null if none is present.
	 */
	protected String getConfigContext(KeyValueStore<String, String> requestParams, KeyValueStore<String, String> requestHeaders) {
		String configContext = requestParams.getValue("oslc_config.context");
		if(null==configContext) {
			configContext = requestHeaders.getValue("configuration-context");
		}
		if (null == configContext) {
			configContext = requestHeaders.getValue("oslc_config.context");
		}
		return configContext;
	}
	protected OslcV2RdfResourceGeneratorOptimised getOslcV2RdfResourceGeneratorOptimised() {
		return oslcRdfResourceGeneratorOptimised;
	}
}
