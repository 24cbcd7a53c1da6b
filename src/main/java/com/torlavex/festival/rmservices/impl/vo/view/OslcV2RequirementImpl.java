/*
 * Holds a read-only view of a single requirement for OSLC v2 output. It adds a prefix, internal
 * links, a soft-delete flag, a picture value and a caller-supplied eTag to the shared resource
 * data kept by OslcV2ResourceImpl. Both constructors end in the parent's twelve-argument
 * constructor, so the attribute list, external links and specialisations are stored there.
 * Equality and hash code extend the parent's attribute-list and external-link comparison with the
 * internal links only; prefix, soft-delete flag, picture and eTag play no part.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;

public class OslcV2RequirementImpl extends OslcV2ResourceImpl implements OslcV2Requirement {

  public static final long serialVersionUID = 1L;

  /**
   * The prefix of the requirement.
   */
  private AttributeValue prefix = null;
  /**
   * Internal links are kept by reference and returned as given; null is allowed and is handled
   * explicitly by equals and hashCode.
   */
  private Collection<OslcLinkTypeGroup> internalLinks;
  private boolean isSoftDeleted = false;
  private DrmlValue pictureDrmlValue;
  /**
   * Stored as received; unlike the parent, no hash is computed from content for this class.
   */
  private String eTag;

  /**
   * Shorter form: passes null for both specialisations and picture value, so the parent starts
   * with an empty specialisation set and getPictureDrmlValue returns null.
   */
  public OslcV2RequirementImpl(final String rdfAboutUrl, final String moduleUri, final String resourceShapeUri,
      final String serviceProviderUri, final String acpUri, final Guid guid, final Kind kind,
      final AttributeValue prefix, final AttributeValueList avl, final Collection<OslcLinkTypeGroup> externalLinks,
      final Collection<OslcLinkTypeGroup> internalLinks, final boolean isSoftDeleted,
      final UserRecord lastModifiedByUserRecord, final UserRecord createdByUserRecord, final String eTag) {
    this(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, guid,
        kind, prefix, avl, externalLinks, internalLinks, isSoftDeleted, lastModifiedByUserRecord, createdByUserRecord,
        null, null, eTag);
  }

  public OslcV2RequirementImpl(final String rdfAboutUrl, final String moduleUri, final String resourceShapeUri,
      final String serviceProviderUri, final String acpUri, final Guid guid, final Kind kind,
      final AttributeValue prefix, final AttributeValueList avl, final Collection<OslcLinkTypeGroup> externalLinks,
      final Collection<OslcLinkTypeGroup> internalLinks, final boolean isSoftDeleted,
      final UserRecord lastModifiedByUserRecord, final UserRecord createdByUserRecord,
      final Collection<OslcV2Resource.Specialisation> specialisations, final DrmlValue pictureDrmlValue,
      final String eTag) {
    super(rdfAboutUrl, moduleUri, resourceShapeUri, serviceProviderUri, acpUri, guid, kind,
        avl, externalLinks, lastModifiedByUserRecord, createdByUserRecord, specialisations);

    // A null prefix leaves the field at its null default, so the outcome is the same as assigning
    // the argument directly.
    if (null != prefix) {
      this.prefix = prefix;
    }

    this.eTag = eTag;

    this.internalLinks = internalLinks;

    this.isSoftDeleted = isSoftDeleted;

    this.pictureDrmlValue = pictureDrmlValue;

  }

  @Override
  public AttributeValue getPrefix() {
    return prefix;
  }

  @Override
  public Collection<OslcLinkTypeGroup> getInternalLinks() {
    return internalLinks;
  }

  @Override
  public boolean isSoftDeleted() {
    return isSoftDeleted;
  }

  /**
   * Overrides the parent's SHA-256 computation and returns the eTag handed to the constructor,
   * which may be null.
   */
  @Override
  public String getEtag() {
    return eTag;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final StringBuilder buf = new StringBuilder();
    // The parent's toString calls getEtag, which resolves to this class's override, so the printed
    // eTag is the stored one rather than a computed hash.
    buf.append(super.toString());
    buf.append("Internal Links=[" + internalLinks + "]");
    buf.append("isSoftDeleted=[" + isSoftDeleted + "]");

    return buf.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Adds the internal links' hash to the parent's sum over attribute list and external links,
    // matching the fields equals compares; null links contribute nothing.
    int result = super.hashCode();

    if (null != internalLinks) {
      result += internalLinks.hashCode();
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

    if (this == object) {
      return true;
    }

    if (object instanceof OslcV2RequirementImpl) {

      final OslcV2RequirementImpl resource = (OslcV2RequirementImpl) object;

      // Delegates the attribute-list and external-link comparison to the parent before looking at
      // internal links.
      if (!super.equals(resource)) {
        return false;
      }

      // The three checks together treat two null collections as equal, one null and one non-null
      // as unequal, and otherwise defer to the collections' own equals.
      if ((null != resource.getInternalLinks()) && (null == this.getInternalLinks())) {
        return false;
      }
      if ((null == resource.getInternalLinks()) && (null != this.getInternalLinks())) {
        return false;
      }
      if ((null != resource.getInternalLinks()) && (null != this.getInternalLinks())
          && (!resource.getInternalLinks().equals(this.getInternalLinks()))) {
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public DrmlValue getPictureDrmlValue() {
    return pictureDrmlValue;
  }

}
