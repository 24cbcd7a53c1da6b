package com.torlavex.festival.globalisation;

/**
 * A message key of a globalisation enum; the constant's name is the resource key looked up in the
 * message bundles.
 */
public interface GlobalisationKey
{
    /**
     * @return the resource key; for enum implementations the constant's name
     */
    String name();
}
