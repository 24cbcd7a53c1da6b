/*
 * Lists the v1 link types that join requirements to change-management and quality-management
 * resources, each tagged with the v1 domain that defines it. getURI forms the full link type by
 * appending the local name to a single namespace taken from OslcBacklinkOperations. Every entry
 * therefore shares that namespace whatever its domain, unlike the v2 enum, which stores a prefix
 * per entry.
 */
package com.torlavex.festival.generalservices.oslc.constants;

import com.torlavex.festival.generalservices.oslc.OslcBacklinkOperations;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants.OslcServiceType;

/**
 * The relationships between OSLC V1 resources
 */
public enum OslcV1ResourceRelationship {
	OSLC_RM_IMPLEMENTED_BY				("implementedBy",					OslcServiceType.OSLC_RM_1_0),
	OSLC_RM_AFFECTED_BY					("affectedBy",						OslcServiceType.OSLC_RM_1_0),
	OSLC_RM_TRACKED_BY					("trackedBy",						OslcServiceType.OSLC_RM_1_0),
	OSLC_RM_VALIDATED_BY				("validatedBy",						OslcServiceType.OSLC_RM_1_0),
	OSLC_RM_ELABORATED_BY				("elaboratedBy",					OslcServiceType.OSLC_RM_1_0),
	
	OSLC_CM_IMPLEMENTS_REQUIREMENT		("implementsRequirement", 			OslcServiceType.OSLC_CM_1_0),
	OSLC_CM_AFFECTS_REQUIREMENT			("affectsRequirement", 				OslcServiceType.OSLC_CM_1_0),
	OSLC_CM_TRACKS_REQUIREMENT			("tracksRequirement", 				OslcServiceType.OSLC_CM_1_0),	
	
	/**
	 * These two differ only in their target, a requirement collection or a single requirement, and
	 * both belong to the QM 1.0 domain.
	 */
	OSLC_QM_VALIDATES_REQUIREMENT_COLLECTION	("validatesRequirementCollection",	OslcServiceType.OSLC_QM_1_0),
	OSLC_QM_VALIDATES_REQUIREMENT				("validatesRequirement", 			OslcServiceType.OSLC_QM_1_0);
	
	private final String relationship;
	private final OslcServiceType domain;
	
	private OslcV1ResourceRelationship(String relationship, OslcServiceType domain) {
		this.relationship 	= relationship;
		this.domain 		= domain;
	}
	
	public OslcServiceType getDomain() {
		return this.domain;
	}
	
	public String getRelationship() {
		return this.relationship;
	}
	
	/**
	 * The stored domain plays no part here: OSLC_CM_TRACKS_REQUIREMENT and a hypothetical RM entry
	 * with the same local name would produce the same URI.
	 */
	public String getURI() {
		return OslcBacklinkOperations.OslcBackLinkConstants.CALM_1_NAMESPACE_URI.getValue() + relationship;
	}
}
