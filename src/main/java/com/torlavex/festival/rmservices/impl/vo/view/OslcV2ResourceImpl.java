/*
 * Base for OSLC v2 resource views, holding URIs, identity, kind, attribute list, external links,
 * creator and modifier records and a set of specialisations. Three convenience constructors
 * forward to the twelve-argument one, substituting null for an omitted guid or specialisation
 * collection. getEtag derives a content tag from the attribute list and external links only and
 * hashes it through generateEtag, which subclasses can call or bypass by overriding getEtag. The
 * same two fields drive equals and hashCode, so resources with different URIs or guids but
 * matching content compare equal.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class OslcV2ResourceImpl implements OslcV2Resource, ETag {

  public static final long serialVersionUID = 1L;

  /**
   * The rdf:about URL of this resource.
   */
  private String rdfAboutUrl = "";

  /**
   * The URI of the module this resource belongs to.
   */
  private String moduleUri;

  /**
   * The URI of the OSLC service provider.
   */
  private String serviceProviderUri;

  /**
   * The URI of the OSLC resource shape.
   */
  private String resourceShapeUri;

  /**
   * The URI from where the ACPs (Access Control Permissions of current user) can be determined.
   */
  private String accessUri;

  /**
   * The guid of this resource.
   */
  private Guid guid;

  /**
   * The AttributeValueList of this resource.
   */
  private AttributeValueList avl;

  /**
   * The kind of this resource.
   */
  private Kind kind;

  /**
   * The external links for this resource.
   */
  private Collection<OslcLinkTypeGroup> externalLinks;

  private UserRecord lastModifiedByUserRecord;

  private UserRecord createdByUserRecord;

  /**
   * Initialised here so it is never null after construction; the constructor copies into it, and
   * because it is a HashSet, duplicate entries in the argument collapse to one.
   */
  private Collection<Specialisation> specialisations = new HashSet<Specialisation>();

  /**
   * Omits the guid, which is stored as null, and the specialisations, which stay empty.
   */
  public OslcV2ResourceImpl(final String rdfAboutUrl, final String moduleUri, final String resourceShapeUri,
      final String serviceProviderUri, final String acpUri, final Kind kind, final AttributeValueList avl,
      final Collection<OslcLinkTypeGroup> externalLinks, final UserRecord lastModifiedByUserRecord,
      final UserRecord createdByUserRecord) {
    this(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, null, kind,
        avl, externalLinks, lastModifiedByUserRecord, createdByUserRecord, null);
  }

  public OslcV2ResourceImpl(final String rdfAboutUrl, final String moduleUri, final String resourceShapeUri,
      final String serviceProviderUri, final String acpUri, final Kind kind, final AttributeValueList avl,
      final Collection<OslcLinkTypeGroup> externalLinks, final UserRecord lastModifiedByUserRecord,
      final UserRecord createdByUserRecord, final Collection<Specialisation> specialisations) {
    this(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, null, kind,
        avl, externalLinks, lastModifiedByUserRecord, createdByUserRecord, specialisations);
  }

  public OslcV2ResourceImpl(final String rdfAboutUrl, final String moduleUri, final String resourceShapeUri,
      final String serviceProviderUri, final String acpUri, final Guid guid, final Kind kind,
      final AttributeValueList avl, final Collection<OslcLinkTypeGroup> externalLinks,
      final UserRecord lastModifiedByUserRecord, final UserRecord createdByUserRecord) {
    this(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, guid, kind,
        avl, externalLinks, lastModifiedByUserRecord, createdByUserRecord, null);
  }

  public OslcV2ResourceImpl(final String rdfAboutUrl, final String moduleUri, final String resourceShapeUri,
      final String serviceProviderUri, final String acpUri, final Guid guid, final Kind kind,
      final AttributeValueList avl, final Collection<OslcLinkTypeGroup> externalLinks,
      final UserRecord lastModifiedByUserRecord, final UserRecord createdByUserRecord,
      final Collection<Specialisation> specialisations) {
    super();
    this.rdfAboutUrl = rdfAboutUrl;
    this.moduleUri = moduleUri;
    this.resourceShapeUri = resourceShapeUri;
    this.serviceProviderUri = serviceProviderUri;
    this.accessUri = acpUri;
    this.guid = guid;
    this.kind = kind;
    this.avl = avl;
    this.externalLinks = externalLinks;

    this.lastModifiedByUserRecord = lastModifiedByUserRecord;
    this.createdByUserRecord = createdByUserRecord;

    // Copies element by element instead of keeping the caller's collection, so later additions or
    // removals there do not affect this object; null or empty input leaves the set empty.
    if (null != specialisations && specialisations.size() > 0) {
      for (Specialisation specialisation : specialisations) {
        this.specialisations.add(specialisation);
      }
    }
  }

  /**
   * Builds a string of start token, "AVL" plus the attribute list's own eTag, element token,
   * "EXTERNAL_LINKS" plus the links' toString, and end token, then hashes it. A null attribute
   * list or link collection contributes only its label, so with both null the input is just the
   * tokens and the two labels. Nothing is cached: each call rebuilds and rehashes.
   */
  public String getEtag() {

    StringBuffer buf = new StringBuffer();
    buf.append(Token.START_ETAG.getToken());
    buf.append("AVL" + (null == avl ? "" : avl.getEtag()));
    buf.append(Token.ELEMENT.getToken());
    buf.append("EXTERNAL_LINKS" + (null == externalLinks ? "" : externalLinks.toString()));
    buf.append(Token.END_ETAG.getToken());

    // Logs the pre-hash string at debug level, which shows what went into the tag when two tags
    // differ.
    LogSystem.debug(this.getClass(), "Resource eTag <{0}>", new Object[] { buf.toString() });

    String eTag = generateEtag(buf.toString());

    return eTag;
  }

  @Override
  public String getRdfAboutUrl() {
    return rdfAboutUrl;
  }

  @Override
  public String getModuleUri() {
    return moduleUri;
  }

  @Override
  public String getResourceShapeUri() {
    return resourceShapeUri;
  }

  @Override
  public String getServiceProviderUri() {
    return serviceProviderUri;
  }

  @Override
  public String getAcpUri() {
    return accessUri;
  }

  @Override
  public Guid getGuid() {
    return guid;
  }

  @Override
  public Kind getKind() {
    return kind;
  }

  @Override
  public AttributeValueList getAttributeList() {
    return avl;
  }

  /**
   * @return the externalLinks
   */
  @Override
  public Collection<OslcLinkTypeGroup> getExternalLinks() {
    return externalLinks;
  }

  /**
   * @return the lastModifiedByUserRecord
   */
  @Override
  public UserRecord getLastModifiedByUserRecord() {
    return lastModifiedByUserRecord;
  }

  /**
   * @return the createdByUserRecord
   */
  @Override
  public UserRecord getCreatedByUserRecord() {
    return createdByUserRecord;
  }

  /**
   * @return the specialisations
   */
  @Override
  public Collection<Specialisation> getSpecialisations() {
    // Returns the live set, so additions made by callers change what hasSpecialisation reports.
    return specialisations;
  }

  /**
   * Check if the Specialisation is part of the collection.
   */
  @Override
  public boolean hasSpecialisation(Specialisation specialisation) {
    // Membership is decided by the elements' equals and hashCode, since the backing set is a
    // HashSet.
    if ((null != specialisations) && specialisations.contains(specialisation)) {
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {

    StringBuilder buf = new StringBuilder();
    // getEtag is dispatched dynamically, so a subclass override decides what appears here; in this
    // class it costs a full SHA-256 and a debug log on every call.
    buf.append("eTag=[" + getEtag() + "]");
    buf.append(", Attribute Value List=[" + (null == avl ? "" : avl.getValues()) + "]");
    buf.append(", External Links=[" + (null == externalLinks ? "" : externalLinks) + "]");
    buf.append(", Specialisations=[" + (null == specialisations ? "" : specialisations) + "]");
    buf.append(", lastModifiedByUserRecord=[" + (null == lastModifiedByUserRecord ? "" : lastModifiedByUserRecord)
        + "]");
    buf.append(", createdByUserRecord=[" + (null == createdByUserRecord ? "" : createdByUserRecord) + "]");
    return buf.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Starts at 1 and adds the hashes of the attribute list and external links, skipping nulls;
    // these are the same two fields equals compares, so equal objects get equal hashes.
    int result = 1;

    if (null != avl) {
      result += avl.hashCode();
    }

    if (null != externalLinks) {
      result += externalLinks.hashCode();
    }

    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object object) {

    // super is Object, so this is an identity check that short-circuits comparing an object with
    // itself.
    if (super.equals(object)) {
      return true;
    }

    // The test accepts any OslcV2ResourceImpl, including subclass instances; after it only the
    // attribute list and external links are compared.
    if (object instanceof OslcV2ResourceImpl) {

      OslcV2ResourceImpl resource = (OslcV2ResourceImpl) object;

      // Null attribute lists on both sides count as equal, a null on one side only makes the
      // objects unequal, and otherwise the lists' own equals decides.
      if ((null != resource.getAttributeList()) && (null == this.getAttributeList())) {
        return false;
      }
      if ((null == resource.getAttributeList()) && (null != this.getAttributeList())) {
        return false;
      }
      if ((null != resource.getAttributeList()) && (null != this.getAttributeList())
          && (!resource.getAttributeList().equals(this.getAttributeList()))) {
        return false;
      }

      // Same null-aware three-way rule, applied to the external links.
      if ((null != resource.getExternalLinks()) && (null == this.getExternalLinks())) {
        return false;
      }
      if ((null == resource.getExternalLinks()) && (null != this.getExternalLinks())) {
        return false;
      }
      if ((null != resource.getExternalLinks()) && (null != this.getExternalLinks())
          && (!resource.getExternalLinks().equals(this.getExternalLinks()))) {
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the SHA-256 digest of the string's UTF-8 bytes as 64 lowercase hexadecimal characters,
   * so the tag has a fixed length whatever the input size.
   */
  protected String generateEtag(final String src) {

    String eTag = DigestUtils.sha256Hex(src);

    return eTag;
  }
}
