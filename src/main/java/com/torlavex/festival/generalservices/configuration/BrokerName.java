package com.torlavex.festival.generalservices.configuration;

import com.torlavex.festival.generalservices.exception.InvalidMethodException;

/**
 * Provides type strictness for Broker Name strings.
 * 
 * <p>
 * No funny business is allowed - specifically overriding equals() would mean
 * that in some circumstances the data passed into the object would not be the
 * only thing that determines equality of the object. This is inherently wrong,
 * and worse, can cause severe problems in the use of the hashCode method.
 */
public class BrokerName {

    public static final BrokerName GENERALSERVICES = new BrokerName(
            "GENERALSERVICES");

    public static final BrokerName DCSERVICES = new BrokerName(
            "DCSERVICES");

    private final String name;

    /**
     * Null is refused up front so equals and hashCode can dereference name without checks.
     */
    public BrokerName(String name) {
        if (null == name){
            throw new InvalidMethodException( InvalidMethodException.Reason.NULL_PARAMETER );
        }
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public String name() {
        return name;
    }

    /**
     * Overriding this function is not safe.
     * 
     * @param other
     *            the references object to compare to.
     * @return {@code true} if the object arguments is a BrokerName that
     *         represents the same character sequence as this object.
     */
    @Override
    public boolean equals(Object other) {
        if (null == other) {
            return false;
        }
        if ( !(other instanceof BrokerName) ) {
            return false;
        }
        BrokerName otherBrokerName = (BrokerName) other;
        // Equality is the exact, case-sensitive name; any BrokerName with the same text equals the
        // constants below.
        return name.equals(otherBrokerName.name);
    }

    /**
     * Overriding this function is not safe.
     * 
     * @return - a hash code value.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Compares by value, so a newly constructed BrokerName("DCSERVICES") also counts as well
     * known.
     */
    public boolean isStaticWellKnown() {
        return equals(GENERALSERVICES) || equals(DCSERVICES);
    }
}
