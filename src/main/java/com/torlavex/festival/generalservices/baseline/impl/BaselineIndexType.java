package com.torlavex.festival.generalservices.baseline.impl;

import java.io.Serializable;
import java.util.Objects;

/**
 * Class which allows processing of the Baseline Index, which is held as a string in the form of a hex number and
 * can be read as an integer number.
 * 
 */
public class BaselineIndexType implements Serializable {

    /**
     * Opaque data type
     */
    private final String baselineIndexString;
    /**
     * If int index not yet determined, then this is -1.
     */
    private int baselineIndexInt;

    /**
     * maintain Serializable
     */
    private static final long serialVersionUID = 0L;

    /**
     * The index string is kept as given; the int is parsed lazily, so a malformed hex string only
     * fails in intValue, not here.
     */
    public BaselineIndexType(String baselineIndexString) {
        this.baselineIndexString = baselineIndexString;
        this.baselineIndexInt = -1;
    }

    /**
     * Parses the hex index string on first use and caches the result.
     * 
     * @return the index, or -1 if the string is null, empty or "null"
     */
    public int intValue() {
        // -1 doubles as "not yet parsed" and "no index", so an absent index is re-checked on every
        // call; a string that parses to -1 (e.g. "-1") is also re-parsed each time.
        if (-1 == baselineIndexInt) {
            if (null != baselineIndexString && !baselineIndexString.equals("") && !baselineIndexString.equals("null")) {
                // Radix 16: "1f" gives 31. Throws NumberFormatException for non-hex text or values
                // beyond the int range, such as "80000000".
                baselineIndexInt = Integer.parseInt(baselineIndexString, 16);
            } else {
                baselineIndexInt = -1;
            }
        }
        return baselineIndexInt;
    }

    @Override
    public boolean equals(Object testObject) {
        // Compares against the other object's toString, which is its raw index string, so "1F" and
        // "1f" are unequal even though both parse to 31.
        if (testObject instanceof BaselineIndexType && Objects.equals(this.baselineIndexString, testObject.toString())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null string hashes like "", keeping hashCode defined for an index built from null.
        String indexString = (null == this.baselineIndexString) ? "" : this.baselineIndexString;
        return indexString.hashCode();
    }

    @Override
    public String toString() {
        return this.baselineIndexString;
    }
}
