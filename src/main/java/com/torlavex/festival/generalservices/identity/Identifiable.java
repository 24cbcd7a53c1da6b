package com.torlavex.festival.generalservices.identity;

/**
 * An object that carries a {@link Guid} identifying it.
 */
public interface Identifiable {

    /**
     * @return the identifier of this object.
     */
    Guid getGuid();
}
