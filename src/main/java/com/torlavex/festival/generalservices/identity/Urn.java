package com.torlavex.festival.generalservices.identity;

import java.io.Serializable;

/**
 * A uniform resource name made of a namespace, a repository identifier and an object identifier,
 * for example "urn:rational:ers-00000000000000a1:object". The repository URN has an empty object
 * identifier.
 */
public interface Urn extends Serializable {

    /**
     * @return the namespace of the URN, e.g. "rational".
     */
    String getNamespace();

    /**
     * @return the repository identifier.
     */
    String getRepositoryId();

    /**
     * @return the URN of the repository that holds the object.
     */
    Urn getRepositoryUrn();

    /**
     * @return the object identifier; empty for a repository URN.
     */
    String getObjectId();

    /**
     * @return the URN in its string form.
     */
    String toUrnString();
}
