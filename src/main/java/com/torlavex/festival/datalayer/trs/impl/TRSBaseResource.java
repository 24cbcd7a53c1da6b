/*
 * Pairs an id with a URI for one base resource, checking both at construction; the values never
 * change afterwards, and toString renders both for logs.
 */
package com.torlavex.festival.datalayer.trs.impl;

import com.torlavex.festival.generalservices.exception.InternalException;

/**
 * The equivalent of a TRS <trs:base> element
 */
public class TRSBaseResource {

    private long id;
    private String uri;

    public TRSBaseResource(long id, String uri) {

        // Zero is a valid id; only negative values are refused.
        if (id < 0) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event id is invalid"});
        }

        // A null URI is refused, so getUri and toString never yield null.
        if (uri == null) {
            // Should never happen
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"the TRS change event uri is null"});
        }

        this.id = id;
        this.uri = uri;

    }

    public long getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();

        buf.append("id={" + id + "}");
        buf.append(", uri={" + uri + "}");

        return buf.toString();

    }
}
