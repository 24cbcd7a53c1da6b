package com.torlavex.festival.rmservices.vo.oslc.impl;

import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;

/**
 * Holds one URI and its digest. Both fields are set only in the constructor and have no setters.
 * Neither argument is checked, so null is stored and returned as given.
 */
public class RmAclInfoImpl implements RmAclInfo {

    private String resourceUri;
    private String hash;

    /**
     * Creates a new RmAclInfoImpl instance with the details specified
     *
     * @param resourceUri the resource URI that the hash applies to
     * @param hash a unique digest value used to identify the given URI
     */
    public RmAclInfoImpl(String resourceUri, String hash) {
        this.resourceUri = resourceUri;
        this.hash = hash;
    }

    @Override
    public String getResourceUri() {
        return resourceUri;
    }

    @Override
    public String getHash() {
        return hash;
    }

}
