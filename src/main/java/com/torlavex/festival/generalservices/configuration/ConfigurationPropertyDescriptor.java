package com.torlavex.festival.generalservices.configuration;

import com.torlavex.concurrency.ImmutableByConvention;

import java.io.Serializable;

/**
 * Describes a named configuration property with a default value, an optional override value, a provisional value
 * and a non-persistent value.
 * 
 * <p>
 * This is thread safe.
 * 
 */
@ImmutableByConvention
public class ConfigurationPropertyDescriptor<T> implements Serializable {

    public static final long serialVersionUID = 1L;
    private final T defaultValue;
    /**
     * The value that replaces the defaultValue when set.
     */
    private T overrideValue;
    /**
     * A provisionally set value; cleared whenever the overrideValue is set.
     */
    private T provisionalValue;
    private final String name;
    private final String description;
    private final boolean overridable;
    /**
     * nonPersistentValue is an over-riding value that should never be persisted. It takes precedence over all
     * other values.
     */
    private T nonPersistentValue;

    /**
     * No value is copied or checked; a null default makes getPropertyValue return null when
     * nothing else is set.
     */
    public ConfigurationPropertyDescriptor(String name, boolean overridable, String description, T defaultValue ) {
        this.name = name;
        this.overridable = overridable;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    /**
     * @return Actual propertyValue for this property descriptor.
     * 
     *         <p>
     *         If nonPersistentValue is non-<code>null</code> this is returned.
     *         
     *         <p>
     *         If no overrideValue is set, then the defaultValue is returned, otherwise the overrideValue is returned.
     */
    public final synchronized T getPropertyValue() {
        // Priority: nonPersistentValue, then overrideValue, then defaultValue. Null at any level
        // means "not set", so a null override cannot be stored as a real value.
        if ( null != nonPersistentValue ) {
            return nonPersistentValue;
        } else {
            return ( null == overrideValue ? defaultValue : overrideValue );
        }
    }

    /**
     * @return defaultValue
     */
    public final T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Atomic set of overrideValue and nullify of provisionalValue
     * 
     * @param overrideValue
     *            - the new overrideValue.
     */
    final synchronized void setOverrideValue(T overrideValue) {
        // Runs under the same lock as the assignment, so no reader sees the new override alongside
        // a stale provisional value.
        setProvisionalValue(null);
        this.overrideValue = overrideValue;
    }

    /**
     * @return overrideValue
     */
    final synchronized T getOverrideValue() {
        return overrideValue;
    }

    /**
     * Atomic set/overwrite of provisionalValue
     * 
     * @param provisionalValue
     *            - the initial or new provisionalValue.
     */
    final synchronized void setProvisionalValue(T provisionalValue) {
        this.provisionalValue = provisionalValue;
    }

    final synchronized T getProvisionalValue() {
        return provisionalValue;
    }

    final synchronized void reset() {
        // Leaves nonPersistentValue in place, so a value set through setNonPersistentValue still
        // wins after a reset.
        setProvisionalValue(null);
        setOverrideValue(null);
    }

    /**
     * @return name - The Unambiguous name with which the property is identified.
     */
    public final String getName() {
        return name;
    }

    /**
     * A description of the purpose of the property clearly
     * 
     * @return description
     */
    public final String getDescription() {
        return description;
    }

    /**
     * @return overridable is <code>true</code> if admin app can set value
     */
    public final boolean isOverridable() {
        return overridable;
    }

    /**
     * Sets the value of this property irrespective of any defaultValue or overriddenValue values taht may have been
     * set.
     */
    final synchronized void setNonPersistentValue( T nonPersistentValue ) {
        // Setting null removes this layer, letting the override or default show through again.
        this.nonPersistentValue = nonPersistentValue;
    }

    /**
     * @return nonPersistentValue
     */
    final synchronized T getNonPersistentValue() {
        return nonPersistentValue;
    }
}
