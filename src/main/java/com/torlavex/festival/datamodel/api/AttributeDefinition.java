package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;
import java.util.Locale;

public interface AttributeDefinition extends TypeObject {

    /**
     * Prefix placed before an attribute definition's identifier when building its URI.
     */
    static final String ATTR_DEF_URI_PREFIX = "attrDef-";
    /**
     * Reporting form of the prefix, for example "/types/attrDef-".
     */
    static final String REPORTING_ATTR_DEF_URI_PREFIX = "/types/" + ATTR_DEF_URI_PREFIX;

    /**
     * Fundamental value types. Renaming or reordering constants changes name() and ordinal(),
     * which stored or serialized values may depend on.
     */
    public enum Type {

        /**
         * string type
         */
        STRING, 
        /**
         * text type
         */
        TEXT, 
        /**
         * enumeration type
         */
        ENUMERATION, 
        /**
         * monetary type
         */
        MONETARY, 
        /**
         * number type
         */
        NUMBER, 
        /**
         * date type
         */
        DATE, 
        /**
         * date_time type
         */
        DATE_TIME, 
        /**
         * decimal type
         */
        DECIMAL, 
        /**
         * yes/no type
         */
        YES_NO, 
        /**
         * boolean type
         */
        BOOLEAN, 
        /**
         * user name type
         */
        USERNAME
    }

    boolean isSystem();
    
    boolean isPrivate();

    boolean isSystemMaintained();

    boolean isGlobal();

    /**
     * Persists the pending changes made through the change* methods.
     */
    void writeChanges();
    
    /**
     * Returns the short name of the attribute definition
     * 
     * @return The short name of the attribute definition.
     */
    String getShortName();

    /**
     * Changes the short name of the attribute definition.
     * 
     * @param shortName
     *            The new short name.
     */
    void changeShortName(String shortName);

    /**
     * The underlying value type; for example, getCurrency only applies to MONETARY.
     */
    Type getFundamentalType();

    /**
     * The change* methods form the editing API and are distinct from the plain set* methods
     * further below.
     */
    void changeFundamentalType(Type newType);

    /**
     * Returns the currency of the attribute.
     * 
     * @return string - The currency of the attribute
     */
    String getCurrency();

    /**
     * Sets the currency of the attribute.
     * 
     * @param currency
     *            - The monetary (currency) value of the attribute
     */
    public void changeCurrency(String currency);

    /**
     * Returns the description of the attribute definition
     * 
     * @return The description of the attribute definition
     */
    String getDescription();

    /**
     * Change the description of the attribute definition
     * 
     * @param description
     *            - The new description
     */
    public void changeDescription(String description);

    /**
     * Returns the display name of the attribute definition
     * 
     * @return The display name of the attribute definition.
     */
    String getDisplayName();

    /**
     * Change the display name of the attribute definition
     * 
     * @param displayName
     *            - The new display name
     */
    public void changeDisplayName(String displayName);

    /**
     * Determines whether the attribute definition inherits its value from its parent object.
     * 
     * @return <code>true</code>if the attribute definition inherits its value; <code>false</code>otherwise
     */
    boolean isInherits();

    /**
     * Change the inherits setting of this attribute definition
     * 
     * @param inherits
     *            - Whether this attribute inherits from a parent
     */
    public void changeInherits(boolean inherits);

    /**
     * Return the maximum value of the attribute definition, if any.
     * 
     * @return The maximum value of the attribute definition, <code>null</code> if no maximum is defined.
     */
    String getMaximum();

    /**
     * Change the maximum allowed for this attribute definition.
     * 
     * @param maximum
     *            - The largest acceptable value of the attribute
     */
    public void changeMaximum(String maximum);

    /**
     * Return the minimum value of the attribute definition, if any.
     * 
     * @return The minimum value of the attribute definition, <code>null</code> if no minimum is defined.
     */
    String getMinimum();

    /**
     * Change the minimum allowed for this attribute definition
     * 
     * @param minimum
     *            - The smallest acceptable value for the attribute
     */
    public void changeMinimum(String minimum);

    /**
     * Returns the minimum value string for a numerical attribute definition.
     * 
     * @return Minimum value string or <code>null</code> if the minimum value is not defined.
     */
    String getMinimumValueString();

    /**
     * Returns the maximum value string for a numerical attribute definition.
     * 
     * @return Maximum value string or <code>null</code> if the maximum value is not defined.
     */
    String getMaximumValueString();

    /**
     * Sets the default from a typed DrmlValue, while changeDefault takes a string.
     */
    public abstract void setDefault(DrmlValue value);

    /**
     * Change the default of this attribute definition
     * 
     * @param newDefault
     *            - Default value.
     */
    public void changeDefault(String newDefault);

    String getDefault();

    /**
     * Number of digits used for numeric types such as DECIMAL.
     */
    int getPrecision();

    public void changePrecision(int precision);

    /**
     * Removes the definition outright instead of marking it as deleted.
     */
    public void hardDelete();

    /**
     * The global definition this one specializes, if any.
     */
    AttributeDefinition getGlobalDefinition();

    Enumeration getEnumeration();

    /**
     * Change the enumeration used by this attribute definition.
     * 
     * @param enumeration
     *            - The new enumeration
     */
    public void changeEnumeration(Enumeration enumeration);

    /**
     * Display values of the enumeration, in display order.
     */
    List<String> getDisplayValues();

    /**
     * Enumeration indices in display order, parallel to getDisplayValues.
     */
    List<Integer> getDisplayList();

    /**
     * Changes only the order of existing values; changeDisplayValues replaces the values
     * themselves.
     */
    public void reorderDisplayValues(List<String> displayValues);

    public void changeDisplayValues(List<String> displayValues);

    List<String> getSortValues();

    /**
     * Returns the default value of an attribute definition
     * 
     * @return Default value.
     */
    AttributeValue getDefaultValue();

    /**
     * Validate a typed-in value according to this attribute definition
     * 
     * @param display
     *            - the display value to validate
     */
    void validateDisplay(String display);

    AttributeType getAttributeType();

    /**
     * The type to use when the definition is enumerated.
     */
    AttributeType getAttributeTypeForEnum();

    void setParentDefinition(AttributeDefinition parentDefinition);

    void setAttributeType(AttributeType attributeType);

    /**
     * Limits the allowed enumeration values to the given indices and sets the default indices.
     */
    void setEnumerationSpecialization(List<Integer> indices, List<Integer> defaultIndices);

    void clearAllSpecializationFlags();

    /**
     * Marks whether the given aspect is overridden locally instead of taken from the parent
     * definition.
     */
    void setSpecialized(AttributeDefinitionImp.SpecializedValue sv, boolean specialized);

    void setSystem(boolean system);

    /**
     * Creates a child copy with the given guid that can override this definition.
     */
    AttributeDefinition createSpecializedAttributeDefinition(Guid childGuid);

    void setSystemMaintained(boolean systemMaintained);

    void setPrivate(boolean isPrivate);
    
    public void setHistory(boolean history);

    void setInherits(boolean inherits);

    void setCurrency(String currency);

    void setShortName(String shortName);

    void setMandatory(boolean mandatory);

    void setMaximum(String maximum);

    void setMinimum(String minimum);

    void setGlobalDefinition(AttributeDefinition td);

    /**
     * Enumeration indices in sort order, which can differ from display order.
     */
    List<Integer> getSortList();

    void setPrecision(int precision);

    /**
     * Returns the locale of the attribute
     * 
     * @return the locale of the attribute.
     */
    Locale getLocale();

    /**
     * Colour assigned to the enumeration value held in the DrmlValue.
     */
    String getAttrdefColourForValue(DrmlValue drmlValue);

    /**
     * The parameter is a boxed Boolean, so null is possible.
     */
    void setAttributeDxl(Boolean attributeDxl);

    public boolean isAttributeDxl();

    public void setLayoutDxl(boolean layoutDxl);

    public boolean isLayoutDxl();

    void setIndex(int index);

    Integer getIndex();

    /**
     * Set the baseUri for this AttributeDefinition.
     * @param baseUri the new baseUri
     */
    void setBaseUri(String baseUri);

    /**
     * Get the baseUri for this AttributeDefinition.
     * @return the baseUri for this AttributeDefinition.
     */
    String getBaseUri();

    String getUri();

    /**
     * The overload with baseUri builds the URI against that base instead of the stored one.
     */
    String getUri(String baseUri);

    List<String> getEnumValueUriList(String predicateEnumValue);

    public String getPredicateUri();

    public String getPredicateUri(String baseUri);

    public void setPredicateUri(String uri);

    public String getOverriddenPredicateUri(String predicateName, String baseUri);
    
    public List<String> getEnumValuePredicateUriList();
    
    public List<String> getEnumValuePredicateUriList(String baseUri);
    
    /**
     * Picks one predicate URI for enum values from the candidates that match the given predicate
     * and base.
     */
    public String getPreferredEnumValuePredicateUri(String predicateUri, String baseUri);

    /**
     * Signify whether or not this attribute definition has associated global attributes.
     * @param hasGlobalMappings
     */
    void setHasGlobalMappings(boolean hasGlobalMappings);

    /**
     * Return whether or not this attribute definition has associated global attributes.
     * @return a boolean value indicating whether or not the attributes has associated global attributes.
     */
    boolean hasGlobalMappings();    

}
