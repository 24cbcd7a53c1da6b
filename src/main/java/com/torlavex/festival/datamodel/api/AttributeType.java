/*
 * Declares an attribute type: a fundamental type from AttributeDefinition.Type, base and ALM type
 * strings, an enumerated flag, and for value lists the values, sort order, colours and enum-value
 * predicate URIs. It also holds a multi-value flag and a string-keyed map of extra information.
 * writeChanges and hardDelete persist or remove the type.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface AttributeType extends TypeObject {

    void writeChanges();

    public void hardDelete();

    public void setBaseType(String string);

    public void setAlmType(String string);

    void changeFundamentalType(AttributeDefinition.Type newType);

    public void setFundamentalType(AttributeDefinition.Type type);

    public AttributeDefinition.Type getFundamentalType();

    public boolean isEnumerated();

    /**
     * Reads one entry of the extra-information map that addAdditionalInformation fills;
     * getAdditionalInformation() returns the whole map.
     */
    Object getAdditionalInformation(String key);

    void populateFrom(AttributeType baseType);

    void setMultiValue(boolean b);

    void addAdditionalInformation(String key, Object value);

    public String getAlmType();

    public String getBaseType();

    public int getNextIndex();

    Collection<? extends Integer> getSortList();

    Collection<String> getValueList();

    List<String> getColourList();

    public List<String> getEnumValuePredicateUriList();

    Map<String, Object> getAdditionalInformation();

    boolean isMultiValue();

    String getValue(int eIndex);

}
