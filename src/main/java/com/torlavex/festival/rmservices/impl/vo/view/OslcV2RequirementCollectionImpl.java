/*
 * Represents a version 2 requirement collection on top of OslcV2ResourceImpl, which receives the
 * shared resource fields such as URIs, guid, kind, attribute list, external link groups, user
 * records and specialisations. This class adds the requirement URL set, project URI, applied view
 * type URI, display name, view description and view guid. The two shorter constructors fill
 * defaults and delegate to the full one, which alone calls the parent. The ETag nests the parent's
 * tag with the requirement URLs, project URI and view type URI before hashing again. Equality and
 * hashing extend the parent with the same three fields, while display name, description and view
 * guid play no part.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;
import java.util.Set;

/**
 * Implementation for the OSLC Version 2 Requirement collection
 */
public class OslcV2RequirementCollectionImpl extends OslcV2ResourceImpl
        implements OslcV2RequirementCollection {

    public static final long serialVersionUID = 1L;

    /**
     * Must be non-null before getEtag or hashCode is called, since both call methods on it
     * directly; equals accepts null here.
     */
    private Set<String> requirementLinks;
    private String projectUri;
    private String displayName = "";
    private String rmAppliedViewTypeUri;
    private String viewDescription = "";
    private Guid viewGuid;

    /**
     * Creates a collection without a guid, view guid or specialisations.
     * @param rdfAboutUrl
     * @param moduleUri
     * @param resourceShapeUri
     * @param serviceProviderUri
     * @param acpUri
     * @param kind
     * @param displayName
     * @param viewDesc
     * @param avl
     * @param requirementLinks
     * @param externalLinks
     * @param lastModifiedByUserDetails
     * @param createdByUserDetails
     * @param projectUri
     * @param rmAppliedViewTypeUri
     */
    public OslcV2RequirementCollectionImpl(String rdfAboutUrl, String moduleUri, String resourceShapeUri
                                         , String serviceProviderUri, String acpUri, Kind kind, String displayName
                                         , String viewDesc, AttributeValueList avl, Set<String> requirementLinks
                                         , Collection<OslcLinkTypeGroup> externalLinks
                                         , UserRecord lastModifiedByUserDetails, UserRecord createdByUserDetails
                                         , String projectUri, String rmAppliedViewTypeUri) {
        // Passes null for guid, view guid and specialisations, in the order the full constructor
        // expects: guid and view guid come right after the access-control URI.
        this(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri
               , null, null, kind, displayName, viewDesc, avl, requirementLinks, externalLinks
               , lastModifiedByUserDetails, createdByUserDetails, null, projectUri, rmAppliedViewTypeUri);

    }

    /**
     * Creates a collection without specialisations.
     * @param rdfAboutUrl
     * @param moduleUri
     * @param resourceShapeUri
     * @param serviceProviderUri
     * @param acpUri
     * @param guid
     * @param viewGuid
     * @param kind
     * @param displayName
     * @param viewDesc
     * @param avl
     * @param requirementLinks
     * @param externalLinks
     * @param lastModifiedByUserDetails
     * @param createdByUserDetails
     * @param projectUri
     * @param rmAppliedViewTypeUri
     */
    public OslcV2RequirementCollectionImpl(String rdfAboutUrl, String moduleUri, String resourceShapeUri
                                         , String serviceProviderUri, String acpUri, Guid guid, Guid viewGuid, Kind kind
                                         , String displayName, String viewDesc, AttributeValueList avl
                                         , Set<String> requirementLinks, Collection<OslcLinkTypeGroup> externalLinks
                                         , UserRecord lastModifiedByUserDetails, UserRecord createdByUserDetails
                                         , String projectUri, String rmAppliedViewTypeUri) {
        // Only specialisations default to null here; every other argument is forwarded unchanged.
        this(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri
               , guid, viewGuid, kind, displayName, viewDesc, avl, requirementLinks, externalLinks
               , lastModifiedByUserDetails, createdByUserDetails, null, projectUri, rmAppliedViewTypeUri);
    }

    /**
     * @param rdfAboutUrl
     * @param moduleUri
     * @param resourceShapeUri
     * @param serviceProviderUri
     * @param acpUri
     * @param guid
     * @param viewGuid
     * @param kind
     * @param displayName
     * @param viewDesc
     * @param avl
     * @param requirementLinks
     * @param externalLinks
     * @param lastModifiedByUserDetails
     * @param createdByUserDetails
     * @param specialisations
     * @param projectUri
     * @param rmAppliedViewTypeUri
     */
    public OslcV2RequirementCollectionImpl(String rdfAboutUrl, String moduleUri, String resourceShapeUri
                                         , String serviceProviderUri, String acpUri, Guid guid, Guid viewGuid, Kind kind
                                         , String displayName, String viewDesc, AttributeValueList avl
                                         , Set<String> requirementLinks, Collection<OslcLinkTypeGroup> externalLinks
                                         , UserRecord lastModifiedByUserDetails, UserRecord createdByUserDetails
                                         , Collection<OslcV2Resource.Specialisation> specialisations, String projectUri
                                         , String rmAppliedViewTypeUri) {
        // The view guid is kept only in this class; the parent receives the resource guid, kind,
        // attribute list, external links, user records and specialisations.
        super(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, guid, kind, avl
              , externalLinks, lastModifiedByUserDetails, createdByUserDetails, specialisations);
        this.requirementLinks = requirementLinks;
        this.displayName = displayName;
        this.viewDescription = viewDesc;
        this.viewGuid = viewGuid;
        this.projectUri = projectUri;
        this.rmAppliedViewTypeUri = rmAppliedViewTypeUri;

    }

    public String getEtag() {

        StringBuffer buf = new StringBuffer();
        buf.append(ETag.Token.START_ETAG.getToken());
        // The parent's tag is already a SHA-256 hex digest; embedding it and hashing again means
        // that a change in the shared resource fields, or in the fields added here, changes the
        // final tag.
        buf.append(super.getEtag());
        buf.append(ETag.Token.ELEMENT.getToken());
        // requirementLinks must be non-null here, and the hashed text follows the set's iteration
        // order.
        buf.append("REQURLS" + requirementLinks.toString());
        buf.append(ETag.Token.ELEMENT.getToken());
        // A null project URI or view type URI is written as empty text, so null and "" yield the
        // same tag; the labels and element token keep the two values apart, so a project URI of
        // "x" with no view type differs from no project URI with view type "x".
        buf.append("PROJECT_URI" + (projectUri == null ? "" : projectUri));
        buf.append(ETag.Token.ELEMENT.getToken());
        buf.append("RM_APPLIED_VIEW_TYPE_URI" + (rmAppliedViewTypeUri == null ? "" : rmAppliedViewTypeUri));
        buf.append(ETag.Token.END_ETAG.getToken());
        LogSystem.debug(this.getClass(), "Requirement Collection eTag <{0}>", buf.toString());

        String eTag = generateEtag(buf.toString());
        return eTag;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getViewDescription() {
        return viewDescription;
    }
    
    public Guid getViewGuid() {
        return viewGuid;
    }

    public Set<String> getRequirementURLs() {
        return requirementLinks;
    }

    public String getProjectUri() {
        return this.projectUri;
    }

    public String getRmAppliedViewTypeUri() {
        return this.rmAppliedViewTypeUri;
    }


    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append("Requirement Links=[" + requirementLinks + "], ");
        buf.append("Project Uri=[" + (projectUri == null ? "" : projectUri) + "], ");
        buf.append("Rm Type Uri=[" + (rmAppliedViewTypeUri == null ? "" : rmAppliedViewTypeUri) + "], ");
        return buf.toString();
    }

    @Override
    public int hashCode() {
        // Starts at 1 and adds the parent hash, the requirement URL set's hash and the two URIs'
        // hashes, with a null URI counted as "", whose hash is 0; a collection with null URIs
        // therefore hashes like one with empty URIs.
        int result = 1;
        result += super.hashCode();
        result += requirementLinks.hashCode();
        result += (projectUri == null ? "".hashCode() : projectUri.hashCode());
        result += (rmAppliedViewTypeUri == null ? "".hashCode() : rmAppliedViewTypeUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Any OslcV2RequirementCollection is accepted here, and the parent's equals decides
        // whether the shared resource fields match before the added fields are checked.
        if (object instanceof OslcV2RequirementCollection) {
            OslcV2RequirementCollection collection = (OslcV2RequirementCollection) object;
            if (!super.equals(collection)) {
                return false;
            } else if (collection.getRequirementURLs() != null && this.getRequirementURLs() == null) {
                return false;
            } else if (collection.getRequirementURLs() == null && this.getRequirementURLs() != null) {
                return false;
            } else if (collection.getRequirementURLs() != null && this.getRequirementURLs() != null) {
                if (!collection.getRequirementURLs().equals(this.getRequirementURLs())) {
                    return false;
                }
            }
            // The two URIs follow a looser rule. A null on the other collection with a value here
            // is unequal, but a null here with a value there is accepted, and only two non-null
            // URIs are compared with String.equals. For example, a null project URI here against
            // "p" there passes this check, while the reverse fails.
            if (collection.getProjectUri() == null && this.getProjectUri() != null) {
                return false;
            } else if (collection.getProjectUri() != null && this.getProjectUri() != null) {
                if (!collection.getProjectUri().equals(this.getProjectUri())) {
                    return false;
                }
            }
            if (collection.getRmAppliedViewTypeUri() == null && this.getRmAppliedViewTypeUri() != null) {
                return false;
            } else if (collection.getRmAppliedViewTypeUri() != null && this.getRmAppliedViewTypeUri() != null) {
                if (!collection.getRmAppliedViewTypeUri().equals(this.getRmAppliedViewTypeUri())) {
                    return false;
                }
            }
            // Display name, view description and view guid are not compared, so collections that
            // differ only in them are equal.
            return true;
        } else {
            return false;
        }
    }

}
