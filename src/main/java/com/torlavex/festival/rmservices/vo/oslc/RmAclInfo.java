package com.torlavex.festival.rmservices.vo.oslc;

/**
 * An entry of access control information including the hash for a URI.
 */
public interface RmAclInfo {

    /**
     * URI that the hash applies to.
     */
    public String getResourceUri();

    /**
     * A unique digest value used to identify the given URI.
     */
    public String getHash();
}
