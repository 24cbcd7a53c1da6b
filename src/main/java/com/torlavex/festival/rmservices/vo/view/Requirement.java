package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;

import java.net.URI;
import java.util.List;

/**
 * Platform representation of a requirement / table row.
 */
public interface Requirement extends ViewPart, ViewElement {

    /**
     * @return A list of all cell contents, empty list if there are none available.
     */
    public List<CellContent> getCellContents();

    /**
     * If these are more links than have been prefetched, they'll be re-requested.
     *
     * @return One or more external links to other resources
     */
    public List<ExternalLinkContent> getExternalLinks();

    /**
     * @return The name of the user who last modified the object.
     *
     */
    public String getLastModifiedBy();

    /**
     * @return The ISO 8601 formatted timestamp of the last modified on date.
     */
    public String getLastModifiedOn();

    /**
     * If these are more links than have been prefetched, they'll be re-requested.
     *
     * @return One or more internal links to other resources
     */
    public List<InternalLinkContent> getLinks();

    /**
     * @return The timestamp of the last modification to the object.
     */
    public long getObjectDataTimestamp();

    /**
     * @return The Platform URN of this requirement.
     */
    public Urn getObjectUrn();

    /**
     * @return The Platform URI of this requirement.
     */
    public URI getUri();

    /**
     * @return Operational permissions defining if a user is allowed to edit specific functions on an object.
     */
    public ObjectOperationPermissions getOperationPermissions();

    /**
     * @return Whether the object has prefetched discussions or not (does NOT check for discussions on the server side!).
     */
    public boolean hasDiscussions();

    /**
     * If this object has a link and there is one with a prefetched link echo in links, this will return true.
     *
     * @return Whether the object has prefetched echo in links or not (does NOT check for echo in links on the server side!).
     */
    public boolean hasEchoInLinksOnly();

    /**
     * If this object has an echo link and there is one with a prefetched link echo out link, this will return true.
     *
     * @return Whether the object has prefetched echo out links or not (does NOT check for echo out links on the server side!).
     */
    public boolean hasEchoOutLinksOnly();

    /**
     * @return Whether the object has prefetched in links or not (does NOT check for in links on the server side!).
     */
    public boolean hasInLinks();

    /**
     * @return Whether the object has prefetched out links or not (does NOT check for out links on the server side!).
     */
    public boolean hasOutLinks();

    /**
     * @return Whether the object is deleted or not (soft).
     */
    public boolean isDeleted();

    /**
     * True when the object has changed since the baseline. The has...Links and hasDiscussions
     * flags on this interface report only what was prefetched into this instance, never server
     * state. A false from them does not mean the object has no such links or discussions. getLinks
     * and getExternalLinks may re-request data when more links exist than were prefetched, so
     * calling them can cost more than a plain getter. getCellContents returns an empty list, never
     * null, when there are no cells. isDeleted means a soft delete: the object is still present
     * and only marked as deleted. getLastModifiedOn is an ISO 8601 string, while
     * getObjectDataTimestamp is a long. The two describe the last change in different forms.
     */
    public boolean isModifiedSinceBaseline();

    /**
     * @return The rendering or preview URL of the link to this object. Smaller than usual.
     */
    public String getLinkRenderingURL();

}
