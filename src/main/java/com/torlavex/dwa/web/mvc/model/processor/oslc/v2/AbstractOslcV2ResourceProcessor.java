package com.torlavex.dwa.web.mvc.model.processor.oslc.v2;

import com.torlavex.dwa.web.mvc.model.processor.oslc.AbstractOslcRequestProcessor;
import com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2.OslcV2RdfResourceGenerator;
import com.torlavex.festival.datalayer.trs.TrackedResourceSetBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.widget.WebConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Oslc2.0 resource processor. This is the starting point to handle an OSLC v2.0 resource request (GET Request method on the
 * Service Provider).
 * 
 */
public abstract class AbstractOslcV2ResourceProcessor extends AbstractOslcRequestProcessor implements ResourceProcessor
{
	/**
	 * Null unless built with the five-argument constructor, so subclasses must check before use.
	 */
	protected final TrackedResourceSetBuilder trackedResourceSetBuilder;

	/**
	 * @param rmRest
	 *            The Rest API Client driver
	 * @param rmView
	 *            The RM View API Client driver
	 * @param rmCore
	 *            The RM Core API Client driver
	 */
	public AbstractOslcV2ResourceProcessor(RmREST rmRest,
										   RmView rmView, 
										   RmCore rmCore)
	{
		// Argument order differs from the other constructors; no OSLC client is passed here.
		super(rmRest, rmCore, rmView);
		this.trackedResourceSetBuilder = null;
	}
	
	/**
	 * @param rmRest
	 * @param rmOslc
	 * @param rmView
	 * @param rmCore
	 * @param trackedResourceSetBuilder
	 */
	public AbstractOslcV2ResourceProcessor(RmREST rmRest,
										   RmOSLC rmOslc,
										   RmView rmView,
										   RmCore rmCore,
										   TrackedResourceSetBuilder trackedResourceSetBuilder)
	{
		super(rmRest, rmOslc, rmCore, rmView);
		this.trackedResourceSetBuilder = trackedResourceSetBuilder;
	}
	
	/**
	 * @param rmRest
	 * @param rmOslc
	 * @param rmView
	 * @param rmCore
	 */
	public AbstractOslcV2ResourceProcessor(RmREST rmRest,
										   RmOSLC rmOslc,
										   RmView rmView,
										   RmCore rmCore)
	{
		super(rmRest, rmOslc, rmCore, rmView);
		this.trackedResourceSetBuilder = null;
	}
	
	/**
	 * Gets the set of supported mime types
	 * 
	 * @see com.torlavex.dwa.web.mvc.model.processor.oslc.ResourceProcessor#getSupportedMimeTypes()
	 * @return Set of mime types
	 */
	public Set<String> getSupportedMimeTypes()
	{
		Set<String> supportedMimeTypes = new TreeSet<String>();
		supportedMimeTypes.add(WebConstants.MimeType.XML_RDF.getIdentifier());
		supportedMimeTypes.add(WebConstants.MimeType.XML.getIdentifier());
		Set<String> unmodifiedMimeTypes = Collections.unmodifiableSet(supportedMimeTypes);
		return unmodifiedMimeTypes;
	}

	/**
	 * Get the Oslc version
	 * 
	 * @return The version string
	 */
	public String getVersion()
	{
		return OslcVersion.V2.getVersion();
	}
	
	
	/**
	 * Returns a map of predicate uris to overridden predicate uris for the specified list of
	 * attribute definitions.
	 * @param attrDefs
	 * @param rmPropertyUri
	 * @return map of predicate uri to overridden predicate uri
	 */
	protected Map<String, String> getPredicateUris(Collection<AttributeDefinition> attrDefs, String rmPropertyUri) {
		// Keyed by predicate URI, so definitions sharing one keep only the last overridden value.
		Map<String, String> predicateUris = new HashMap<String, String>();
		String predicateUri = null;
		String overriddenPredicateUri = null;
		for (AttributeDefinition attrDef : attrDefs) {
			predicateUri = attrDef.getPredicateUri(rmPropertyUri);
			// The overridden URI is looked up using the plain predicate URI just computed, so
			// these two calls must stay in this order.
			overriddenPredicateUri = attrDef.getOverriddenPredicateUri(rmPropertyUri, predicateUri);
			predicateUris.put(predicateUri, overriddenPredicateUri);
		}
		return predicateUris;
	}
	
	
	/**
	 * Logs the properties with overridden predicate uris and unknown predicate uris.
	 * @param prefixDefintions
	 * @param docGuid
	 * @param isRequirement
	 * @param properties
	 */
	protected void logInvalidPredicateUris(Map<String, String> prefixDefintions, Guid docGuid, boolean isRequirement, Set<OslcV2SelectProperty> properties) {

		// All the remote work below, including fetching attribute definitions, happens only when
		// info logging is on; the method has no other effect.
		if (LogSystem.isInfoEnabled(getClass())) {
			OslcV2RdfResourceGenerator oslcRdfResourceGenerator = new OslcV2RdfResourceGenerator();
			// Requirements and requirement collections use different attribute mappings, so the
			// extra display names depend on isRequirement.
			List<String> additionalAttributeNames = (isRequirement) ? oslcRdfResourceGenerator.getRequirementAttributeMapping()
					.getDisplayNames() : oslcRdfResourceGenerator.getRequirementCollectionAttributeMapping().getDisplayNames();
					
			// A missing "rm_property" prefix gives null here, which is passed on to predicate
			// lookups as is.
			String rmPropertyUri = prefixDefintions.get("rm_property");
			Collection<AttributeDefinition> attrDefs = getRmRest().getPublicAttributeDefinitions(docGuid, isRequirement, additionalAttributeNames);
			Map<String, String> resourcePredicateUris = getPredicateUris(attrDefs, rmPropertyUri);
			
			Map<OslcV2SelectProperty, String> overriddenPredicateUris = RdfUtils.getPropertiesWithOverriddenPredicateUris(
					resourcePredicateUris, properties);
			OslcV2SelectProperty property = null;
			String predicateUri = null;
			for (Map.Entry<OslcV2SelectProperty, String> entry : overriddenPredicateUris.entrySet()) {
				property = entry.getKey();
				predicateUri = entry.getValue();
				LogSystem.info(getClass(), "Ignorning overridden predicate uri <{0}>.  Try predicate uri <{1}>.", new Object[] { property.getProperty(), predicateUri});
			}
			
			Set<OslcV2SelectProperty> propertiesWithUnknownPredicateUris = RdfUtils.getPropertiesWithUnknownPredicateUris(
					resourcePredicateUris, properties);
			for (OslcV2SelectProperty unknownProperty : propertiesWithUnknownPredicateUris) {
				LogSystem.info(getClass(), "Ignorning unknown property <{0}>", new Object[] { unknownProperty.getProperty()});
			}
		}
	}

}
