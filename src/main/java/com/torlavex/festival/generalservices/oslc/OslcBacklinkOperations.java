/*
 * Adds and removes back links in an OSLC resource's serialised form, so that a resource points
 * back at the resource that links to it. There are two paths. For OSLC 1.0 link types the XML is
 * edited as a DOM, appending or removing a prefixed element that carries rdf:resource. For OSLC
 * 2.0 the XML is loaded into a Jena model, the subject is found by its rdf:type, and a triple is
 * added or removed together with a reification that holds a dcterms:title label. The 2.0 path
 * relies on two lookup tables filled once in the constructor: one maps an incoming link
 * relationship to the reverse relationships to try in each service domain, and the other maps each
 * domain's resource types to the relationships they may carry.
 */
package com.torlavex.festival.generalservices.oslc;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcV2ResourceType;
import com.torlavex.festival.generalservices.oslc.constants.OslcV1ResourceRelationship;
import com.torlavex.festival.generalservices.oslc.constants.OslcV2ResourceRelationship;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances hold only the two lookup tables; they are filled by the constructor and afterwards
 * only read by createBackLink and deleteBackLink.
 */
public class OslcBacklinkOperations {

    /**
     * Keyed by the relationship named by an incoming link type URI; the inner map gives, per
     * service domain, the relationships a resource in that domain uses to point back, tried in
     * list order. For example OSLC_RM_VALIDATED_BY maps under OSLC_QM_2_0 to
     * validates-requirement, then validates-requirement-collection.
     */
    private Map<OslcV2ResourceRelationship, Map<OslcServiceType, List<OslcV2ResourceRelationship>>> relationshipMappings =
        new HashMap<OslcV2ResourceRelationship, Map<OslcServiceType, List<OslcV2ResourceRelationship>>>();
    /**
     * Per service domain, which resource types may carry each relationship; used to turn a chosen
     * relationship into rdf:type values to search the model for. It is assigned in the
     * constructor, and that must happen before any resource initialiser puts into it.
     */
    private Map<OslcServiceType, Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>>> resourceMappings;

    /**
     * String constants for the 1.0 path: the three calm link type URIs that path accepts,
     * namespace prefixes with their URIs, and DOM attribute names; the dcterms and rdf prefixes
     * are also used when the 2.0 path binds namespaces.
     */
    public enum OslcBackLinkConstants {
        CALM_1_IMPLEMENTED_BY_LINK_TYPE("http://jazz.net/xmlns/prod/jazz/calm/1.0/implementedBy"), CALM_1_VALIDATED_BY_LINK_TYPE(
            "http://jazz.net/xmlns/prod/jazz/calm/1.0/validatedBy"), CALM_1_ELABORATED_BY_LINK_TYPE(
            "http://jazz.net/xmlns/prod/jazz/calm/1.0/elaboratedBy"), CALM_1_CM_BACKLINK("implementsRequirement"), CALM_1_QM_BACKLINK(
            "validatesRequirement"), CALM_1_RM_BACKLINK("elaborates"), CALM_1_NAMESPACE("calm"), CALM_1_NAMESPACE_URI(
            "http://jazz.net/xmlns/prod/jazz/calm/1.0/"), RTC_CM_1_NAMESPACE("rtc_cm"), RTC_CM_1_NAMESPACE_URI(
            "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/"), DC_TERMS_NAMESPACE("dcterms"), RDF_NAMESPACE("rdf"), RDF_RESOURCE_ATTRIBUTE_NAME(
            "rdf:resource"), RDF_LABEL_ATTRIBUTE_NAME("rdf:label"), RDF_TYPE_ATTRIBUTE_NAME("type"), RDF_PREFIX(
            "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

        private final String value;

        private OslcBackLinkConstants(final String newValue) {
            value = newValue;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The relationship tables are filled first, then the resource tables; within the second group
     * the map has to exist before any initialiser writes to it.
     */
    public OslcBacklinkOperations() {
    	// setup relationship mappings
    	initialiseCMRelationshipMappings();
        initialiseQMRelationshipMappings();
        initialiseRMRelationshipMappings();
        initialiseAMRelationshipMappings();
        
    	// setup resource mappings
    	resourceMappings = new HashMap<OslcServiceType, Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>>>();
    	// Each of these puts a whole domain entry into resourceMappings, replacing any earlier
    	// entry for that domain key.
    	initialiseCMResourceMappings();
        initialiseQMResourceMappings();
        initialiseRMResourceMappings();
        initialiseAMResourceMappings();
    }

    /**
     * Test cases and test script steps carry validates-requirement, and test plans carry
     * validates-requirement-collection, so a validated-by back link lands on whichever of these
     * types the model holds and is tried first.
     */
    private void initialiseQMResourceMappings() {
    	Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>> qmMap = new HashMap<OslcV2ResourceType, List<OslcV2ResourceRelationship>>();
    	
    	// Test Plan
    	List<OslcV2ResourceRelationship> qmTestPlanList = new ArrayList<OslcV2ResourceRelationship>();
    	qmTestPlanList.add(OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION);
    	qmMap.put(OslcV2ResourceType.OSLC_V2_QM_TEST_PLAN, qmTestPlanList);
    	
    	// Test Case
    	List<OslcV2ResourceRelationship> qmTestCaseList = new ArrayList<OslcV2ResourceRelationship>();
    	qmTestCaseList.add(OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT);
    	qmMap.put(OslcV2ResourceType.OSLC_V2_QM_TEST_CASE, qmTestCaseList);
    	
    	// Test Script Step
    	List<OslcV2ResourceRelationship> qmTestScriptStepList = new ArrayList<OslcV2ResourceRelationship>();
    	qmTestScriptStepList.add(OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT);
    	qmMap.put(OslcV2ResourceType.OSLC_V2_QM_TEST_SCRIPT_STEP, qmTestScriptStepList);
    	
    	resourceMappings.put(OslcServiceType.OSLC_QM_2_0, qmMap);
    }
    
    /**
     * A change request may carry all three CM requirement relationships, so implemented-by,
     * affected-by and tracked-by links all resolve to a subject typed as a change request.
     */
    private void initialiseCMResourceMappings() {
    	Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>> cmMap = new HashMap<OslcV2ResourceType, List<OslcV2ResourceRelationship>>();
    	
    	// Change Request
    	List<OslcV2ResourceRelationship> cmChangeRequestList = new ArrayList<OslcV2ResourceRelationship>();
    	cmChangeRequestList.add(OslcV2ResourceRelationship.OSLC_CM_IMPLEMENTS_REQUIREMENT);
    	cmChangeRequestList.add(OslcV2ResourceRelationship.OSLC_CM_AFFECTS_REQUIREMENT);
    	cmChangeRequestList.add(OslcV2ResourceRelationship.OSLC_CM_TRACKS_REQUIREMENT);
    	cmMap.put(OslcV2ResourceType.OSLC_V2_CM_CHANGE_REQUEST, cmChangeRequestList);
    	
    	// add Resources to Domain
    	resourceMappings.put(OslcServiceType.OSLC_CM_2_0, cmMap);		
	}
    
    /**
     * Requirements and requirement collections accept the same six RM-to-RM relationships, so an
     * RM back link may land on either type, depending on which the model contains and which is
     * tried first.
     */
    private void initialiseRMResourceMappings() {
    	Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>> rmMap = new HashMap<OslcV2ResourceType, List<OslcV2ResourceRelationship>>();
    	
    	// Requirement
    	List<OslcV2ResourceRelationship> rmRequirementList = new ArrayList<OslcV2ResourceRelationship>();
    	rmRequirementList.add(OslcV2ResourceRelationship.OSLC_RM_SPECIFIES);
    	rmRequirementList.add(OslcV2ResourceRelationship.OSLC_RM_SPECIFIED_BY);
    	rmRequirementList.add(OslcV2ResourceRelationship.OSLC_RM_ELABORATES);
    	rmRequirementList.add(OslcV2ResourceRelationship.OSLC_RM_ELABORATED_BY);
    	rmRequirementList.add(OslcV2ResourceRelationship.OSLC_RM_REFERENCES);
    	rmRequirementList.add(OslcV2ResourceRelationship.OSLC_RM_IS_REFERENCED_BY);
    	rmMap.put(OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT, rmRequirementList);
    	
    	// Requirement Collection
    	List<OslcV2ResourceRelationship> rmRequirementCollectionList = new ArrayList<OslcV2ResourceRelationship>();
    	rmRequirementCollectionList.add(OslcV2ResourceRelationship.OSLC_RM_SPECIFIES);
    	rmRequirementCollectionList.add(OslcV2ResourceRelationship.OSLC_RM_SPECIFIED_BY);
    	rmRequirementCollectionList.add(OslcV2ResourceRelationship.OSLC_RM_ELABORATES);
    	rmRequirementCollectionList.add(OslcV2ResourceRelationship.OSLC_RM_ELABORATED_BY);
    	rmRequirementCollectionList.add(OslcV2ResourceRelationship.OSLC_RM_REFERENCES);
    	rmRequirementCollectionList.add(OslcV2ResourceRelationship.OSLC_RM_IS_REFERENCED_BY);
    	rmMap.put(OslcV2ResourceType.OSLC_V2_RM_REQUIREMENT_COLLECTION, rmRequirementList);
    	
    	// add Resources to Domain
    	resourceMappings.put(OslcServiceType.OSLC_RM_2_0, rmMap);		
	}
    
    /**
     * A single AM resource type carries refine, satisfy and trace, so every AM relationship
     * resolves to that type.
     */
    private void initialiseAMResourceMappings() {
    	Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>> amMap = new HashMap<OslcV2ResourceType, List<OslcV2ResourceRelationship>>();
    	
    	// Resource
    	List<OslcV2ResourceRelationship> amRequirementList = new ArrayList<OslcV2ResourceRelationship>();
    	amRequirementList.add(OslcV2ResourceRelationship.OSLC_AM_REFINE);
    	amRequirementList.add(OslcV2ResourceRelationship.OSLC_AM_SATISFY);
    	amRequirementList.add(OslcV2ResourceRelationship.OSLC_AM_TRACE);
    	amMap.put(OslcV2ResourceType.OSLC_V2_AM_RESOURCE, amRequirementList);
    	
    	// add Resources to Domain
    	resourceMappings.put(OslcServiceType.OSLC_AM_2_0, amMap);		
	}
    
    /**
     * An RM validated-by link is answered in the QM domain by validates-requirement first and
     * validates-requirement-collection second; doV2Creation relies on that order.
     */
    private void initialiseQMRelationshipMappings() {
    	// setup RM > QM relationship
    	List<OslcV2ResourceRelationship> validatedQmList = new ArrayList<OslcV2ResourceRelationship>();
    	validatedQmList.add(OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT);
    	validatedQmList.add(OslcV2ResourceRelationship.OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION);
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_VALIDATED_BY, OslcServiceType.OSLC_QM_2_0, validatedQmList);    	
    }
    
    /**
     * Each RM-to-CM link type gets its own one-element list, so implemented-by only yields
     * implements-requirement, affected-by only affects-requirement, and tracked-by only
     * tracks-requirement.
     */
    private void initialiseCMRelationshipMappings() {
    	// setup RM > CM relationship
    	List<OslcV2ResourceRelationship> implementedCmList = new ArrayList<OslcV2ResourceRelationship>();
    	implementedCmList.add(OslcV2ResourceRelationship.OSLC_CM_IMPLEMENTS_REQUIREMENT);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_IMPLEMENTED_BY, OslcServiceType.OSLC_CM_2_0, implementedCmList);
    	List<OslcV2ResourceRelationship> affectedCmList = new ArrayList<OslcV2ResourceRelationship>();
    	affectedCmList.add(OslcV2ResourceRelationship.OSLC_CM_AFFECTS_REQUIREMENT);
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_AFFECTED_BY, OslcServiceType.OSLC_CM_2_0, affectedCmList);
    	List<OslcV2ResourceRelationship> trackedCmList = new ArrayList<OslcV2ResourceRelationship>();
    	trackedCmList.add(OslcV2ResourceRelationship.OSLC_CM_TRACKS_REQUIREMENT);
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_TRACKED_BY, OslcServiceType.OSLC_CM_2_0, trackedCmList);
    }
    
    /**
     * RM-to-RM links are paired with their reverse in both directions within the RM domain:
     * specifies with specified-by, elaborates with elaborated-by, references with
     * is-referenced-by.
     */
    private void initialiseRMRelationshipMappings() {
    	// setup RM > RM relationships
    	
    	List<OslcV2ResourceRelationship> specifiesRmList = new ArrayList<OslcV2ResourceRelationship>();
    	specifiesRmList.add(OslcV2ResourceRelationship.OSLC_RM_SPECIFIED_BY);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_SPECIFIES, OslcServiceType.OSLC_RM_2_0, specifiesRmList);

    	List<OslcV2ResourceRelationship> specifiedByRmList = new ArrayList<OslcV2ResourceRelationship>();
    	specifiedByRmList.add(OslcV2ResourceRelationship.OSLC_RM_SPECIFIES);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_SPECIFIED_BY, OslcServiceType.OSLC_RM_2_0, specifiedByRmList);
	
    	List<OslcV2ResourceRelationship> elaboratesRmList = new ArrayList<OslcV2ResourceRelationship>();
    	elaboratesRmList.add(OslcV2ResourceRelationship.OSLC_RM_ELABORATED_BY);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_ELABORATES, OslcServiceType.OSLC_RM_2_0, elaboratesRmList);

    	List<OslcV2ResourceRelationship> elaboratedByRmList = new ArrayList<OslcV2ResourceRelationship>();
    	elaboratedByRmList.add(OslcV2ResourceRelationship.OSLC_RM_ELABORATES);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_ELABORATED_BY, OslcServiceType.OSLC_RM_2_0, elaboratedByRmList);

    	List<OslcV2ResourceRelationship> referencesRmList = new ArrayList<OslcV2ResourceRelationship>();
    	referencesRmList.add(OslcV2ResourceRelationship.OSLC_RM_IS_REFERENCED_BY);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_REFERENCES, OslcServiceType.OSLC_RM_2_0, referencesRmList);

    	List<OslcV2ResourceRelationship> isReferencedByRmList = new ArrayList<OslcV2ResourceRelationship>();
    	isReferencedByRmList.add(OslcV2ResourceRelationship.OSLC_RM_REFERENCES);    	
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_RM_IS_REFERENCED_BY, OslcServiceType.OSLC_RM_2_0, isReferencedByRmList);
    }
    
    /**
     * Here each AM relationship maps to itself, so an incoming refine link is answered with refine
     * on the AM resource, and likewise for satisfy and trace.
     */
    private void initialiseAMRelationshipMappings() {
    	// setup RM > AM relationship
    	List<OslcV2ResourceRelationship> refinedByRmList = new ArrayList<OslcV2ResourceRelationship>();
    	refinedByRmList.add(OslcV2ResourceRelationship.OSLC_AM_REFINE);
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_AM_REFINE, OslcServiceType.OSLC_AM_2_0, refinedByRmList);
    	
    	List<OslcV2ResourceRelationship> satisfiedByRmList = new ArrayList<OslcV2ResourceRelationship>();
    	satisfiedByRmList.add(OslcV2ResourceRelationship.OSLC_AM_SATISFY);
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_AM_SATISFY, OslcServiceType.OSLC_AM_2_0, satisfiedByRmList);
    	
    	List<OslcV2ResourceRelationship> tracedFromRmList = new ArrayList<OslcV2ResourceRelationship>();
    	tracedFromRmList.add(OslcV2ResourceRelationship.OSLC_AM_TRACE);
    	addRelationshipMapping(OslcV2ResourceRelationship.OSLC_AM_TRACE, OslcServiceType.OSLC_AM_2_0, tracedFromRmList);
    }
    
    /**
     * Merges into any existing per-domain map for the relationship, so one relationship can gather
     * entries for several domains; a second call for the same relationship and domain replaces the
     * earlier list instead of appending. The list is stored as passed, not copied.
     */
    private void addRelationshipMapping(final OslcV2ResourceRelationship relationship, final OslcServiceType domain, final List<OslcV2ResourceRelationship> matches) {
    	Map<OslcServiceType, List<OslcV2ResourceRelationship>> relationshipMap = relationshipMappings.get(relationship);
    	if (null == relationshipMap) {
    		relationshipMap = new HashMap<OslcServiceType, List<OslcV2ResourceRelationship>>();
    	}
    	
    	relationshipMap.put(domain, matches);
    	// Needed when the inner map was just created; for an existing map this re-puts the same
    	// object.
    	relationshipMappings.put(relationship, relationshipMap);
    }
    
    /**
     * Two-level lookup, relationship then domain. A gap at either level is reported the same way,
     * as an unknown back link mapping carrying the link type URI, so callers never get null back.
     */
    private List<OslcV2ResourceRelationship> getRelationshipsForDomain(final String linkTypeUri, final OslcV2ResourceRelationship rmRelationship, final OslcServiceType domain) {
    	List<OslcV2ResourceRelationship> relationships = null;
    	
    	// get relationships for relationship property
    	Map<OslcServiceType, List<OslcV2ResourceRelationship>> mapping = relationshipMappings.get(rmRelationship);
    	
    	// get relationships for this domain
    	if (mapping != null) relationships = mapping.get(domain);
    	
    	// check to see if any found
    	if (relationships != null) return relationships;
    	
    	// The log line keeps the domain and relationship, since the exception itself carries only
    	// the link type URI.
    	LogSystem.debug(this.getClass(), "Unable to find any relationships in the domain [" + domain.getType() + "], that match up to the outgoing link type [" + rmRelationship + "]");
    	throw new ResourceException(ResourceException.Reason.UNKNOW_BACKLINK_MAPPING, linkTypeUri);
    }

    /**
     * Scans every resource type of the domain and keeps those whose list contains the
     * relationship. The result can be empty when the domain is known but no type lists the
     * relationship; only an unknown domain throws. Order follows HashMap iteration, so when two
     * types match, as test case and test script step do for validates-requirement, which one is
     * tried first is not fixed.
     */
    private List<OslcV2ResourceType> getResourcesForLinkType(final String linkTypeUri, final OslcServiceType domain, final OslcV2ResourceRelationship domainRelationship) {
    	Map<OslcV2ResourceType, List<OslcV2ResourceRelationship>> mapping = resourceMappings.get(domain);
    	
    	if (mapping != null) {
    		List<OslcV2ResourceType> validResources = new ArrayList<OslcV2ResourceType>();
    		
    		// iterate over mapping to find matching relationship
    		for (Map.Entry<OslcV2ResourceType, List<OslcV2ResourceRelationship>> entry : mapping.entrySet()) {
    			List<OslcV2ResourceRelationship> relationships = entry.getValue();
    			if (relationships.contains(domainRelationship)) {
    				validResources.add(entry.getKey());
    			}
    		}
    		
    		return validResources;
    	}
    	
    	LogSystem.debug(this.getClass(), "Unable to find any Resources in the domain [" + domain.getType() + "] that have the Relationship Property ["+domainRelationship.getRelationship()+"]");
    	throw new ResourceException(ResourceException.Reason.UNKNOW_BACKLINK_MAPPING, linkTypeUri);
    }
    
    /**
     * @param linkTypeUri
     * @param xmlNamespace
     * @param resourceUri
     * @param label
     * @param xml
     * @param serviceResponse
     * The original service response from which the xml was derived.
     * This is used solely for logging purposes when identifying problems with the service.
     * @return
     */
    public String createBackLink(final String linkTypeUri, final String xmlNamespace, final String resourceUri, final String label, final String xml, String serviceResponse) {
        // Stays empty if the 1.0 path fails with an encoding error, which is logged, so the caller
        // then gets an empty string rather than an exception.
        String resourceXml = "";
        
        // The version is decided by the namespace prefix; a namespace that matches neither prefix
        // stops the call here with an internal exception.
        OslcVersion version = determineOslcVersion(linkTypeUri, xmlNamespace);
        if (version == null) {
        	LogSystem.debug(getClass(), "Unable to create the back link because the OSLC version could not be determined.");
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, OslcVersion.class);
        } else if (version.equals(OslcVersion.V1)) {
	        try {
				resourceXml = doV1Creation(linkTypeUri, resourceUri, label, xml);
	        } catch (UnsupportedEncodingException e) {
	            LogSystem.error(this.getClass(), "Error while creating a back link:" + e.getMessage());
	        }
        } else if (version.equals(OslcVersion.V2)) {
        	// ResourceExceptions from the 2.0 path, such as an unknown link type or missing
        	// mapping, are not caught and reach the caller.
        	resourceXml = doV2Creation(linkTypeUri, resourceUri, xmlNamespace, label, xml);
        }
        
        // create a 'safe' value for the serviceResponse since it also appears in the finished message.
        // This value may validly be a null or blank.
        serviceResponse = serviceResponse == null ? "N/A" : serviceResponse.trim();
        // serviceResponse is used only in this trace message: null is shown as N/A, anything else
        // is trimmed first.
        LogSystem.trace(this.getClass(), "Finished create back link xml:\n" + resourceXml + "for service response:\n" + serviceResponse);
        return resourceXml;
    }

    /**
     * Resolves the link type to a 2.0 relationship, the namespace to a target domain, and from the
     * tables the reverse relationships to try. Example: OSLC_RM_VALIDATED_BY with the QM 2.0
     * namespace gives validates-requirement, whose types are test case and test script step; the
     * first of these present as an rdf:type object supplies the subject. Only if neither is
     * present is validates-requirement-collection tried, leading to test plan.
     */
    private String doV2Creation(final String linkTypeUri, final String resourceUri, final String xmlNamespace, final String label, final String xml) {
    	Model model = RdfUtils.createModel(xml, resourceUri);

    	// get OSLC Resource Relationship for incoming Link Type
    	OslcV2ResourceRelationship rmLinkType = getV2ResourceRelationship(linkTypeUri);

        // get the OSLC Service domain that this link belongs to, based on the XML Namespace
    	OslcServiceType targetDomain = getTargetDomain(xmlNamespace);
    	
        // get the Relationship Properties that we can match up to this backlink relationship
        List<OslcV2ResourceRelationship> domainRelationships = getRelationshipsForDomain(linkTypeUri, rmLinkType, targetDomain);
    	
        // find the target Resource/Subject (there should only be one for this domain)
    	Resource targetResource = null;
    	String relationshipTitle = null;
    	String linkTypePrefix = null;
        // The outer loop walks relationships in table order and the inner loop walks candidate
        // resource types; the first type with any rdf:type statement wins and both loops stop.
        for (OslcV2ResourceRelationship domainRelationship : domainRelationships) {
        	//  get matching Resource
        	List<OslcV2ResourceType> domainResources = getResourcesForLinkType(linkTypeUri, targetDomain, domainRelationship);
        	for (OslcV2ResourceType domainResource : domainResources) {
				Resource modelResource = model.createResource(domainResource.getType());
				// Matches statements of any subject whose rdf:type is this resource type; if
				// several subjects share the type, only the first statement returned is used.
				StmtIterator stms = model.listStatements(null, RDF.type, modelResource);
				if (stms.hasNext()) {
					targetResource = stms.nextStatement().getSubject();
					relationshipTitle = domainRelationship.getRelationship();
					linkTypePrefix = domainRelationship.getLinkTypePrefix();
					break;
				}
			}
        	
        	// check if found
        	if (targetResource != null) break;
        }
		
	    if (targetResource != null) {
			// found target resource to which the relationship will be added!!
			
			// setup Property and Resource for creating the Relationship Property
			Property backLinkProp = model.createProperty(linkTypePrefix + relationshipTitle);
			Resource backLinkResource = model.createResource(resourceUri);
	
			// perform the creation of the back link
			Statement backLinkStatement = model.createStatement(targetResource, backLinkProp, backLinkResource);
			// createStatement only builds the triple without adding it; reifying it gives a
			// resource standing for that triple, to which the label is attached as dcterms:title.
			// doV2Deletion later finds that title through the reification, and the triple itself
			// is asserted by the model.add that follows.
			ReifiedStatement reBackLinkStatement = model.createReifiedStatement(backLinkStatement);
			reBackLinkStatement.addProperty(DCTerms.title, label);
			
			// check if the model contains required namespaces, and add them if not
			verifyNamespacePrefixing(model);
			
			// add the Backlink relationship property to the model
			model.add(backLinkStatement);
			
			LogSystem.debug(this.getClass(), "Creating back link ["+xmlNamespace+relationshipTitle+"] for resource uri ["+resourceUri+"] with label ["+label+"]");
			// The whole model is serialised and the result replaces the caller's document.
			return RdfUtils.serialiseModel(model, resourceUri);
	    }
    	
    	// Reached when none of the candidate resource types appears in the model, or when no
    	// resource type in the domain carries any of the matching relationships.
    	LogSystem.debug(this.getClass(), "Unable to locate Resource to delete backlink for resource uri ["+resourceUri+"[");
		throw new ResourceException(ResourceException.Reason.UNKNOW_BACKLINK_MAPPING, linkTypeUri);
	}

	/**
	 * Binds the dcterms and rdf prefixes only when their URIs have no prefix yet, so a prefix the
	 * source document already uses is kept; the title and reification triples added by
	 * doV2Creation use both vocabularies.
	 */
	private void verifyNamespacePrefixing(Model model) {
    	String dcTermsUri = DCTerms.getURI();
    	String rdfUri = RDF.getURI();
    	
    	if (model.getNsURIPrefix(dcTermsUri) == null) {
    		model.setNsPrefix(OslcBackLinkConstants.DC_TERMS_NAMESPACE.getValue(), dcTermsUri);
    	}
    	if (model.getNsURIPrefix(rdfUri) == null) {
    		model.setNsPrefix(OslcBackLinkConstants.RDF_NAMESPACE.getValue(), rdfUri);
    	}
	}
    
    /**
     * Exact string match against each service type's value; returns null rather than throwing when
     * nothing matches.
     */
    private OslcServiceType getTargetDomain(final String xmlNamespace) {
    	for (OslcServiceType domain : OslcServiceType.values()) {
    		if (domain.getType().equals(xmlNamespace)) {
    			return domain;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Gets the corresponding OSLC V1 Resource Relationship for the supplied Link Type URI
     * @param linkTypeUri Link Type URI
     * @return if any found
     */
    private OslcV1ResourceRelationship getV1ResourceRelationship(final String linkTypeUri) {
    	for (OslcV1ResourceRelationship relationship : OslcV1ResourceRelationship.values()) {
    		if (relationship.getURI().equals(linkTypeUri)) {
    			return relationship;
    		}
    	}
    	
    	// No match is reported as an invalid link type URI instead of returning null;
    	// deleteBackLink relies on this exception to probe whether a URI is a 1.0 link type.
    	LogSystem.debug(this.getClass(), "Unable to find a Relationship Property for [" + linkTypeUri + "]");
        throw new ResourceException(ResourceException.Reason.INVALID_LINK_TYPE_URI);
    }    

    /**
     * Gets the corresponding OSLC V2 Resource Relationship for the supplied Link Type URI
     * @param linkTypeUri Link Type URI
     * @return if any found
     */
    private OslcV2ResourceRelationship getV2ResourceRelationship(final String linkTypeUri) {
    	for (OslcV2ResourceRelationship relationship : OslcV2ResourceRelationship.values()) {
    		if (relationship.getURI().equals(linkTypeUri)) {
    			return relationship;
    		}
    	}
    	
    	// Same reporting as the 1.0 lookup; in deleteBackLink a successful return both selects the
    	// 2.0 path and supplies the relationship used there.
    	LogSystem.debug(this.getClass(), "Unable to find a Relationship Property for [" + linkTypeUri + "]");
        throw new ResourceException(ResourceException.Reason.INVALID_LINK_TYPE_URI);
    }    

    /**
     * Chooses the element name, namespace binding and label attribute for the three accepted calm
     * link types. Example: the validatedBy URI gives element calm:validatesRequirement with the
     * calm namespace and rdf:label, while implementedBy gives rtc_cm:Reference with the rtc_cm
     * namespace and oslc_cm:label. Any other URI is rejected before the XML is parsed.
     */
    private String doV1Creation(final String linkTypeUri, final String resourceUri, final String label, final String xml) throws UnsupportedEncodingException {
        String nameSpace = "";
        String nameSpaceUri = "";
        String labelAttributeName = OslcBackLinkConstants.RDF_LABEL_ATTRIBUTE_NAME.getValue();
        String backLinkTitle = "";
        
        // set the namespace info
        
        if (linkTypeUri.startsWith(OslcBackLinkConstants.CALM_1_NAMESPACE_URI.getValue())) {
            // This applies to the validatedBy and elaboratedBy URIs; implementedBy also starts
            // with the calm URI, but its branch below overrides both values.
            nameSpace = OslcBackLinkConstants.CALM_1_NAMESPACE.getValue();
            nameSpaceUri = OslcBackLinkConstants.CALM_1_NAMESPACE_URI.getValue();
        }

        // set the backlink title, namespace and label info
        
        if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_IMPLEMENTED_BY_LINK_TYPE.getValue())) {
            backLinkTitle = "rtc_cm:Reference";
            labelAttributeName = "oslc_cm:label";
            nameSpace = OslcBackLinkConstants.RTC_CM_1_NAMESPACE.getValue();
            nameSpaceUri = OslcBackLinkConstants.RTC_CM_1_NAMESPACE_URI.getValue();
        } else if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_VALIDATED_BY_LINK_TYPE.getValue())) {
            backLinkTitle = OslcBackLinkConstants.CALM_1_NAMESPACE.getValue() + ":" + OslcBackLinkConstants.CALM_1_QM_BACKLINK.getValue();
        } else if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_ELABORATED_BY_LINK_TYPE.getValue())) {
            backLinkTitle = OslcBackLinkConstants.CALM_1_NAMESPACE.getValue() + ":" + OslcBackLinkConstants.CALM_1_RM_BACKLINK.getValue();
        } else {
            LogSystem.debug(this.getClass(), "Unable to create the back link because the link type was unexpected: " + linkTypeUri);
            throw new ResourceException(ResourceException.Reason.UNKNOWN_LINK_TYPE_URI, linkTypeUri);
        }

        String resourceXml = createV1BackLinkNode(resourceUri, backLinkTitle, nameSpace, nameSpaceUri, labelAttributeName, label, xml);
        return resourceXml;
    }
    
    /**
     * Parses the document, declares the chosen prefix on the root element, and appends one new
     * element as the root's last child, holding rdf:resource and the label attribute. No check is
     * made for an existing element with the same rdf:resource, so two calls add two elements.
     */
    private String createV1BackLinkNode(
    		final String resourceUri,
    		final String backLinkTitle,
    		final String nameSpace,
    		final String nameSpaceUri,
    		final String labelAttributeName,
    		final String label,
    		final String xml
    	) throws UnsupportedEncodingException {
    		
        Document document = XmlUtils.buildDocumentFromString(xml, true);
    	Element root = document.getDocumentElement();
        
    	// Binds the prefix used in the element name created next, e.g. xmlns:calm set to the calm
    	// 1.0 URI.
    	root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+nameSpace, nameSpaceUri);
    	
    	Element backLink = document.createElement(backLinkTitle);
        backLink.setAttribute(OslcBackLinkConstants.RDF_RESOURCE_ATTRIBUTE_NAME.getValue(), resourceUri);
        
        backLink.setAttribute(labelAttributeName, label);
        root.appendChild(backLink);

        LogSystem.debug(this.getClass(), "Creating back link ["+backLinkTitle+"] for resource uri ["+resourceUri+"] with label ["+labelAttributeName+":"+label+"]");
        final String resourceXml = XmlUtils.getDomAsString(document);
        return resourceXml;
    }

    /**
     * The version is inferred from the link type URI alone: it is tried first as a 1.0
     * relationship, then as a 2.0 one. If it matches both, the later 2.0 match overrides, and that
     * relationship is passed to doV2Deletion. The empty catch blocks stand for "no match" in this
     * probe.
     */
    public String deleteBackLink(final String linkTypeUri, final String resourceUri, final String xml) {
        String resourceXml = "";
        
        OslcVersion version = null;
        OslcV2ResourceRelationship rmLinkType = null;
        
        try {
        	getV1ResourceRelationship(linkTypeUri);
        	version = OslcVersion.V1;
        } catch (ResourceException e) {}
        
        try {
        	rmLinkType = getV2ResourceRelationship(linkTypeUri);
        	version = OslcVersion.V2;
        } catch (ResourceException e) {}
        
        if (version == null) {
        	LogSystem.debug(getClass(), "Unable to delete the back link because the OSLC version could not be determined.");
            throw new InternalException(InternalException.Reason.UNEXPECTED_EXCEPTION, OslcVersion.class);
        } else if (version.equals(OslcVersion.V1)) {
        	// An encoding failure is logged and the empty string is returned instead of a
        	// document.
        	try {
        		resourceXml = doV1Deletion(linkTypeUri, resourceUri, xml);
        	}catch (UnsupportedEncodingException e) {
        		LogSystem.error(this.getClass(), "Error while deleting back link xml: " + e.getMessage());
        	}
        } else if (version.equals(OslcVersion.V2)) {
        	resourceXml = doV2Deletion(linkTypeUri, resourceUri, rmLinkType, xml);
        }
        
        LogSystem.debug(this.getClass(), "Finished delete back link xml:\n" + resourceXml);
        return resourceXml;
    }
    
    /**
     * No target domain is given here, so every domain registered for the relationship is searched
     * in HashMap key order, and the labelled break leaves all three loops at the first resource
     * type present in the model. Example: OSLC_RM_SPECIFIES is registered only for the RM domain,
     * where specified-by is carried by requirement and requirement collection.
     */
    private String doV2Deletion(final String linkTypeUri, final String resourceUri, final OslcV2ResourceRelationship rmLinkType, final String xml) {
    	Model model = RdfUtils.createModel(xml, resourceUri);

    	// get possible domains
    	Set<OslcServiceType> potentialDomains = relationshipMappings.get(rmLinkType).keySet();
    	
    	// find the target Subject (there should only be one)
    	Resource targetResource = null;
    	String relationshipTitle = null;
    	String domainPrefix = null;
    	main:
        for (OslcServiceType targetDomain : potentialDomains) {
        	// get the Relationship Properties that we can match up to this backlink relationship
        	List<OslcV2ResourceRelationship> domainRelationships = getRelationshipsForDomain(linkTypeUri, rmLinkType, targetDomain);
        	
        	for (OslcV2ResourceRelationship domainRelationship : domainRelationships) {
            	// get matching Resources
            	List<OslcV2ResourceType> domainResources = getResourcesForLinkType(linkTypeUri, targetDomain, domainRelationship);
            	for (OslcV2ResourceType domainResource : domainResources) {
					Resource modelResource = model.createResource(domainResource.getType());
					StmtIterator stms = model.listStatements(null, RDF.type, modelResource);
					if (stms.hasNext()) {
						targetResource = stms.nextStatement().getSubject();
						relationshipTitle = domainRelationship.getRelationship();
						domainPrefix = domainRelationship.getLinkTypePrefix();
						break main;
					}
				}
            	
            }
        }
		
    	// The target is chosen by type alone; the statement built below is removed whether or not
    	// the model holds it, and if it is absent the model is serialised unchanged.
    	if (targetResource != null) {
        	// found target resource to which a relationship will be removed!!
    		
    		// create some vars that represent the Relationship Property and the Resource to delete
        	Property relationshipProp = model.createProperty(domainPrefix + relationshipTitle);
            Resource backlinkResource = model.createResource(resourceUri);

            // create the statement to delete
            Statement backlinkStatement = model.createStatement(targetResource, relationshipProp, backlinkResource);

            // remove any title
            try {
            	// The title hangs off the statement's reification, so it must be looked up before
            	// the reifications are dropped below; a missing title throws
            	// PropertyNotFoundException, which is ignored.
            	Statement titleStmt = backlinkStatement.getStatementProperty(DCTerms.title);
            	model.remove(titleStmt);
            } catch (PropertyNotFoundException e) {} // this is okay so do nothing
        	
            // remove any reifications
            model.removeAllReifications(backlinkStatement);

            // finally remove the statement from the document
            model.remove(backlinkStatement);
            
            LogSystem.debug(this.getClass(), "Deleting calm link type [" + domainPrefix+relationshipTitle + "] for resource uri [" + resourceUri + "]");
            return RdfUtils.serialiseModel(model, resourceUri);
        }

    	LogSystem.debug(this.getClass(), "Unable to locate Resource to delete backlink for resource uri ["+resourceUri+"[");
		throw new ResourceException(ResourceException.Reason.UNKNOW_BACKLINK_MAPPING, linkTypeUri);
	}

    /**
     * Derives the same element name doV1Creation would write for the link type, then removes a
     * matching element; unknown link types are rejected first. For the two calm cases nameSpace is
     * always calm, since both URIs start with the calm namespace URI, giving e.g. calm:elaborates.
     */
    private String doV1Deletion(final String linkTypeUri, final String resourceUri, final String xml) throws UnsupportedEncodingException {
        String backLinkTitle = "";
        String nameSpace = "";
        
        if (linkTypeUri.startsWith(OslcBackLinkConstants.CALM_1_NAMESPACE_URI.getValue())) {
            nameSpace = OslcBackLinkConstants.CALM_1_NAMESPACE.getValue();
        }

        if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_IMPLEMENTED_BY_LINK_TYPE.getValue())) {
            backLinkTitle = "rtc_cm:Reference";
        } else if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_VALIDATED_BY_LINK_TYPE.getValue())) {
            backLinkTitle = nameSpace + ":" + OslcBackLinkConstants.CALM_1_QM_BACKLINK.getValue();
        } else if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_ELABORATED_BY_LINK_TYPE.getValue())) {
            backLinkTitle = nameSpace + ":" + OslcBackLinkConstants.CALM_1_RM_BACKLINK.getValue();
        } else {
            LogSystem.debug(this.getClass(), "Unable to delete the back link because the link type was unexpected: " + linkTypeUri);
            throw new ResourceException(ResourceException.Reason.UNKNOWN_LINK_TYPE_URI, linkTypeUri);
        }

        String resourceXml = deleteBackLinkNode(resourceUri, backLinkTitle, xml);
        return resourceXml;
    }
    
    /**
     * Matches elements by their literal tag name, then removes only the first whose rdf:resource
     * equals resourceUri; elements with an empty or missing rdf:resource are skipped. Later
     * duplicates stay, and if nothing matches the document is returned serialised but otherwise
     * unchanged.
     */
    private String deleteBackLinkNode(final String resourceUri, final String backLinkTitle, final String xml) throws UnsupportedEncodingException {
        Document document = XmlUtils.buildDocumentFromString(xml, true);
        Element root = document.getDocumentElement();
        NodeList nameList = root.getElementsByTagName(backLinkTitle);
        int i = 0;
        for (i = 0; i < nameList.getLength(); i++) {
            Node node = nameList.item(i);
            String uri = ((Element) node).getAttribute(OslcBackLinkConstants.RDF_RESOURCE_ATTRIBUTE_NAME.getValue());
            if (StringUtils.hasText(uri)) {
                if (uri.equals(resourceUri)) {
                    LogSystem.debug(this.getClass(), "Deleting calm link type [" + backLinkTitle + "] for resource uri [" + resourceUri + "]");
                    // The list from getElementsByTagName is live, so removing a node shifts later
                    // indexes; the break right after stops the loop before that can matter.
                    node.getParentNode().removeChild(node);
                    break;
                }
            }
        }

        final String resourceXml = XmlUtils.getDomAsString(document);
        return resourceXml;
    }
    
    /**
     * @param linkTypeUri The calm link type uri
     * @param xmlNamespace The XML Namespace
     * @return
     */
    private OslcVersion determineOslcVersion(final String linkTypeUri, final String xmlNamespace) {
        // Any namespace outside these two prefixes yields null, which createBackLink turns into an
        // internal exception; xmlNamespace must not be null here.
        if (xmlNamespace.startsWith("http://open-services.net/xmlns/")) {
        	// version determined from XML NS
            return OslcVersion.V1;
        } else if (xmlNamespace.startsWith("http://open-services.net/ns/")) {
        	// version determined from XML NS
        	return OslcVersion.V2;
        } return null;
    }
}
