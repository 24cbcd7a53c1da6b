package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.Collection;

/**
 * RmResource is the Java object representation of the OSLC Requirements Management v2 resource types of object.
 */
public interface OslcV2Resource {

    /**
     * The URI of the resource.
     */
    public String getRdfAboutUrl();

    /**
     * @return The module resource url of the containing module or {@code null} if the resource represents a module more or less directly.
     */
    public String getModuleUri();

    /**
     * @return The URI of the requirement's shape i.e. its {@code Resource Shape URI}.
     */
    public String getResourceShapeUri();

    /**
     * @return The URI of the Service Provider for this requirement in Requirements Management.
     */
    public String getServiceProviderUri();

    /**
     * @return The URI of the Access Control Privileges for this requirement in Requirements Management.
     */
    public String getAcpUri();

    /**
     * @return Platform view GUID from the special attribute urn.document.guid.
     */
    public Guid getGuid();

    /**
     * @return The kind of Platform item this OSLC resource corresponds to.
     */
    public Kind getKind();

    /**
     * Returns all requirement values in one place for easier access and mapping.
     */
    public AttributeValueList getAttributeList();

    /**
     * @return A collection of all external OSLC link groups of this requirement.
     */
    public Collection<OslcLinkTypeGroup> getExternalLinks();

    /**
     * @return The user record describing the user who last modified the object.
     */
    public UserRecord getLastModifiedByUserRecord();

    /**
     * @return The user record describing the user who created the object.
     */
    public UserRecord getCreatedByUserRecord();

    /**
     * @return {@code true} if the passed in specialization has been set on the resource, otherwise {@code false}
     */
    public boolean hasSpecialisation(Specialisation specialisation);

    /**
     * @return An immutable set of all specializations on the resource
     */
    public Collection<Specialisation> getSpecialisations();

    /**
     * The two resource kinds mapped here: single requirements and requirement collections.
     */
    public enum ResourceType {
        /**
         * The requirement resource type.
         */
        Requirement,
        /**
         * The requirement collection resource type.
         */
        RequirementCollection
    }

    /**
     * Optional output variants for a resource. Each constant carries the identifier text used to
     * select it.
     */
    public enum Specialisation {
        /**
         * Used to disable enumeration enum URIs in favour of the enumeration label
         */
        USE_ENUM_LABEL("useEnumLabel"),
        /**
         * Used to add any non-spec-compliant artifacts required as a consumer of RRv1.1
         */
        REPORTING_RR11("reporting-rr11"),
        /**
         * Specialisation flag used to enable specialisation for all resource types
         */
        ALL_FLAG("all"),

        /**
         * Specialisation for LQE reporting, with identifier "reporting-lqe".
         */
        REPORTING_LQE("reporting-lqe");

        /**
         * Fixed per constant, so it can be matched against request text without relying on name()
         * or ordinal.
         */
        private final String identifier;

        /**
         * Enum constructors are implicitly private. Each constant passes its identifier here
         * exactly once.
         */
        private Specialisation(String identifier){
            this.identifier = identifier;
        }

        /**
         * Returns the external identifier text, not the Java constant name.
         */
        public String getIdentifier(){
            return identifier;
        }

    };
}
