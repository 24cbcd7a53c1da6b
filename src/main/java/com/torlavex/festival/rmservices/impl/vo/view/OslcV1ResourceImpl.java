/*
 * Base for version 1 resources, holding an about URL, an optional guid, an attribute value list
 * and a map from link-type group to link strings. getEtag turns the attribute list's own ETag and
 * the link map's text into a SHA-256 hex tag through generateEtag, which subclasses reuse to hash
 * their own wider strings. Equality and hashing depend only on the attribute list and the link
 * map; the about URL and guid are carried for callers but ignored by both.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Implementation for the OSLC Version 1 Resource
 */
public abstract class OslcV1ResourceImpl  implements ETag {

    public static final long serialVersionUID = 1L;
    
    private String rdfAboutUrl = "";
    private Guid guid;
    private AttributeValueList avl;
    private Map<String,List<String>> calmLinkTypeGroups;
   
    public OslcV1ResourceImpl(String rdfAboutUrl, AttributeValueList avl, Map<String,List<String>> calmLinkTypeGroups) {
        this.rdfAboutUrl = rdfAboutUrl;
        //we are uri with no guid to reference, let caller have guid to be null
        this.guid = null;
        this.avl = avl;
        this.calmLinkTypeGroups = calmLinkTypeGroups;
    }    
    
    public OslcV1ResourceImpl(String rdfAboutUrl, Guid guid, AttributeValueList avl, Map<String,List<String>> calmLinkTypeGroups) {
        this.rdfAboutUrl = rdfAboutUrl;
        this.guid = guid;
        this.avl = avl;
        this.calmLinkTypeGroups = calmLinkTypeGroups;
    }

    public String getEtag() {

        StringBuffer buf = new StringBuffer();
        buf.append(Token.START_ETAG.getToken());
        // Both avl and calmLinkTypeGroups must be non-null, or building the tag throws
        // NullPointerException; the start, element and end tokens mark where each part of the
        // hashed string begins and ends.
        buf.append("AVL" + avl.getEtag());
        buf.append(Token.ELEMENT.getToken());
        buf.append("CALMLINKS" + calmLinkTypeGroups.toString());
        buf.append(Token.END_ETAG.getToken());
        LogSystem.debug(this.getClass(), "Resource eTag <{0}>", buf.toString());

        String eTag = generateEtag(buf.toString());
        return eTag;
    }
    
    public String getRdfAboutUrl() {
        return rdfAboutUrl;
    }
    
    public Guid getGuid() {
        return this.guid;
    }
    
    public AttributeValueList getAttributeList() {
        return avl;
    }

    public Map<String,List<String>> getCalmLinkTypeGroups() {
        return calmLinkTypeGroups;
    }

    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Computes the full ETag, so it hashes on every call and needs the same non-null attribute
        // list and link map; in a subclass the overridden getEtag is the one called.
        buf.append("eTag=[" + getEtag() + "], ");
        buf.append("Attribute Value List=[" + avl.getValues() + "], ");
        buf.append("Calm Links=[" + calmLinkTypeGroups + "]");        
        return buf.toString();
    }
    
    @Override
    public int hashCode() {
        // Sums 1 and the hash of each non-null field, matching the two fields equals compares, so
        // equal resources hash alike.
        int result = 1;
        if (null !=  avl) {
            result += avl.hashCode();
        }
        
        if (null != calmLinkTypeGroups) {
            result += calmLinkTypeGroups.hashCode();
        }
                
        return result;
    }
    
    @Override 
    public boolean equals(Object object) {
        // Object.equals is identity, so this short-cuts only for the same instance.
        if (super.equals(object)) {
            return true;
        }
        
        if (object instanceof OslcV1ResourceImpl) {
            OslcV1ResourceImpl resource = (OslcV1ResourceImpl) object;
            // Each field must be null on both sides or equal on both; a null on only one side
            // makes the resources unequal.
            if (resource.getAttributeList() != null && this.getAttributeList() == null) {
                return false;
            } else if (resource.getAttributeList() == null && this.getAttributeList() != null) {
                return false;
            } else if (resource.getAttributeList() != null && this.getAttributeList() != null) {
                if (!resource.getAttributeList().equals(this.getAttributeList())) {
                    return false;
                }
            } 
            
            if (resource.getCalmLinkTypeGroups() != null && this.getCalmLinkTypeGroups() == null) {
                return false;
            } else if (resource.getCalmLinkTypeGroups() == null && this.getCalmLinkTypeGroups() != null) {
                return false;
            } else if (resource.getCalmLinkTypeGroups() != null && this.getCalmLinkTypeGroups() != null) {
                if (!resource.getCalmLinkTypeGroups().equals(this.getCalmLinkTypeGroups())) {
                    return false;
                }
            } 
                       
            return true;
        } else {
            return false;
        }
        
    }

    protected String generateEtag(String src) {

        // DigestUtils.sha256Hex returns the 64-character lowercase hex form of the SHA-256 digest
        // of the string's UTF-8 bytes, so every tag has the same length whatever the input size.
        String eTag = DigestUtils.sha256Hex(src);
        return eTag;
    }
  
}
