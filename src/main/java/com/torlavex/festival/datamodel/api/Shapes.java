/*
 * Declares two init methods that take attribute definitions and link-type predicate URIs. Six
 * getters return predicate sets, string maps and definition collections, split between
 * requirements and requirement collections.
 */
package com.torlavex.festival.datamodel.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface Shapes {

	void initAttributeDefintions(Collection<AttributeDefinition> attrDefs);

	void initLinkTypePredicateUris(String connection, Set<String> sharedPredicates, Collection<String> testSet);

	Set<String> getRequirementLinkTypePredicateUris();

	Map<String, String> getRequirementUriMap();

	Set<String> getRequirementCollectionLinkTypePredicateUris();

	Map<String, String> getRequirementCollectionUriMap();

	Collection<AttributeDefinition> getRequirementAttrDefs();

	Collection<AttributeDefinition> getRequirementCollectionAttrDefs();
}
