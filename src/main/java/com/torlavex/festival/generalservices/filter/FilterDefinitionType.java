package com.torlavex.festival.generalservices.filter;

import com.torlavex.festival.generalservices.identity.Guid;

/**
  * Abstraction to reference an attribute filter definition abstractly.
  * Normally we use the Guid of the filter to identify it, but also need 
  * a way to identify the filter when it is both not a physical filter and  
  * when no filter is defined at all, that is there is no filtering.
  * In short, we need a sum of many types to avoid null.
  **/
public interface FilterDefinitionType {
    /**
     * Shared sentinel that stands for "no filtering" in place of null; compare against it by
     * identity.
     */
    public static final FilterDefinitionType NO_FILTER_DEFINED = new NoFilterDefinitionType();
    
    /**
     * Has no state and is used only through NO_FILTER_DEFINED.
     */
    final class NoFilterDefinitionType implements FilterDefinitionType {
        // singleton
    }
    /**
     * Implemented by filter definitions that are backed by a real filter with a Guid.
     */
    interface IdentifiableFilterDefinition {
        Guid getFilterGuid();
    }
}
