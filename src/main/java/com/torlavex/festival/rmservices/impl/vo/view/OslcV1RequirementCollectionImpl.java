/*
 * Represents a version 1 requirement collection. The shared resource state (about URL, guid,
 * attribute list and link-type groups) lives in OslcV1ResourceImpl, and this class adds the set of
 * requirement URLs, a display name and a view guid. Its ETag nests the parent's hash inside a
 * second hash that also covers the requirement URLs. Equality and hashing extend the parent's
 * rules with the requirement URL set in the same way. Display name and view guid take part in
 * neither the ETag, equality nor hashing.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcV1RequirementCollection;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation for the OSLC Version 1 Requirement collection
 */
public class OslcV1RequirementCollectionImpl extends OslcV1ResourceImpl implements OslcV1RequirementCollection{

    public static final long serialVersionUID = 1L;
    
    private Set<String> requirementLinks;
    private String displayName = "";
    private Guid viewGuid;
     
    public OslcV1RequirementCollectionImpl(String rdfAboutUrl, Guid guid, Guid viewGuid, String displayName, AttributeValueList avl, Set<String> requirementLinks,
            Map<String, List<String>> calmLinkTypeGroups) {
        super(rdfAboutUrl, guid, avl, calmLinkTypeGroups);
        this.requirementLinks = requirementLinks;
        this.displayName = displayName;
        this.viewGuid = viewGuid;
    }

    /**
     * Creates a collection without a guid and with a <code>null</code> view guid.
     * @param rdfAboutUrl
     * @param displayName
     * @param avl
     * @param requirementLinks
     * @param calmLinkTypeGroups
     */
    public OslcV1RequirementCollectionImpl(String rdfAboutUrl, String displayName, AttributeValueList avl, Set<String> requirementLinks,
            Map<String, List<String>> calmLinkTypeGroups) {
        super(rdfAboutUrl, avl, calmLinkTypeGroups);
        this.requirementLinks = requirementLinks;
        this.displayName = displayName;
        this.viewGuid = null;
    }
    
    public String getEtag() {

        StringBuffer buf = new StringBuffer();
        buf.append(ETag.Token.START_ETAG.getToken());
        // The parent's ETag is already a SHA-256 hex digest of the attribute list and link groups;
        // it is embedded here and the whole string is hashed again, so a change at either level
        // changes the final tag.
        buf.append(super.getEtag());
        buf.append(ETag.Token.ELEMENT.getToken());
        // requirementLinks must be non-null, or this line throws NullPointerException; the set's
        // iteration order decides the text that is hashed.
        buf.append("REQURLS" + requirementLinks.toString());
        buf.append(ETag.Token.END_ETAG.getToken());
        LogSystem.debug(this.getClass(), "Requirement Collection eTag <{0}>", buf.toString());

        String eTag = generateEtag(buf.toString());
        return eTag;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public Set<String> getRequirementURLs() {
        return requirementLinks;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString());
        buf.append("Requirement Links=[" + requirementLinks + "], ");        
        return buf.toString();
    }
    
    @Override
    public int hashCode() {
        int result = 1;
        result += super.hashCode();
        // Adds the parent hash and the requirement URL set's hash on top of 1; the set must be
        // non-null here.
        result += requirementLinks.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof OslcV1RequirementCollection) {
            OslcV1RequirementCollection collection = (OslcV1RequirementCollection) object;
            // The argument may be any OslcV1RequirementCollection, but the parent check accepts
            // only OslcV1ResourceImpl instances, so other implementations are not equal to this
            // one.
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
            return true;
        } else {
            return false;
        }
    }
    
    public Guid getViewGuid() {
        return viewGuid;
    }
}
