/*
 * String constants used for OSLC service discovery: full resource type URIs for Core 2.0, property
 * names read from v1 and v2 service descriptions, domain namespaces tagged with their OSLC
 * version, and the MIME type for each kind of service description. Each enum only wraps a string
 * (plus a version for OslcServiceType) fixed at construction and returned by its getter. The one
 * piece of behaviour is OslcServiceType.getServiceTypesForVersion, which filters those domains by
 * version. There is no mutable state, so the values are independent of call order.
 */
package com.torlavex.festival.generalservices.oslc.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Constants for OSLC services
 *
 */
public class OslcServiceConstants {
	
	/**
	 * Enumeration of resource types for OSLC Core v2.0
	 */
	public enum OslcV2ResourceType {

		/**
		 * Values are complete type URIs, namespace plus local name. TestScriptStep sits under a
		 * different namespace from the other QM types, so checking it against the OSLC_QM_2_0
		 * prefix of OslcServiceType would not match.
		 */
		OSLC_V2_CM_CHANGE_REQUEST				("http://open-services.net/ns/cm#ChangeRequest"),
		OSLC_V2_QM_TEST_PLAN					("http://open-services.net/ns/qm#TestPlan"),
		OSLC_V2_QM_TEST_CASE					("http://open-services.net/ns/qm#TestCase"),
		OSLC_V2_QM_TEST_SCRIPT_STEP				("http://jazz.net/ns/qm/rqm#TestScriptStep"),

		OSLC_V2_RM_REQUIREMENT					("http://open-services.net/ns/rm#Requirement"),
		OSLC_V2_RM_REQUIREMENT_COLLECTION		("http://open-services.net/ns/rm#RequirementCollection"),

		OSLC_V2_AM_RESOURCE		   				("http://open-services.net/ns/am#Resource");

		private final String type;

		private OslcV2ResourceType(String type){
			this.type = type;
		}

		public String getType(){
			return this.type;
		}
	}
	
	/**
	 * Enumeration of service descriptions properties with <code>OslcVersion.V2</code>
	 */
	public enum OslcV2ServiceDescriptionProperty {

		/**
		 * The first four name the capability kinds a v2 service can offer, and the rest name
		 * properties found inside them.
		 */
		SELECTION_DIALOG_PROPERTY		("selectionDialog"), 
		CREATION_DIALOG_PROPERTY		("creationDialog"), 
		CREATION_FACTORY_PROPERTY		("creationFactory"), 
		QUERY_CAPABILITY_PROPERTY		("queryCapability"),

		DIALOG							("dialog"), 
		CREATION						("creation"), 
		QUERY_BASE						("queryBase"), 

		DEFAULT							("default"), 
		USAGE							("usage"), 
		DOMAIN							("domain"), 
		RESOURCE_TYPE					("resourceType"),

		/**
		 * Unlike its siblings, this holds a namespace URI rather than a bare property name.
		 */
		DC_PREFIX						("http://purl.org/dc/terms/"); 

		private final String property;

		private OslcV2ServiceDescriptionProperty(String property){
			this.property = property;
		}

		public String getProperty(){
			return this.property;
		}
	}

	/**
	 * Enumeration of service descriptions properties 
	 */
	public enum OslcServiceDescriptionProperty {

		/**
		 * These names are not tied to a version. DEFAULT has the same string as
		 * OslcV2ServiceDescriptionProperty.DEFAULT, and RDF_RESOURCE keeps its "rdf:" prefix as a
		 * qualified attribute name.
		 */
		TITLE		("title"), 
		DESCRIPTION	("description"), 
		URL			("url"), 
		ID			("id"), 
		LABEL		("label"), 
		DEFAULT		("default"), 
		HINT_WIDTH	("hintWidth"), 
		HINT_HEIGHT	("hintHeight"),
		FACTORY		("factory"),
		RDF_RESOURCE("rdf:resource"), 
		SERVICE		("service");

		private final String property;

		private OslcServiceDescriptionProperty(String property){
			this.property = property;
		}

		public String getProperty(){
			return this.property;
		}
	}
	
	/**
	 *  Enumeration for OSLC Service types. 
	 */
	public enum OslcServiceType {
		/**
		 * v1 namespaces are paths ending in a slash and v2 namespaces end in a hash.
		 * OslcV2ResourceRelationship appends local names directly to the v2 values, so each value
		 * must keep its trailing delimiter.
		 */
		OSLC_CM_1_0			("http://open-services.net/xmlns/cm/1.0/", OslcVersion.V1),
		OSLC_QM_1_0			("http://open-services.net/xmlns/qm/1.0/", OslcVersion.V1),
		OSLC_RM_1_0			("http://open-services.net/xmlns/rm/1.0/", OslcVersion.V1),
		OSLC_AM_1_0			("http://open-services.net/xmlns/am/1.0/", OslcVersion.V1),
		OSLC_ASSET_1_0		("http://open-services.net/xmlns/asset/1.0/", OslcVersion.V1),
		OSLC_SCM_1_0		("http://open-services.net/xmlns/scm/1.0/", OslcVersion.V1),
		
		OSLC_CORE_2_0		("http://open-services.net/ns/core#", OslcVersion.V2),
		OSLC_CM_2_0			("http://open-services.net/ns/cm#", OslcVersion.V2),
		OSLC_QM_2_0			("http://open-services.net/ns/qm#", OslcVersion.V2),
		OSLC_RM_2_0			("http://open-services.net/ns/rm#", OslcVersion.V2),
		OSLC_AM_2_0			("http://open-services.net/ns/am#", OslcVersion.V2),
		OSLC_ASSET_2_0		("http://open-services.net/ns/asset#", OslcVersion.V2);
		
		private final String type;
		private final OslcVersion version;
		
		private OslcServiceType(String type, OslcVersion version) {
			this.type = type;
			this.version = version;
		}
		
		public String getType() {
			return this.type;
		}
		
		public  OslcVersion getVersion() {
			return this.version;
		}

		/**
		 * Builds a fresh list on every call by scanning values() in declaration order. For V2 that
		 * gives the six v2 entries, starting with OSLC_CORE_2_0. Every constant is built with a
		 * non-null version, so passing null makes equals return false each time and yields an
		 * empty list rather than an exception.
		 */
		public static List<OslcServiceType> getServiceTypesForVersion(OslcVersion version) {
			List<OslcServiceType> serviceTypes = new ArrayList<OslcServiceType>();
			
			for (OslcServiceType value : OslcServiceType.values()) {
				if (value.getVersion().equals(version))
					serviceTypes.add(value);
			}
			
			return serviceTypes;
		}
	}
	
	/**
	 * Enumeration of MIME types of service descriptions - one enum for each OSLC v1 domain
	 * and one for OSLC v2.
	 */
	public enum OslcServiceMimeType {
		/**
		 * Each v1 domain has its own media type except AM and asset, which share one string, and
		 * every v2 description uses RDF/XML. A MIME type alone therefore cannot tell AM from
		 * asset, or one v2 domain from another.
		 */
		OSLC_CM_1_0			("application/x-oslc-cm-service-description+xml"),
		OSLC_QM_1_0			("application/x-oslc-qm-service-description-1.0+xml"),
		OSLC_RM_1_0			("application/x-oslc-rm-service-description-1.0+xml"),
		OSLC_AM_1_0			("application/x-oslc-service-description+xml"),
		OSLC_ASSET_1_0		("application/x-oslc-service-description+xml"),
		OSLC_SCM_1_0		("application/x-oslc-scm-service-description+xml"),
		OSLC_V_2_0		    ("application/rdf+xml");
		
		private final String mimeType;
		
		private OslcServiceMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		
		public String getMimeType() {
			return this.mimeType;
		}
	}
}
