package com.torlavex.dwa.web.mvc.model.rdf.resource;

import com.hp.hpl.jena.rdf.model.Property;

import java.util.List;

/**
 * Type that maps a display name to an RDF property.
 */
public interface RdfAttributeMapping
{  
  /**
   * Returns the display names of the Attributes
   * @return A list of the attributes descriptions
   */
  public List<String> getDisplayNames();
  
  /**
   * Returns the RDF properties of the Attributes
   * @return A list of the attributes properties
   */
  public List<Property> getProperties();

  /**
   * Returns the display name stored for the key, or null when the key is unknown in the shown
   * implementation.
   */
  public String getDisplayName(String key);
  
  public Property getProperty(String key);
}
