/*
 * Collects OSLC v2 select properties by name and gives the parent writer a fixed map of namespace
 * prefixes when it is built. Each property with a non-empty name is added to a set; any other
 * property is dropped without an error.
 */
package com.torlavex.festival.generalservices.oslc.v2.parser.writer;

import com.torlavex.festival.generalservices.oslc.parser.writer.OslcParserWriterImpl;
import com.torlavex.festival.generalservices.oslc.parser.writer.OslcPrefixWriter;
import com.torlavex.festival.generalservices.oslc.parser.writer.OslcPropertyWriter;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OslcV2PropertyByNameWriterImpl extends OslcParserWriterImpl implements OslcPrefixWriter, OslcPropertyWriter
{

	/* Hold the OSLC property values */
	private Set<OslcV2SelectProperty> properties = new HashSet<>();
	
	public OslcV2PropertyByNameWriterImpl()
	{
		super();
		// The map pairs each prefix with its namespace URI and is passed to the parent once, in
		// the constructor.
		Map<String, String> namespaceMap = new HashMap<>();
		namespaceMap.put("dcterms", "http://purl.org/dc/terms/");
		namespaceMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		namespaceMap.put("oslc", "http://open-services.net/ns/core#");
		namespaceMap.put("oslc_rm", "http://open-services.net/ns/rm#");
		namespaceMap.put("foaf", "http://xmlns.com/foaf/0.1/");
		namespaceMap.put("acp", "http://jazz.net/ns/acp#");
		namespaceMap.put("calm", "http://jazz.net/xmlns/prod/jazz/calm/1.0/");
		namespaceMap.put("rm", "http://jazz.net/ns/rm#");
		namespaceMap.put("doorsAttribute", "http://jazz.net/ns/rm/doors/attribute#");
		
		setNameSpaceMap(namespaceMap);
	}

	

	/**
	 * This method returns all properties that were added to this class.
	 * 
	 * @return the collected select properties
	 */
	public Set<OslcV2SelectProperty> getSelectProperties() {
		// Returns the live set rather than a copy, so changes made by a caller alter this writer's
		// contents.
		return properties;
	}

	@Override
	public boolean writeOslcProperties(OslcV2SelectProperty selectProperty) {
		// Handle the current property.
		if (selectProperty.getProperty() != null && selectProperty.getProperty().length() > 0) {
			properties.add(selectProperty);
		}
		// Returns true even when the property was skipped.
		return true;
	}
	
}
