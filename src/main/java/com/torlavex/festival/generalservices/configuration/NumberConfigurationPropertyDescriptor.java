package com.torlavex.festival.generalservices.configuration;

/**
 * A configuration property descriptor for a number that must lie in the inclusive range
 * [minValue, maxValue]; the range is checked by the property's validate method.
 */
public class NumberConfigurationPropertyDescriptor<T extends Number> extends ConfigurationPropertyDescriptor<T> {

    public static final long serialVersionUID = 1L;
    private final T minValue;
    private final T maxValue;

    /**
     * Both bounds are inclusive, so a minValue equal to maxValue allows exactly one value. The
     * bounds are stored as given, without ordering checks.
     */
    public NumberConfigurationPropertyDescriptor(String name, boolean overridable, String description, T defaultValue,
            T minValue, T maxValue) {
        super(name, overridable, description, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public final T getMinValue() {
        return minValue;
    }

    public final T getMaxValue() {
        return maxValue;
    }
}
