package com.torlavex.dwa.web.mvc.model.rdf.resource;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for mapping the predicates in OSLC query to the internal attribute
 * definitions.
 */
public class RdfAttributeDefinitionMapping
{
  /**
   * Both maps are rebuilt on every call to setPredicateToAttributeDefinitionMapping, so the object
   * reflects only the last collection given.
   */
  private Map<String, AttributeDefinition> predicateToAttributeDefintionMapping;
  private Map<String, String> overriddenPredicateToAttributeDefintionMapping;
  
  /**
   * Constructs a fully configured RdfAttributeDefinitionMapping
   * @param attrDefs Collection of all AttributeDefinitions
   * @param rmPropertyUri The URI of the RM artifact this RdfAttributeDef Mapping is for.
   */
  public RdfAttributeDefinitionMapping(Collection<AttributeDefinition> attrDefs, String rmPropertyUri)
  {
    if(attrDefs == null)
    {
      LogSystem.error(getClass(), "The attribute definition collection can not be null");
      throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The attribute definition collection can not be null");
    }
    
    // A null rmPropertyUri is accepted and yields empty maps, so every later lookup returns null.
    setPredicateToAttributeDefinitionMapping(attrDefs, rmPropertyUri);
  }
  
  /*
   * Creates the mapping. If rmPropertyUri == null, the map is left empty.
   */
  private void setPredicateToAttributeDefinitionMapping(Collection<AttributeDefinition> attrDefs, String rmPropertyUri)
  {
    predicateToAttributeDefintionMapping = new HashMap<String, AttributeDefinition>();
    overriddenPredicateToAttributeDefintionMapping = new HashMap<String, String>();
    
    if (rmPropertyUri != null)
    {
      String predicateUri = null;
      String overriddenPredicateUri = null;
   
      for (AttributeDefinition attrDef : attrDefs) 
      {
        // Definitions with no predicate for this URI are left out; if two definitions share a
        // predicate, the later one in iteration order wins.
        predicateUri = attrDef.getPredicateUri(rmPropertyUri);
        if (predicateUri != null)
        {
          predicateToAttributeDefintionMapping.put(predicateUri, attrDef);
        
          // Store some info for overridden predicates to provide more useful error 
          // messages for the OSLC consumer
          overriddenPredicateUri = attrDef.getOverriddenPredicateUri(rmPropertyUri, predicateUri);
          if (overriddenPredicateUri != null)
          {
            // Maps the overridden predicate to the predicate that replaced it, so the error can
            // name the one the consumer should use.
            overriddenPredicateToAttributeDefintionMapping.put(overriddenPredicateUri, predicateUri);
          }
        }
      }
    }
  }

  /**
   * Returns the AttributeDefinition for the specified predicate.
   * @param predicateUri The predicate URI to search for
   * @return The corresponding attribute definition, or null if none was found.
   */
  public AttributeDefinition getAttrDefForPredicate(String predicateUri)
  {
    AttributeDefinition attrDef =  predicateToAttributeDefintionMapping.get(predicateUri);
    
    if(LogSystem.isDebugEnabled(getClass()))
    {
      LogSystem.debug(getClass(), "The attr def for predicate uri <{0}> is <{1}>.", new Object [] {predicateUri, attrDef});
    }
    
    // Need to throw exception to distinguish between an unknown predicate and an overridden
    // predicate
    if (attrDef == null && overriddenPredicateToAttributeDefintionMapping.get(predicateUri) != null)
    {
      throw new OslcException(OslcException.Reason.OVERRIDDEN_PREDICATE_IN_QUERY, predicateUri, overriddenPredicateToAttributeDefintionMapping.get(predicateUri));
    }
    
    return attrDef;
  }
}
