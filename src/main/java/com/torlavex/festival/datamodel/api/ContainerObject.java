package com.torlavex.festival.datamodel.api;

import java.util.Collection;

/**
 * Hierarchy object that can hold local specializations of kinds and attribute definitions.
 */
public interface ContainerObject extends HierarchyObject {

    /**
     * Creates a copy of the given attribute definition that can be overridden in this document.
     * 
     * @param attributeDefinition
     *            Attribute definition to specialize.
     * 
     * @return Specialized copy of the attribute definition.
     */
    AttributeDefinition createSpecializedAttributeDefinition(AttributeDefinition attributeDefinition);

    /**
     * Creates a copy of the given kind that can be overridden in this document.
     * 
     * @param kind
     *            Kind to specialize.
     * 
     * @return Specialized copy of the kind.
     */
    Kind createSpecializedKind(Kind kind);

    /**
     * Gets all of the specialized kinds.
     * 
     * @return All of the specialized kinds.
     */
    Collection<Kind> getSpecializedKinds();

    /**
     * Gets all of the specialized attribute definitions.
     * 
     * @return All of the specialized attribute definitions.
     */
    Collection<AttributeDefinition> getSpecializedAttributeDefinitions();

    /**
     * Looks up a kind by its base kind type.
     */
    Kind getKind(Kind.KindType kt);

    /**
     * With direct set, only this container's own specializations are searched; otherwise
     * inheritance is followed.
     */
    Kind getKind(Kind kind, boolean direct);

    /**
     * Same direct rule as getKind, applied to attribute definitions.
     */
    AttributeDefinition getSpecialization(AttributeDefinition ad, boolean direct);

    /**
     * Replaces the whole collection; the add* methods append a single entry.
     */
    void setSpecializedAttributeDefinitions(Collection<AttributeDefinition> specializations);

    void setSpecializedKinds(Collection<Kind> specializations);

    void addSpecializedAttributeDefinition(AttributeDefinition ad);

    void addSpecializedKind(Kind kind);

}
