/*
 * Holds one change log entry (id, change type, URI and creation time), validated at construction,
 * and derives a URN key from it. getUrn joins a prefix taken from the URI, the URI's authority,
 * the creation time and the id. When the URI carries no URN of its own, the prefix falls back
 * through user, resource-shape, service and acl patterns. The timestamp is copied on the way in
 * and on the way out.
 */
package com.torlavex.festival.datalayer.trs.impl;

import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.sql.Timestamp;

/**
 * The equivalent of TRS <trs:change> element
 */
public class TRSChangeLogEvent {

    private long id;
    private String type;
    private String uri;
    private Timestamp createdOn;

    public TRSChangeLogEvent(long id, String type, String uri, Timestamp createdOn) {

        if (id < 0) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event id is invalid"});
        }

        if (type == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event type is null"});
        }

        if (uri == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event uri is null"});
        }

        if (createdOn == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event createdOn is null"});
        }

        this.id = id;
        this.type = type;
        this.uri = uri;
        // A fresh Timestamp is stored so that later changes to the caller's object do not alter
        // this event.
        this.createdOn = new Timestamp(createdOn.getTime());

    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public Timestamp getCreatedOn() {
        // A copy is returned for the same reason; inside the class the stored value is only read.
        return new Timestamp(createdOn.getTime());
    }

    /**
     *  Combine relevant attributes to produce a unique identifier (URN)
     *
     * @return The unique id for this TRSChangeLogEvent
     */
    public String getUrn() {

        final String TOKEN = ":";

        // Extract the authority part of the URI
        String authority = UriUtils.extractAuthority(uri);

        // Split the URI if possible to extract a URN value to pre-pend the URN value
        String urnForUri = UriUtils.extractUrnFromUri(uri);

        // The fallbacks run only when the URI yields no URN. Their order decides the prefix: a
        // user id wins first, and the three shape checks are tested before the plain service
        // substring.
        if (urnForUri == null) {

            // Try to extract the user id from the URI
            String userId = UriUtils.extractUserFromUri(uri);

            if (userId != null) {
                urnForUri = "users" + TOKEN + userId;
            } else {

                OslcUriBuilder oslcUriBuilder = new OslcUriBuilder();

                if (uri.contains(oslcUriBuilder.getResourceShapeUri("2.0", OslcUriBuilder.ResourceShapeType.ReportingRequirementCollection, null))) {

                    urnForUri = "shape"+ TOKEN + OslcUriBuilder.ResourceShapeType.ReportingRequirementCollection.name();

                } else if (uri.contains(oslcUriBuilder.getResourceShapeUri("2.0", OslcUriBuilder.ResourceShapeType.ReportingRequirement, null))) {

                    urnForUri = "shape"+ TOKEN + OslcUriBuilder.ResourceShapeType.ReportingRequirement.name();

                } else if (uri.contains(oslcUriBuilder.getResourceShapeUri("2.0", OslcUriBuilder.ResourceShapeType.ReportingProject, null))) {

                    urnForUri = "shape"+ TOKEN + OslcUriBuilder.ResourceShapeType.ReportingProject.name();

                }else if (uri.contains("service")) {

                    // urnForUri is still null at this point, so this branch always yields
                    // service:root; the acl branch below likewise always yields acl:root.
                    urnForUri = "service"+ TOKEN + ((null == urnForUri) ? "root" : urnForUri);

                }else if (uri.endsWith("/acl") || uri.endsWith("/acl/")) {

                    urnForUri = "acl"+ TOKEN + ((null == urnForUri) ? "root" : urnForUri);

                }

            }

            // A URI that matches none of the patterns cannot be keyed, so it fails here instead of
            // producing a URN that begins with null.
            if (urnForUri == null) {
                // Should never happen
                throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event urn field is null"});
            }

        }

        // Replace any spaces in the Timestamp field with a colon token
        String dateTimestamp = createdOn.toString().replaceAll(" ", TOKEN);

        // Build the urn
        String eventUrn = urnForUri + TOKEN + authority + TOKEN + dateTimestamp +TOKEN+ id;

        // Timestamp.toString gives the date and the time separated by one space, and that space
        // was turned into a colon. So for id 42, a service URI and authority A, the result reads
        // service:root:A:<date>:<time>:42, keeping the colons inside the time.
        return eventUrn;
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();

        buf.append("id={" + id + "}");
        buf.append(", type={" + type + "}");
        buf.append(", uri={" + uri + "}");
        buf.append(", created on={" + createdOn + "}");

        return buf.toString();

    }
}
