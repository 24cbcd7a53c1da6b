package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.view.CellContent;
import com.torlavex.festival.rmservices.vo.view.Requirement;

import java.net.URI;
import java.util.List;

/**
 * Marked immutable by convention, yet the links, cell contents, flags, timestamp and URI all have
 * setters. These are expected to be set only while the object is being built.
 */
@ImmutableByConvention
public class RequirementImpl extends ViewElementImpl implements Requirement {

  public static final long serialVersionUID = 1L;

  private List<CellContent> cellContents;

  private List<InternalLinkContent> links;

  private List<ExternalLinkContent> externalLinks;

  private final Urn urn;

  private final boolean hasInLinks;

  private final boolean hasOutLinks;

  private boolean hasDiscussions;

  private boolean deleted;

  /**
   * The value -1 means no timestamp has been set.
   */
  private long objectDataTimestamp = -1;

  private final boolean echoInLinksOnly;

  private final boolean echoOutLinksOnly;

  private String linkRenderingURL;

  private URI uri;

  private final boolean isModifiedSinceBaseline;

  private final String lastModifiedBy;

  private final String lastModifiedOn;

  private final ObjectOperationPermissions opPermissions;

  /**
   * Constructor.
   * 
   * @param guid of the element
   * @see {@link ViewElementImpl#ViewElementImpl(Guid, int, String, int)}
   * @param hasInLinks flag indicating whether this artefact has incoming links
   * @param hasOutLinks flag indicating whether this artefact has outgoing links
   * @param echoInLinksOnly flag indicating whether in links should be echoed
   * @param echoOutLinksOnly flag indicating whether out links should be echoed
   * @param isModifiedSinceBaseline flag indicating whether this artefact was modified since its parent
   *          baseline was created
   */
  public RequirementImpl(Guid guid, Urn urn, URI uri, String paragraphNumber, int level, int absoluteNumber,
      boolean hasInLinks, boolean hasOutLinks, boolean echoInLinksOnly, boolean echoOutLinksOnly,
      boolean isModifiedSinceBaseline, String lastModifiedBy, String lastModifiedOn,
      ObjectOperationPermissions opPermissions) {

    // The superclass takes absoluteNumber before paragraphNumber, which is a different order from
    // this constructor's parameters.
    super(guid, absoluteNumber, paragraphNumber, level);

    this.urn = urn;
    this.hasInLinks = hasInLinks;
    this.hasOutLinks = hasOutLinks;
    this.echoInLinksOnly = echoInLinksOnly;
    this.echoOutLinksOnly = echoOutLinksOnly;
    this.isModifiedSinceBaseline = isModifiedSinceBaseline;
    this.lastModifiedBy = lastModifiedBy;
    this.lastModifiedOn = lastModifiedOn;
    this.opPermissions = opPermissions;
    // Stored by reference, and setUri can replace it later.
    this.uri = uri;

  }

  /**
   * Constructor.
   * 
   * @param guid of the element
   * @see {@link ViewElementImpl#ViewElementImpl(Guid, int, String, int)}
   * @param hasInLinks flag indicating whether this artefact has incoming links
   * @param hasOutLinks flag indicating whether this artefact has outgoing links
   * @param echoInLinksOnly flag indicating whether in links should be echoed
   * @param echoOutLinksOnly flag indicating whether out links should be echoed
   * @param isModifiedSinceBaseline flag indicating whether this artefact was modified since its parent
   *          baseline was created
   * @param opPermissions object containing permissions for this object
   * @param linkRenderingURL full URL of the link
   */
  public RequirementImpl(Guid guid, Urn urn, URI uri, String paragraphNumber, int level, int absoluteNumber,
      boolean hasInLinks, boolean hasOutLinks, boolean echoInLinksOnly, boolean echoOutLinksOnly,
      boolean isModifiedSinceBaseline, String lastModifiedBy, String lastModifiedOn,
      ObjectOperationPermissions opPermissions, String linkRenderingURL) {

    this(guid, urn, uri, paragraphNumber, level, absoluteNumber, hasInLinks, hasOutLinks, echoInLinksOnly,
        echoOutLinksOnly, isModifiedSinceBaseline, lastModifiedBy, lastModifiedOn, opPermissions);
    // Set after the delegated constructor runs. The other constructor leaves it null.
    this.linkRenderingURL = linkRenderingURL;
  }

  @Override
  public boolean hasInLinks() {
    return this.hasInLinks;
  }

  @Override
  public boolean hasOutLinks() {
    return this.hasOutLinks;
  }

  /**
   * These lists are stored and returned by reference and are never copied. Their value is null
   * until the setter is called.
   */
  public void setLinks(List<InternalLinkContent> links) {
    this.links = links;
  }

  @Override
  public List<InternalLinkContent> getLinks() {
    return links;
  }

  public void setExternalLinks(List<ExternalLinkContent> externalLinks) {
    this.externalLinks = externalLinks;
  }

  @Override
  public List<ExternalLinkContent> getExternalLinks() {

    return externalLinks;
  }

  public void setCellContents(List<CellContent> cellContent) {
    this.cellContents = cellContent;
  }

  @Override
  public List<CellContent> getCellContents() {

    return cellContents;
  }

  public void setHasDiscussions(boolean hasDiscussions) {
    this.hasDiscussions = hasDiscussions;
  }

  @Override
  public boolean hasDiscussions() {
    return hasDiscussions;
  }

  public void setObjectDataTimestamp(long objectDataTimestamp) {
    this.objectDataTimestamp = objectDataTimestamp;
  }

  @Override
  public long getObjectDataTimestamp() {
    return objectDataTimestamp;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  @Override
  public boolean isDeleted() {
    return this.deleted;
  }

  @Override
  public boolean isModifiedSinceBaseline() {
    return isModifiedSinceBaseline;
  }

  @Override
  public boolean hasEchoInLinksOnly() {
    return echoInLinksOnly;
  }

  @Override
  public boolean hasEchoOutLinksOnly() {
    return echoOutLinksOnly;
  }

  @Override
  public Urn getObjectUrn() {
    return urn;
  }

  public void setUri(URI uri) {
    this.uri = uri;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  @Override
  public String getLastModifiedOn() {
    return lastModifiedOn;
  }

  @Override
  public ObjectOperationPermissions getOperationPermissions() {
    return opPermissions;
  }

  @Override
  public String getLinkRenderingURL() {
    return linkRenderingURL;
  }

}
