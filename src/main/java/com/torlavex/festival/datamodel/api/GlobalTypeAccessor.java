/*
 * Looks up attribute types by predicate URI; init returns a success flag.
 */
package com.torlavex.festival.datamodel.api;

public interface GlobalTypeAccessor 
{
    boolean init();
    
    AttributeType getAttributeTypeByPredicateUri(String predicateUri);
}
