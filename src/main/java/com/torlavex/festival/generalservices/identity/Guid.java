package com.torlavex.festival.generalservices.identity;

import java.io.Serializable;

public interface Guid extends Serializable {
    /**
     * Identifies an object uniquely within the overall identity scope of the Festival implementation to which the underlying resource
     * (object to which the guid relates) belongs - normally a single Festival server installation.
     * However, if an object has multiple versions, the same object id value is used for all of them.
     * @see Guid#getVersion()
     */
    String getObjectId();
    
    /**
     * For a pair of guids that refer to the same object id, return true if the version of the first guid is later than the version of the second guid.
     */
    boolean isLaterThan(Guid other);
    /**
     * For a pair of guids that refer to the same object id, return true if the version of the first guid is earlier than the version of the second guid.
     */
    boolean isEarlierThan(Guid other);
    /**
     * returns true is the object points to the same underlying object, ignoring version.
     */
    boolean isEqualId(Guid other);
    
    /**
     * returns true if the guid is a version of the supplied other guid.
     */
    boolean isVersionOf(Guid other);
    
    /**
     * Gets the version identifier of this guid. Should only return a meaningful value for versioned guids.
     * Starts at version 1 for the initial version and each succeeding version should increment by 1.
     * @return the next version value for a given guid. Should only return a meaningful value for versioned guids.
     * @see Guid#isVersioned()
     */
    long getVersion();

    /**
     * Factories pass this string to canCreate, so it must keep the form that a factory accepts.
     */
    String toString();

    /**
     * Returns true if "this" represents an object w/ multiple versions in the current implementation. If "this" is version-less, then getVersion() returns an invalid value.
     */
    boolean isVersioned();
    /**
     * Use isEqualId for regular comparison.
     */
    boolean equals(Object other);
    /**
     * Declared alongside equals; any implementation must keep the two consistent, because equals
     * may also compare version, whereas isEqualId ignores it.
     */
    int hashCode();

    /*
     * Determine if the guid represents a Module
     * 
     */
    boolean isModule();

    /**
	 * Determine if the guid represents a exported layout dxl file
	 * 
	 * @return true if the guid is a layout file.
	 */
	boolean isLayoutDxl();
        
}
