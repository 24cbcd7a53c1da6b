package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.QueryServiceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2ResourceBuilder;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.util.RequestUtils;
import com.torlavex.festival.datalayer.workingset.WorkingSetBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcResource;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.oslc.parser.OslcParser;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectByNameParser;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;
import com.torlavex.festival.generalservices.oslc.v2.parser.writer.OslcV2PropertyByNameWriterImpl;
import com.torlavex.festival.generalservices.util.RdfTriple;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An abstract implementation of processor for the OSLC query service.
 * <p>
 * Subclasses will provide a mechanism to obtain a correct working set 
 * of related requirement resources.
 *
 */
 
public abstract class AbstractOslcV2QueryProcessor extends AbstractOslcRequestProcessor 
	implements QueryServiceProcessor {

	private final RmREST rmRest;
	private final RmView rmView;
	private final RmCore rmCore;
	private final RmOSLC rmOslc;
	
	
	private final OslcV2RdfResourceGenerator oslcRdfResourceGenerator;
	private final QueryType queryType;
	
	
	protected final String LAST_MODIFIED_TIME = "attribute=\"Last Modified Time\" value=";
	protected final String START_FILTER_TAG = "<";
	protected final String END_FILTER_TAG = "/>";
	
	
	private WorkingSetBuilder workingSetBuilder;
	
	/**
	 * Create an abstract query processor.
	 * 
	 * 
	 * @param rmRest - access to the RestMediator
	 * @param rmOslc - access to the OslcService.
	 * @param rmCore - access to the RM Core service
	 * @param rmView - access to the RM View Service
	 * @param queryType- type of query
	 */
	public AbstractOslcV2QueryProcessor (RmREST rmRest, 
			RmOSLC rmOslc, 
			RmCore rmCore, 
			RmView rmView,
			QueryType queryType) {
		// No working set builder is supplied, so getWorkingSetBuilder returns null for processors
		// built this way.
		this(rmRest, rmOslc, rmCore, rmView, queryType, null);
	}

	

	/**
	 * Create an abstract query processor.
	 *  
	 * @param rmRest - access to the RestMediator
	 * @param rmOslc - access to the OslcService.
	 * @param rmCore - access to the RM Core service
	 * @param rmView - access to the RM View Service
	 * @param queryType - type of query
	 * @param workingSetBuilder - Builder for the workingSet
	 */
	public AbstractOslcV2QueryProcessor (RmREST rmRest, 
			RmOSLC rmOslc, 
			RmCore rmCore, 
			RmView rmView,
			QueryType queryType, WorkingSetBuilder workingSetBuilder) {
		
		this.rmRest = rmRest;
		this.rmCore = rmCore;
		this.rmView = rmView;
		this.rmOslc = rmOslc;
		
		this.oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
		
		this.queryType = queryType;
		
		this.workingSetBuilder = workingSetBuilder;
	}
	
	

	@Override
	public Set<String> getSupportedRequestMethods() {
		
		// Only GET is supported.
		final Set<String> supportedMethods = new HashSet<String>();
		supportedMethods.add(WebConstants.HttpRequestMethod.GET.name());

		// Return an immutable copy of supported methods
		final Set<String> unmodifiedMethods = Collections.unmodifiableSet(supportedMethods);
		return unmodifiedMethods;
	}
	
	
	@Override
	public Set<String> getSupportedMimeTypes() {
		
		// A TreeSet keeps the MIME types in sorted order.
		final Set<String> supportedMimeTypes = new TreeSet<String>();
		supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
		
		// Return an immutable copy of supported mime types
		final Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
		return unmodifiedMimeTypes;
	}

	
	@Override
	public String getVersion() {
		return OslcVersion.V2.getVersion();
	}
	
	@Override
	protected RmREST getRmRest () {
		return this.rmRest;
	}
	
	@Override
	protected RmView getRmView () {
		return this.rmView;
	}
	
	
	@Override
	protected RmCore getRmCore () {
		return this.rmCore;
	}
	
	protected RmOSLC getRmOslc () {
		return this.rmOslc;
	}
	
		
	/**
	 * Gets the workingSetBuilder object.
	 * @return - The workingSetBuilder object.
	 */
	protected WorkingSetBuilder getWorkingSetBuilder() {
		return this.workingSetBuilder;
	}


	protected Map<Model, Resource> runMemberQuery (final Set<String> uris,
			final String oslcPrefix,
			final String oslcSelect, 
			final OslcResource.ResourceType resourceType, 
			final Collection<OslcV2Resource.Specialisation> specialisations,
			final Shapes shape,
			final Collection<RdfTriple> excludedTriples, 
			final String configContext) {
		
		return runMemberQuery (uris,
				oslcPrefix,
				oslcSelect,
				resourceType, 
				specialisations,
				shape,
				excludedTriples, 
				configContext , false);
	}
	
	/**
	 * Runs the member query in pages of 500 uris.
	 * 
	 * @param uris - A set of uris consisting of configuration Ids, backend Ids, URNs.
	 * @param oslcPrefix - a comma delimited set of: <vocabularyShortName>=<vocabularyTerm><Uri>.
	 * @param oslcSelect - a comma delimited set of property values and names as defined by: http://open-services.net/wiki/core/OSLC-Core-2.0-Specification/.  Eg. "dcterms:title,dcterms:description"
	 * @param resourceType
	 * @param shape
	 * @return the models of the members, mapped to their resource type.
	 */
	protected Map<Model, Resource> runMemberQuery (final Set<String> uris,
			final String oslcPrefix,
			final String oslcSelect, 
			final OslcResource.ResourceType resourceType, 
			final Collection<OslcV2Resource.Specialisation> specialisations,
			final Shapes shape,
			final Collection<RdfTriple> excludedTriples, 
			final String configContext , boolean ignoreOptedinError) {
	
		// A LinkedHashMap keeps members in the order of the uris. The keys are Model instances, so
		// each member is a separate entry.
		Map<Model, Resource> results = new LinkedHashMap<Model, Resource>();
		
		// construct query string for parsing
		String queryString = "";
		if (null != oslcPrefix) {
			queryString += "oslc.prefix=" + oslcPrefix;
		}
		
		if (null != oslcSelect) {
			// The "&" is added only for a non-empty prefix, so a null or empty prefix gives just
			// "oslc.select=...". An empty but non-null prefix still leaves "oslc.prefix=" in front
			// of the select.
			if ((null != oslcPrefix) && (!oslcPrefix.isEmpty())) {
				queryString += "&";
			}
			
			queryString += "oslc.select=" + oslcSelect;
		}
		
		// Create a query parser to identify all the properties to return
		OslcV2PropertyByNameWriterImpl writer = new OslcV2PropertyByNameWriterImpl();
		OslcParser parser = new OslcV2SelectByNameParser(queryString, writer);
		
		Map<String, String> prefixDefintions = new HashMap<String, String>();
		Set<OslcV2SelectProperty> properties = new LinkedHashSet<OslcV2SelectProperty>();

		// Parse the query & get the list of properties to return
		final boolean success = parser.parse();
		// On a failed parse the empty map and set made above are kept, so a malformed select or
		// prefix quietly falls back to the title-only output instead of failing.
		if (success) {
			prefixDefintions = writer.getNameSpaceMap();
			properties = writer.getSelectProperties();
		}
				
		Configuration configuration = ConfigurationImpl.getInstance();
		Boolean disableQuerySelect = configuration.getBooleanProperty(ConfigurationDefinition.BooleanProperty.DISABLE_QUERY_SELECT);
		
		// With query select disabled, the uri is used as the title
		if (disableQuerySelect) {
			final int pagesize = 500;
			int i = 0;
			Set<String> page = new LinkedHashSet<String>(pagesize);
			for (String uri : uris) {
				page.add(uri);
				// Flushes a page every 500 uris and once more at the last uri, so 1201 uris give
				// pages of 500, 500 and 201. The i == uris.size() check assumes uris holds no more
				// entries than the loop visits. An empty set never calls the page fetch, and the
				// result stays empty.
				if (++i % pagesize == 0 || i == uris.size()) {
					results.putAll(getResourcesWithUriAsTitle(page, resourceType, configContext, ignoreOptedinError));
					page.clear();
				}
			}
        } else if (properties.size() > 0) {
            final int pagesize = 500;
            int i = 0;
            Set<String> page = new LinkedHashSet<String>(pagesize);
            // Get the requirements by the property names
            for (String uri : uris) {
                page.add(uri);
                // Same 500-uri paging as the disabled-select branch: a full page or the final
                // partial page is fetched and then cleared for reuse.
                if (++i % pagesize == 0 || i == uris.size()) {
                    results.putAll(getResourcesByPropertyName(page, prefixDefintions, properties, resourceType,
                            specialisations, shape, excludedTriples, configContext , ignoreOptedinError));
                    page.clear();
                }
            }
        } else {        
			final int pagesize = 500;
			int i = 0;
			Set<String> page = new LinkedHashSet<String>(pagesize);
			// Get the requirements with no 'oslc.select' or 'oslc.prefix' - the 
			// default case.
			for (String uri : uris) {
				page.add(uri);
				// Same 500-uri paging, but getResourcesWithTitle takes no ignoreOptedinError, so
				// opted-in errors are never ignored on this path.
				if (++i % pagesize == 0 || i == uris.size()) {
					results.putAll(getResourcesWithTitle(page, prefixDefintions, properties, resourceType, specialisations, configContext));
					page.clear();
				}
			}
		}
		
		return results;
	}

	/**
	 * Get the resource members return with the short form, using the uri as the title:
	 * 
	 * 
	 *	<resourceType> rdf:about = <URI>
	 *	<oslc:title>:
	 * 		<dcterms:title>URI</dcterms:title>
	 *  </oslc:title>
	 * </resourceType>
	 *
	 *
	 * @param uris
	 * @param resourceType
	 * @param configContext
	 * @param ignoreOptedinError
	 * @return the models of the members, mapped to their resource type.
	 */
	private Map<Model, Resource> getResourcesWithUriAsTitle (final Set<String> uris, final OslcResource.ResourceType resourceType, final String configContext, boolean ignoreOptedinError) { 
		final Map<Model, Resource> members = new LinkedHashMap<Model, Resource>();
		
		if(uris == null) {
			return members;
		}
		// fetch RequirementGuids before hand to enable from local cache later on - improves performance
		loadHierarchyObjects(uris, /* properties */null, ignoreOptedinError, configContext);
		
		for (String uri : uris) {
			
			switch (resourceType) {
			case Requirement:	
				try {
					final Model requirementModel = getResourcesWithUriAsTitle(uri, OslcV2Rm.Requirement);
					members.put(requirementModel, OslcV2Rm.Requirement);
				} catch (DataModelException ex) {
					// A requirement that no longer exists is logged and left out of the result.
					// Any other data model failure aborts the whole query.
					if(ex.getReason().equals(DataModelException.Reason.OBJECT_NOT_FOUND)) {
						LogSystem.warn(this.getClass(), "Skipping adding resource <{0}> which was not found", new Object[]{uri});
					} else {
						// exceptions other than object not found are still fatal
						LogSystem.debug(this.getClass(), "Unable to add resource for <{0}> because <{1}>", new Object[]{uri, ex.getMessage()});
						throw ex;
					}
				}
				break;

			case RequirementCollection:
				try {
					final Model requirementCollectionModel = getResourcesWithUriAsTitle(uri, OslcV2Rm.RequirementCollection);
					members.put(requirementCollectionModel, OslcV2Rm.RequirementCollection);
				} catch (DataModelException ex) {
					// For collections the skippable reason is DOCUMENT_NOT_FOUND, not
					// OBJECT_NOT_FOUND, because a collection resolves as a document.
					if(ex.getReason().equals(DataModelException.Reason.DOCUMENT_NOT_FOUND)) {
						LogSystem.warn(this.getClass(), "Skipping adding resource <{0}> which was not found", new Object[]{uri});
					} else {
						// exceptions other than document not found are still fatal
						LogSystem.debug(this.getClass(), "Unable to add resource for <{0}> because <{1}>", new Object[]{uri, ex.getMessage()});
						throw ex;
					}
				}
				break;
			
			// Only Requirement and RequirementCollection are handled. Any other resource type is
			// treated as an internal invariant violation and ends the query on the first uri.
			default:
				LogSystem.error(this.getClass(), "Unable to get resource members for unknown resource type <{0}>", new Object[]{resourceType});
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to get resource members for unknown resource type <" + resourceType + ">" });
			} 
		}
		
		return members;
	}

	
	/**
	 * Get the resource members return with the short form:.
	 * 
	 * 
	 *	<oslc_rm:Requirement rdf:about = <URI>
	 *	<oslc:title>:
	 * 		<dcterms:title>Title of the requirement</dcterms:title>
	 *  </oslc:title>
	 * </oslc_rm:Requirement>
	 *
	 * @param uris
	 * @param prefixDefintions
	 * @param properties
	 * @param resourceType
	 * @param specialisations
	 * @param configContext
	 * @return the models of the members, mapped to their resource type.
	 */
	private Map<Model, Resource> getResourcesWithTitle (final Set<String> uris, final Map<String, String> prefixDefintions, 
							final Set<OslcV2SelectProperty> properties, 
							final OslcResource.ResourceType resourceType, 
							final Collection<OslcV2Resource.Specialisation> specialisations,
							final String configContext) {
		final Map<Model, Resource> members = new LinkedHashMap<Model, Resource>();
		
		// fetch RequirementGuids before hand to enable from local cache later on - improves performance
		loadHierarchyObjects(uris, /* properties */null, /* ignoreOptedinError = */false,configContext);
		
		for (String uri : uris) {
			
			switch (resourceType) {
			case Requirement:	
				try {
					final Model requirementModel = getRequirementWithTitle(uri, prefixDefintions, properties,configContext);
					members.put(requirementModel, OslcV2Rm.Requirement);
				} catch (DataModelException ex) {
					// A missing requirement is skipped with a warning. Other reasons are rethrown
					// after a debug log.
					if(ex.getReason().equals(DataModelException.Reason.OBJECT_NOT_FOUND)) {
						LogSystem.warn(this.getClass(), "Skipping adding resource <{0}> which was not found", new Object[]{uri});
					} else {
						// exceptions other than object not found are still fatal
						LogSystem.debug(this.getClass(), "Unable to add resource for <{0}> because <{1}>", new Object[]{uri, ex.getMessage()});
						throw ex;
					}
				}
				break;

			case RequirementCollection:
				try {
					final Model requirementCollectionModel = getRequirementCollectionWithTitle(uri, prefixDefintions, properties, specialisations,configContext);
					members.put(requirementCollectionModel, OslcV2Rm.RequirementCollection);
				} catch (DataModelException ex) {
					// A missing collection document is skipped. Any other failure aborts the page.
					if(ex.getReason().equals(DataModelException.Reason.DOCUMENT_NOT_FOUND)) {
						LogSystem.warn(this.getClass(), "Skipping adding resource <{0}> which was not found", new Object[]{uri});
					} else {
						// exceptions other than document not found are still fatal
						LogSystem.debug(this.getClass(), "Unable to add resource for <{0}> because <{1}>", new Object[]{uri, ex.getMessage()});
						throw ex;
					}
				}
				break;
			
			default:
				LogSystem.error(this.getClass(), "Unable to get resource members for unknown resource type <{0}>", new Object[]{resourceType});
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to get resource members for unknown resource type <" + resourceType + ">" });
			} 
		}
		
		return members;
	}
	
	
	/**
	 * Get the resource members return with the long form with the following properties only:
	 * 
	 *	<oslc_rm:Requirement rdf:about = <URI>
	 *	<oslc:property1>:
	 * 		<dcterms:property2>someStuff</dcterms:property2>
	 *  </oslc:property1>
	 * </oslc_rm:Requirement>
	 * @param uris
	 * @param prefixDefintions
	 * @param properties
	 * @param resourceType
	 * @param specialisations
	 * @param shape
	 * @param excludedTriples
	 * @param configContext
	 * @param ignoreOptedinError
	 * @return the models of the members, mapped to their resource type.
	 */
	private Map<Model, Resource> getResourcesByPropertyName (final Set<String> uris, final Map<String, String> prefixDefintions, 
	        final Set<OslcV2SelectProperty> properties, 
	        final OslcResource.ResourceType resourceType, 
	        final Collection<OslcV2Resource.Specialisation> specialisations,
	        final Shapes shape,
	        final Collection<RdfTriple> excludedTriples, 
	        final String configContext , boolean ignoreOptedinError) {
		final Map<Model, Resource> members = new LinkedHashMap<Model, Resource>();
		
		// fetch RequirementGuids before hand to enable from local cache later on - improves performance
		loadHierarchyObjects(uris, /* properties */null, /* ignoreOptedinError = */ignoreOptedinError ,configContext);
		
		for (String uri : uris) {
			
			switch (resourceType) {
			case Requirement:	
			    try {
                    final Model requirementModel = getRequirementByPropertyName(uri, prefixDefintions,
                            properties, specialisations, shape,
                            excludedTriples, configContext , ignoreOptedinError);
                    members.put(requirementModel, OslcV2Rm.Requirement);
                }
                catch (DataModelException ex) {
                    // A requirement that is not found is dropped from the selected-property
                    // output. Other failures propagate to the caller.
                    if (ex.getReason().equals(DataModelException.Reason.OBJECT_NOT_FOUND)) {
                        LogSystem.warn(this.getClass(), "Skipping adding resource <{0}> which was not found",
                                new Object[] { uri });
                    }
                    else {
                        // exceptions other than object not found are still fatal
                        LogSystem.debug(this.getClass(),
                                "Unable to add resource for <{0}> because <{1}>",
                                new Object[] { uri, ex.getMessage() });
                        throw ex;
                    }
                }
				break;

			case RequirementCollection:
			    try {
                    final Model requirementCollectionModel = getRequirementCollectionByPropertyName(uri,
                            prefixDefintions, properties, specialisations, shape,
                            excludedTriples, configContext , ignoreOptedinError);
                    members.put(requirementCollectionModel, OslcV2Rm.RequirementCollection);
                }
                catch (DataModelException ex) {
                    // A missing collection document is skipped. Other failures propagate.
                    if (ex.getReason().equals(DataModelException.Reason.DOCUMENT_NOT_FOUND)) {
                        LogSystem.warn(this.getClass(), "Skipping adding resource <{0}> which was not found",
                                new Object[] { uri });
                    }
                    else {
                        // exceptions other than document not found are still fatal
                        LogSystem.debug(this.getClass(),
                                "Unable to add resource for <{0}> because <{1}>",
                                new Object[] { uri, ex.getMessage() });
                        throw ex;
                    }
                }
				break;
			
			default:
				LogSystem.error(this.getClass(), "Unable to get resource members for unknown resource type <{0}>", new Object[]{resourceType});
				throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] { "Unable to get resource members for unknown resource type <" + resourceType + ">" });
			} 
		}
		
		return members;
	}
	
	

	
	/** 
	 * Returns a model representing a requirement artifact with
	 * the corresponding shortform properties: rdf:about and oslc core or dcterms title.
	 *  
	 * @param resourceUri - resource uri.
	 * @param rdfType - type of resource.
	 * 
	 * 	<rdf:type>
	 * 		<oslc:Requirement> or <oslc:RequirementCollection>
	 * 	</rdf:type>
	 * 
	 * @return - the model. 
	 */
	private Model getResourcesWithUriAsTitle (final String resourceUri, final Resource rdfType) {
		
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		
		final Resource resource = model.createResource(resourceUri);

		resource.addProperty(RDF.type, rdfType);
		// The uri itself becomes the escaped dcterms title, so no repository lookup is made for
		// the title.
		resource.addProperty(OslcDCTerms.title, RdfUtils.createEscapedLiteral(model, resourceUri));
		
		return model;
	}
	
	/** 
	 * Returns a model representing a requirement artifact with
	 * the corresponding shortform properties: rdf:about and oslc core or dcterms title.
	 *  
	 * @param requirementUri
	 * @param prefixDefintions
	 * @param properties
	 * @param configContext
	 * @return the model.
	 */
	private Model getRequirementWithTitle (final String requirementUri, final Map<String, String> prefixDefintions, final Set<OslcV2SelectProperty> properties, final String configContext) {
		
		TorlavexUrn requirementUrn = UriUtils.extractUrn(requirementUri);
		// Checks that the urn names an object before its address is resolved, so a module urn
		// fails here rather than later in the title lookup.
		RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.OBJECT, requirementUrn, "urn" ,configContext);
		
		ObjectAddress objAddress = this.rmRest.getObjectAddress(requirementUrn ,configContext);
		final Guid requirementGuid = objAddress.getObjectGuid();

		
		// The title is rendered as XHTML with the markup removed, giving plain text for the
		// literal.
		final String requirementTitle = this.oslcRdfResourceGenerator.getTitleForRequirement(this.rmCore, OslcV2AttributeValueRenderer.RenderType.XHTML_WITHOUT_MARKUP, requirementGuid);
		
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		
		final Resource requirement = model.createResource(requirementUri);
		requirement.addProperty(RDF.type, OslcV2Rm.Requirement);
		requirement.addProperty(OslcDCTerms.title, RdfUtils.createEscapedLiteral(model, requirementTitle));
		
		return model;
	}
	
	
	/** 
	 * Returns a model representing a requirement artifact with
	 * the corresponding longform properties based on the given oslc
	 *  select query fields.
	 * 
	 *  
	 * @param prefixDefintions - prefix definitions given on the request.  For example: acme=http://example.com/vocabulary//v2#
	 * @return the model representing a requirement artifact. 
	 */
	private Model getRequirementByPropertyName(final String requirementUri, final Map<String, String> prefixDefintions, 
			final Set<OslcV2SelectProperty> properties, 
			final Collection<OslcV2Resource.Specialisation> specialisations, final Shapes shape,
			final Collection<RdfTriple> excludedTriples, 
			final String configContext) {
		
		return getRequirementByPropertyName (requirementUri, prefixDefintions, properties, specialisations, shape, excludedTriples, configContext, false);
	}
	
	
	/** 
	 * Returns a model representing a requirement artifact with
	 * the corresponding longform properties based on the given oslc
	 *  select query fields.
	 * 
	 *  
	 * @param prefixDefintions - prefix definitions given on the request.  For example: acme=http://example.com/vocabulary//v2#
	 * @return the model representing a requirement artifact. 
	 */
	private Model getRequirementByPropertyName(final String requirementUri, final Map<String, String> prefixDefintions, 
			final Set<OslcV2SelectProperty> properties, 
			final Collection<OslcV2Resource.Specialisation> specialisations, final Shapes shape,
			final Collection<RdfTriple> excludedTriples, 
			final String configContext , boolean ignoreOptedinError) {
		
		TorlavexUrn requirementUrn = UriUtils.extractUrn(requirementUri);
		RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.OBJECT, requirementUrn, "urn" ,configContext, ignoreOptedinError);
		
		List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementAttributeMapping().getDisplayNames();
		final OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
		final OslcV2Requirement requirement = oslcV2ResourceBuilder.getRequirement(rmCore, rmRest, requirementUrn, 
						/* additionalAttributeNames */ additionalAttributeNames, 
						specialisations, configContext, ignoreOptedinError);
		
		Model oldModel = this.oslcRdfResourceGenerator.getRequirementModel(requirement, shape);
		
		
		// check if full OSLC query service or reporting service - 
		// in all other cases prefix definitions are pre-defined
		if ((this.queryType == QueryType.QueryService) || 
				(this.queryType == QueryType.QueryReportingRequirement) || 
				(this.queryType == QueryType.QueryReportingRequirementCollection) ) {
		
			// add the prefixes of the internal links and the 'rm_property' prefix
			this.addPrefixDefinitionsForResource(prefixDefintions, requirement);
		}

		// check if all prefix names exist in prefixDefintions list
		logUnknownPrefixes(oldModel, prefixDefintions, properties);
		RdfUtils.replacePrefixWithNamespaceUri(properties, prefixDefintions);		
		
		// check if the predicate uris are correct according to the selected property
		Guid documentGuid = rmCore.getContainingDocument(requirement.getGuid());
		// Runs against the containing document with isRequirement false. It only logs, and only
		// when info logging is on.
		logInvalidPredicateUris(prefixDefintions, documentGuid, false, properties, additionalAttributeNames);
		// The replacement runs a second time after validation, and it must finish before the
		// properties are matched against the model below.
		RdfUtils.replacePrefixWithNamespaceUri(properties, prefixDefintions);
			
		// Create the topLevelResource in order to get model
		RdfTriple topLevelResource = new RdfTriple(requirementUri, RDF.type.getURI(),  OslcV2Rm.Requirement.getURI(), RdfTriple.RdfNodeType.ResourceUri);
		// Builds a new model that holds only the selected properties reachable from the top-level
		// resource, leaving out excludedTriples.
		Model newModel = RdfUtils.getModelByPropertyNames (properties, oldModel, topLevelResource, excludedTriples);
		
		return newModel;
	}
	

	/** 
	 * Returns a model representing a requirement collection artifact with
	 * the corresponding shortform properties: rdf:about and oslc core or dcterms title.
	 *  
	 * @param requirementCollectionUri
	 * @param prefixDefintions
	 * @param properties
	 * @param configContext
	 * @return the model.
	 */
	private Model getRequirementCollectionWithTitle (final String requirementCollectionUri, final Map<String, String> prefixDefintions, 
			final Set<OslcV2SelectProperty> properties, 
			final Collection<OslcV2Resource.Specialisation> specialisations, final String configContext) {
		return getRequirementCollectionWithTitle(requirementCollectionUri, prefixDefintions, properties , specialisations, configContext, false);
	}


	/** 
	 * Returns a model representing a requirement collection artifact with
	 * the corresponding shortform properties: rdf:about and oslc core or dcterms title.
	 *  
	 * @param requirementCollectionUri
	 * @param prefixDefintions
	 * @param properties
	 * @param configContext
	 * @return the model.
	 */
	private Model getRequirementCollectionWithTitle (final String requirementCollectionUri, final Map<String, String> prefixDefintions, 
			final Set<OslcV2SelectProperty> properties, 
			final Collection<OslcV2Resource.Specialisation> specialisations, final String configContext , boolean ignoreOptedinError) {
		
		TorlavexUrn requirementCollectionUrn = UriUtils.extractUrn(requirementCollectionUri);
		String viewId = UriUtils.extractViewFromUri(requirementCollectionUri);
		
		// Collections must resolve to a MODULE address. The view id taken from the uri chooses
		// which view the collection is built from.
		RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.MODULE, requirementCollectionUrn, "urn" ,configContext, ignoreOptedinError);

		Guid requirementCollectionGuid = rmCore.getGuid(requirementCollectionUrn);
		
		List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
		final OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
		final OslcV2RequirementCollection requirementCollection = oslcV2ResourceBuilder.getRequirementCollection(rmCore, rmRest, rmView, requirementCollectionUrn, viewId,
																			/* additionalAttributeNames */ additionalAttributeNames,
																			specialisations, configContext, ignoreOptedinError);
		final AttributeValueList avl = rmCore.getAllAttributeValues(requirementCollectionGuid);
		final String title = this.oslcRdfResourceGenerator.getTitleForRequirementCollectionAsXhtmlWithoutMarkup(avl, requirementCollection.getDisplayName(), requirementCollectionGuid);
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		
		final Resource requirementCollectionResource = model.createResource(requirementCollectionUri);
		requirementCollectionResource.addProperty(RDF.type, OslcV2Rm.RequirementCollection);
		// Unlike the requirement title, the collection title is typed explicitly as xsd:string.
		requirementCollectionResource.addProperty(OslcDCTerms.title, RdfUtils.createEscapedLiteral(model, title, XSDDatatype.XSDstring));
		
		return model;

	}

	
	/** 
	 * Returns a model representing a requirement collection artifact with
	 * the corresponding longform properties based on the given oslc
	 *  select query fields.
	 * 
	 *  
	 * @param prefixDefintions - prefix definitions given on the request.  For example: acme=http://example.com/vocabulary//v2#
	 * @return the model representing a requirement collection artifact. 
	 */
	private Model getRequirementCollectionByPropertyName(final String RequirementCollectionUri, final Map<String, String> prefixDefintions, 
			final Set<OslcV2SelectProperty> properties, 
			final Collection<OslcV2Resource.Specialisation> specialisations, final Shapes shape,
			final Collection<RdfTriple> excludedTriples, final String configContext, boolean ignoreOptedinError) {
		
		TorlavexUrn RequirementCollectionUrn = UriUtils.extractUrn(RequirementCollectionUri);
		RequestUtils.verifyAddressType(this.rmRest, Address.DestinationType.MODULE, RequirementCollectionUrn, "urn" ,configContext, ignoreOptedinError);

		List<String> additionalAttributeNames = oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
		final OslcV2ResourceBuilder oslcV2ResourceBuilder = new OslcV2ResourceBuilder();
		String viewId = UriUtils.extractViewFromUri(RequirementCollectionUri);
		final OslcV2RequirementCollection requirementCollection = oslcV2ResourceBuilder.getRequirementCollection(rmCore, rmRest, rmView, RequirementCollectionUrn, viewId, 
				/* additionalAttributeNames */ additionalAttributeNames,
				specialisations, configContext, ignoreOptedinError);
		
		Model oldModel = this.oslcRdfResourceGenerator.getRequirementCollectionModel(requirementCollection, shape, false);
		
		// check if all prefix names exist in prefixDefintions list
		this.logUnknownPrefixes(oldModel, prefixDefintions, properties);
		RdfUtils.replacePrefixWithNamespaceUri(properties, prefixDefintions);
		
		// Create the topLevelResource in order to get model
		RdfTriple topLevelResource = new RdfTriple(RequirementCollectionUri, RDF.type.getURI(),  OslcV2Rm.RequirementCollection.getURI(), RdfTriple.RdfNodeType.ResourceUri);
		Model newModel = RdfUtils.getModelByPropertyNames (properties, oldModel, topLevelResource, excludedTriples);
		
		return newModel;
	}

	
	/**
	 * Adds the namespace prefixes of the requirement's internal links to
	 * prefixDefinitions, and the 'rm_property' prefix if it is not yet defined.
	 * 
	 * @param prefixDefintions: The map of <namespace prefix, namespace uri> mappings.
	 * @param requirement: The instance containing the module uri and internal links
	 *         from which to extract namespace prefixes and their corresponding
	 *         namespace uris.
	 */
	private void addPrefixDefinitionsForResource(final Map<String, String> prefixDefintions, OslcV2Requirement requirement) {
		
		// add the 'rm_property' prefix if it's not already defined in prefixDefintions
		String rmPropertyUri = getUriBuilder().getRdfsModuleUri(OslcVersion.V2.getVersion(), requirement.getModuleUri());
		
		// Gather all the prefixes from the oslc & internal links and add
		// to prefix definitions for creating the short prefixes
		final Collection<OslcLinkTypeGroup> oslcLinkTypeGroups = requirement.getInternalLinks(); 
		if(oslcLinkTypeGroups != null) {
			
			for(OslcLinkTypeGroup olscLinkTypeGroup : oslcLinkTypeGroups) {
				final String prefix = olscLinkTypeGroup.getNamespacePrefix();
				final String namespaceUri = olscLinkTypeGroup.getNamespaceUri();
				
				// Link groups with no prefix or no namespace are ignored. A later group with the
				// same prefix overwrites an earlier one.
				if(prefix != null && namespaceUri != null)
					prefixDefintions.put(prefix, namespaceUri);

			}
		}

		
		// A caller-supplied rm_property prefix is kept. The module-derived uri is only a default.
		if(prefixDefintions.get("rm_property") == null) {
			prefixDefintions.put("rm_property", rmPropertyUri);
		}
	}

	
	/**
	 * Gets the predicate & override predicate uris for all supported resource
	 * attributes.  The map of predicate uris is indexed by predicate uri & the
	 * associated overridden predicate uri (if it exists) is the value.
	 * 
	 * @param attrDefs: The attribute definitions of the resource.
	 * @param rmPropertyUri: The namespace uri of the 'rm_property' prefix.
	 * 
	 * @return the public predicate & overridden uris for this requirement resource.
	 */
	private Map<String, String> getPredicateUris(final Collection<AttributeDefinition> attrDefs, final String rmPropertyUri) {
		final Map<String, String> predicateUris = new HashMap<String, String>();
		
		// With no rm_property namespace or no definitions, an empty map is returned and nothing
		// gets logged as overridden.
		if((rmPropertyUri == null) || (attrDefs == null)) {
			// without any predicates there's nothing to log
			return predicateUris;
		}
		
		String predicateUri = null;
		String overriddenPredicateUri = null;
		
		for (AttributeDefinition attrDef : attrDefs) { 
			predicateUri = attrDef.getPredicateUri(rmPropertyUri);
			overriddenPredicateUri = attrDef.getOverriddenPredicateUri(rmPropertyUri, predicateUri);
			
			// Keyed by predicate uri, so two definitions with the same predicate keep only the
			// last override.
			predicateUris.put(predicateUri, overriddenPredicateUri);
		}

		return predicateUris;
	}
	
	
	/**
	 * Checks all user selected properties to see if they have a predicate uri that matches
	 * one of the known resource predicate uris.  Only 'info' level messages are logged to
	 * notify users of any 'overridden' predicate uris or invalid properties.  The properties
	 * are identified uniquely by their predicate uri and optionally the overridden predicate
	 * uri.
	 * 
	 * 
	 * @param prefixDefintions: The prefix definitions from the user's query.
	 * @param docGuid: The document corresponding to the request.  For requirements this is
	 *        the containing documentGuid.  For requirement collections it is the moduleGuid.
	 * @param isRequirement: A flag to indicate if this is a requirement or a requirement
	 *        collection.
	 * @param properties: The user's complete set of prefixed properties.
	 * @param additionalAttributeNames: The complete list of all identifiers that should be included
	 * 
	 */
	private void logInvalidPredicateUris (Map<String, String> prefixDefintions, final Guid docGuid, boolean isRequirement, final Set<OslcV2SelectProperty> properties, final List<String> additionalAttributeNames) {
		
		// Returns early so the attribute-definition lookup is skipped entirely when info logging
		// is off.
		if (!LogSystem.isInfoEnabled(this.getClass()))
			return; // only log if info flag is enabled
		
		// The rm_property entry may be absent. getPredicateUris then yields no predicates to
		// compare against.
		final String rmPropertyUri = prefixDefintions.get("rm_property");
		Collection<AttributeDefinition> attrDefs = rmRest.getPublicAttributeDefinitions(docGuid, isRequirement, /* includeAttribute */ additionalAttributeNames);
		final Map<String, String> resourcePredicateUris = getPredicateUris(attrDefs, rmPropertyUri);
		final Map<OslcV2SelectProperty, String> overriddenPredicateUris = RdfUtils.getPropertiesWithOverriddenPredicateUris(resourcePredicateUris, properties);
				
		OslcV2SelectProperty property = null;
		String predicateUri = null;
		
		for (Map.Entry<OslcV2SelectProperty, String> entry : overriddenPredicateUris.entrySet()) {
			property = entry.getKey();
			predicateUri = entry.getValue();
			LogSystem.info(this.getClass(), "Ignorning overridden predicate uri <{0}>.  Try predicate uri <{1}>.",
								new Object[]{ property.getProperty(), predicateUri });
		}
		
		Set<OslcV2SelectProperty> propertiesWithUnknownPredicateUris = RdfUtils.getPropertiesWithUnknownPredicateUris(resourcePredicateUris, properties);
		
		for(OslcV2SelectProperty unknownProperty : propertiesWithUnknownPredicateUris) {
			LogSystem.info(this.getClass(), "Ignorning unknown property <{0}>", new Object[] { unknownProperty.getProperty() } );
		}
	}


	
	/** 
	 * Find and generate lastModifiedTimeStamp from filters.
	 *  
	 * @param origFilter - filter or lastModifiedTimeStamp.
	 * 
	 * @return - the lastModifiedTimeStamp. 
	 */
	protected String getLastModifiedTimestamp (final String origFilter) {
		// See if lastModifiedTimestamp is set
		
		// Take out the last modified time stamp..
		if(origFilter == null || origFilter.trim().length()<1)
			return null;
		
		
		int index = -1;
		int lastModifiedEndIndex = -1;
		index = origFilter.indexOf(LAST_MODIFIED_TIME);
		
		// Return null if lastModified time is not in the filter.
		if(index < 0)
			return null;
		
		lastModifiedEndIndex = origFilter.indexOf(END_FILTER_TAG, index);
		
		// skip the quotes around the value
		String lastModifiedDateStr = origFilter.substring(index+LAST_MODIFIED_TIME.length()+1, lastModifiedEndIndex-END_FILTER_TAG.length()+1);
	
		return lastModifiedDateStr;
	}
	
	
	/**
	 * Ensure that all hierarchical document objects are loaded into memory before doing the processing for a list of requests. 
	 * 
	 * @param uris - A unique set of urns
	 */
	private void loadHierarchyObjects (Set<String> uris, String properties, boolean ignoreOptedinError) {
			
		// Delegates with a null configuration context.
		loadHierarchyObjects(uris, properties, ignoreOptedinError,null);

	}	
		
	
	private void loadHierarchyObjects (Set<String> uris, String properties, boolean ignoreOptedinError,String configContext) {
		Set<Guid> guids = new LinkedHashSet<Guid>(uris.size());
		
		for (String uri : uris){
			
			TorlavexUrn urn = UriUtils.extractUrn(uri);
			Guid guid = null;
			
			// Each uri is first tried as an object. Failing that, any UncheckedException makes it
			// be resolved as a document, and a failure there propagates.
			try {
				ObjectAddress objAddress = getRmRest().getObjectAddress(urn,configContext, ignoreOptedinError);
				guid = objAddress.getObjectGuid();
			} catch (UncheckedException ae) {
				// not an object, so resolve it as a document
				DocumentAddress docAddress = getRmRest().getDocumentAddress(urn, null ,configContext, ignoreOptedinError);
				guid = docAddress.getDocumentGuid();
			}
			// Guids collected in a LinkedHashSet keep their order and drop duplicates before the
			// single bulk load.
			guids.add(guid);
		}
		getRmCore().loadHierarchyObjects(guids, properties);
	}
}
