/*
 * Models one selected property name together with its nested selections, keyed by name, as a tree
 * that the property sub-parser builds. Each instance owns a Jena model through which nested names
 * become Property objects. Equality and hash code both follow the name and the nested map, so two
 * separately built trees with the same content are equal.
 */
package com.torlavex.festival.generalservices.oslc.v2.parser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class OslcV2SelectProperty {
	private String property;
	/**
	 * Keyed by the child's name, so adding a second child with the same name replaces the first.
	 */
	private Map<String, OslcV2SelectProperty> nestedSelectProperties;
	private final Model model = ModelFactory.createDefaultModel();
	
	public OslcV2SelectProperty() {
		this.nestedSelectProperties = new HashMap<String, OslcV2SelectProperty>();
	}
	
	public String getProperty() {
		return property;
	}
	
	public void setProperty(String property) {
		this.property = property;
	}
	
	/**
	 * Builds a new set on each call from the direct children's names only; grandchildren are not
	 * included.
	 */
	public Collection<Property> getNestedRdfProperties() {
		Collection<Property> nestedRdfProperties = new HashSet<Property>();
		
		for (Map.Entry<String, OslcV2SelectProperty> entrySet:nestedSelectProperties.entrySet()) {
			OslcV2SelectProperty nestedProperty = entrySet.getValue(); 
			if (nestedProperty != null && nestedProperty.getProperty() != null){
				Property rdfProperty = model.createProperty(nestedProperty.getProperty());						
				nestedRdfProperties.add(rdfProperty);
			}
		} 
		return nestedRdfProperties;
	}
	
	/**
	 * Returns the map's live values view, in no fixed order.
	 */
	public Collection<OslcV2SelectProperty> getNestedProperties() {
		return this.nestedSelectProperties.values();
	}
	
	public OslcV2SelectProperty getNestedProperty(String propertyUri) {
		return this.nestedSelectProperties.get(propertyUri);
	}
	
	/**
	 * Null entries and entries without a name are ignored.
	 */
	public void addNestedProperty(OslcV2SelectProperty nestedProperty) {
		if (nestedProperty != null) {
			String propertyUri = nestedProperty.getProperty();
			if (propertyUri != null) {
				nestedSelectProperties.put(nestedProperty.getProperty(), nestedProperty);
			}
		}
	}
	
	/**
	 * A leaf named dc:a prints as "property [dc:a], nested properties {}".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("property ["+property+"]");
		buf.append(", nested properties "+nestedSelectProperties);
		return buf.toString();
	}
	
	@Override
    public int hashCode() {
        // Starts at 1 and adds the name and map hashes, so it uses the same fields that equals
        // compares.
        int result = 1;
        if (property != null)
            result += property.hashCode();
        if (nestedSelectProperties != null)
            result += nestedSelectProperties.hashCode();
        return result;
    }
	
	@Override
	public boolean equals(Object object){
		// Object's equals is identity here, so the same instance matches at once.
		if (super.equals(object)) {
			return true;
		} 
		else if (object instanceof OslcV2SelectProperty) {
			OslcV2SelectProperty selectProperty = (OslcV2SelectProperty)  object;
			if (selectProperty.getProperty() != null && this.getProperty() == null)
				return false;
			if (selectProperty.getProperty() == null && this.getProperty() != null)
				return false;
			if (selectProperty.getProperty() != null && this.getProperty() != null) {
				if (!selectProperty.getProperty().equals(this.getProperty()))
					return false;
			}				
			if (selectProperty.getNestedProperties() != null && this.getNestedProperties() == null)
				return false;
			if (selectProperty.getNestedProperties() == null && this.getNestedProperties() != null)
				return false;
			if (selectProperty.getNestedProperties() != null && this.getNestedProperties() != null) {
				// Compares the nested maps entry by entry, so different instances with
				// equal content match here.
				if (!selectProperty.nestedSelectProperties.equals(this.nestedSelectProperties))
					return false;
			}				
			
			return true;				 
		}
		else {
			return false;
		}
	}
}
