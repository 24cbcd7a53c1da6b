/*
 * Stores, for each string key, a display name and a Jena Property in two parallel hash maps that
 * add always fills together, so both maps hold the same key set. The list getters return fresh
 * copies of the map values in hash order, not insertion order, and the display-name list carries
 * one extra trailing entry.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource;

import com.hp.hpl.jena.rdf.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseAttributeMapping implements RdfAttributeMapping
{
  private Map<String, String> displayNames = new HashMap<String, String>();
  private Map<String, Property> propertyNames = new HashMap<String, Property>();

  public void add(String key, String displayName, Property property)
  {
    displayNames.put(key, displayName);
    propertyNames.put(key, property);
  }
  
  public String getDisplayName(String key)
  {
    return displayNames.get(key);
  }

  public Property getProperty(String key)
  {
    return propertyNames.get(key);
  }
  
  public List<String> getDisplayNames()
  {
    // The result is a new list, so callers can change it without touching the stored maps.
    List<String> displayNameCopy = new ArrayList<String>();    
    displayNameCopy.addAll(displayNames.values());
    // Add Object Text as an attribute.
    displayNameCopy.add("Object Text");
    return displayNameCopy;
  }

  public List<Property> getProperties()
  {
    List<Property> propertyNameCopy = new ArrayList<Property>();    
    propertyNameCopy.addAll(propertyNames.values());
    return propertyNameCopy;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    
    // Each key is looked up in both maps, which works because add puts every key into both.
    for (String key : displayNames.keySet())
    {
      String displayName = displayNames.get(key);
      Property property = propertyNames.get(key);

      if (buf.length() > 0)
      {
        buf.append(", ");
      }
      buf.append("Key [" + key + "]");
      buf.append(", display name [" + displayName + "]");
      buf.append(", property [" + property.toString() + "]");
    }
    
    return buf.toString();
  }
}
