/*
 * Lists the v2 link types between resources, each with its defining domain and the namespace
 * prefix of its URI. getURI joins prefix and local name. Most entries reuse their domain's
 * namespace from OslcServiceType, but the two reference links use the Dublin Core terms namespace
 * from Jena's DCTerms, and the AM links use a separate link-type namespace. getDomain and the URI
 * namespace can therefore disagree, so code that builds or matches URIs should use
 * getLinkTypePrefix or getURI rather than the domain.
 */
package com.torlavex.festival.generalservices.oslc.constants;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;

/**
 * The relationships between OSLC V2 resources
 * 
 * Each relationship carries its own link type prefix, since a link type's namespace
 * is not always the namespace of its domain.
 */
public enum OslcV2ResourceRelationship {
	/**
	 * For OSLC_RM_TRACKED_BY the prefix is the RM 2.0 namespace, which ends in '#'. getURI then
	 * yields that namespace followed directly by "trackedBy".
	 */
	OSLC_RM_IMPLEMENTED_BY				("implementedBy", 					OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	OSLC_RM_AFFECTED_BY					("affectedBy", 						OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	OSLC_RM_TRACKED_BY					("trackedBy", 						OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	OSLC_RM_VALIDATED_BY				("validatedBy",						OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	OSLC_RM_ELABORATED_BY				("elaboratedBy", 					OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	
	OSLC_RM_ELABORATES					("elaborates", 						OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	OSLC_RM_SPECIFIED_BY				("specifiedBy", 					OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	OSLC_RM_SPECIFIES					("specifies", 						OslcServiceType.OSLC_RM_2_0,   OslcServiceType.OSLC_RM_2_0.getType()),
	
	/**
	 * The prefix comes from DCTerms.getURI() while the domain stays RM 2.0, so selecting RM
	 * relationships by domain includes these two even though their URIs are outside the RM
	 * namespace.
	 */
	OSLC_RM_REFERENCES					("references", 						OslcServiceType.OSLC_RM_2_0,   DCTerms.getURI()),
	OSLC_RM_IS_REFERENCED_BY			("isReferencedBy", 					OslcServiceType.OSLC_RM_2_0,   DCTerms.getURI()),

	OSLC_CM_IMPLEMENTS_REQUIREMENT		("implementsRequirement", 			OslcServiceType.OSLC_CM_2_0,   OslcServiceType.OSLC_CM_2_0.getType()),
	OSLC_CM_AFFECTS_REQUIREMENT			("affectsRequirement", 				OslcServiceType.OSLC_CM_2_0,   OslcServiceType.OSLC_CM_2_0.getType()),
	OSLC_CM_TRACKS_REQUIREMENT			("tracksRequirement", 				OslcServiceType.OSLC_CM_2_0,   OslcServiceType.OSLC_CM_2_0.getType()),

	OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION	("validatesRequirementCollection",	OslcServiceType.OSLC_QM_2_0, OslcServiceType.OSLC_QM_2_0.getType()),
	OSLC_QM_VALIDATES_REQUIREMENT				("validatesRequirement", 			OslcServiceType.OSLC_QM_2_0, OslcServiceType.OSLC_QM_2_0.getType()),
	
	/**
	 * The three AM entries share a literal namespace that OslcServiceType does not define, so
	 * getLinkTypePrefix is the only way to recover it from these constants.
	 */
	OSLC_AM_REFINE						("refine", 							OslcServiceType.OSLC_AM_2_0, "http://jazz.net/ns/dm/linktypes#"),
	OSLC_AM_SATISFY						("satisfy", 						OslcServiceType.OSLC_AM_2_0, "http://jazz.net/ns/dm/linktypes#"),
	OSLC_AM_TRACE						("trace", 							OslcServiceType.OSLC_AM_2_0, "http://jazz.net/ns/dm/linktypes#");
	
	private final String relationship;
	private final OslcServiceType domain;
	private final String linkTypePrefix;
	
	private OslcV2ResourceRelationship(String relationship, OslcServiceType domain, String linkTypePrefix) {
		this.relationship 	= relationship;
		this.domain 		= domain;
		this.linkTypePrefix = linkTypePrefix;
	}
	
	public OslcServiceType getDomain() {
		return this.domain;
	}
	
	public String getRelationship() {
		return this.relationship;
	}
	
	public String getLinkTypePrefix() {
		return this.linkTypePrefix;
	}
	
	/**
	 * No separator is inserted, so each prefix must already end with its own delimiter ('#' or
	 * '/'), or the local name would be run into the namespace.
	 */
	public String getURI() {
		return this.linkTypePrefix + relationship;
	}
}
