/*
 * Wraps Jena model work for a service layer: reading literal values off resources, parsing UTF-8
 * strings into models, writing models as RDF/XML or Turtle, and building statements or nodes from
 * RdfTriple values with encoded URIs and escaped literals. Its largest path projects a model onto
 * a tree of OslcV2SelectProperty selections. getModelByPropertyNames finds the target statement,
 * then populateModelFromRdfObject, addNestedProperties and populateModelFromChildren recurse
 * through object resources and copy matched statements into a new model. Selections match by exact
 * predicate URI or the "*" wildcard, so a prefixed name such as dcterms:title only matches after
 * replacePrefixWithNamespaceUri has expanded it. The getPropertiesWith... methods check selections
 * against known prefixes and predicate URIs, and every method is static with no shared mutable
 * state.
 */
package com.torlavex.festival.generalservices.util;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.v2.parser.OslcV2SelectProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RdfUtils {

	/**
	 * The select-all marker: as a selection value it matches every predicate, and it is never
	 * reported as an unknown prefix or predicate URI.
	 */
	private static final String WILDCARD = "*";
	
	public enum RdfFormat { XML, TURTLE }
	
	protected enum RmRequirementAttributeTypes {
		STRING("STRING"),
		ENUMERATION("ENUMERATION"), 
		TEXT("TEXT"), 
		INTEGER("INTEGER"), 
		REAL("REAL"), 
		MULTI_ENUM("MULTI_ENUM"),
		/**
		 * Its display name is "UNKNOWN", so getEnum("UNKNOWN") returns this constant, just as it
		 * does for every unmatched name.
		 */
		_UNKNOWN_("UNKNOWN");

		private final String displayName;

		private RmRequirementAttributeTypes(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return this.displayName;
		}

		/**
		 * Compares case-sensitively against display names, so "STRING" gives STRING, "string"
		 * gives _UNKNOWN_, and only a null argument gives null.
		 */
		public static RmRequirementAttributeTypes getEnum(String attrType) {
			if (attrType == null) {
				return null;
			}
			for (RmRequirementAttributeTypes e : RmRequirementAttributeTypes
					.values()) {
				if (attrType.equals(e.getDisplayName())) {
					return e;
				}
			}
			return RmRequirementAttributeTypes._UNKNOWN_;
		}
	};
	
	public static String getPropertyValue(Resource res, Property property) {
		return getPropertyValue(res, property, false, false);
	}

	/**
	 * Returns the lexical form of the literal in the statement Jena returns for property, or the
	 * empty string when an optional property is absent or its object is a resource. A required but
	 * absent property raises ResourceException carrying the property's string form. With
	 * doUnescape the value is URL-decoded, e.g. "a%20b+c" becomes "a b c".
	 */
	public static String getPropertyValue(Resource res, Property property, 
			boolean isRequired, boolean doUnescape) {
		String value = "";
		Statement stmt = null;
		if (isRequired) {
			try {
				stmt = res.getRequiredProperty(property);
			} catch (PropertyNotFoundException e) {
				throw new ResourceException(
						ResourceException.Reason.INVALID_DOCUMENT_PROPERTY, property.toString());
			}
		} else {
			stmt = res.getProperty(property);
		}
		
		// If the property is optional and missing, stmt is null here and the empty string is returned.
		if (stmt == null || !stmt.getObject().isLiteral()) {
			return value;
		}
		// Only literal objects reach this point, so getLiteral does not meet a resource object
		// here.
		Literal literal = stmt.getLiteral();
		value = literal.getString();

		try {
			if (doUnescape) {
				value = URLDecoder.decode(value, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			LogSystem.warn(RdfUtils.class, "Unable to decode the value " +
					"for literal: <{0}>", property.toString());
			throw new InternalException(InternalException.Reason.FAILED_STRING_DECODE);
		}

		return value;
	}
	
	public static Map<String, String> getPropertyValues(Model model, List<Property> properties) {
		return getPropertyValues(model, properties, false);
	}
	
	/**
	 * For each property, reads the value from the first subject the model lists with that property
	 * and keys it by the property's URI; a property with no subject gets no entry.
	 * getPropertyValue never returns null, so a resource-valued object yields an empty-string
	 * entry. Because the subject was found through that very property, isRequired cannot trigger
	 * the missing-property exception here.
	 */
	public static Map<String, String> getPropertyValues(Model model, List<Property> properties, boolean isRequired) {
		Map<String, String> propertiesWithValues = new HashMap<String, String>();
		for (Property property : properties) {
			ResIterator iter = model.listSubjectsWithProperty(property);
			if (iter.hasNext()) {
				Resource res = iter.next();

				String value = RdfUtils.getPropertyValue(res, property, isRequired, false);
				if (value != null) {
					String key = property.getURI();
					propertiesWithValues.put(key, value);
				}
			}
		}
		return propertiesWithValues;
	}
	
	/**
	 * Parses modelContent into a fresh model with Jena's default reader, which is RDF/XML,
	 * resolving relative URIs against baseUri, and then checks for any statement with the given
	 * predicate and object.
	 */
	public static boolean hasResourceWithProperty(
			String modelContent, String baseUri, Resource resource, Property property) {
		boolean hasResource = false;

		Model model = ModelFactory.createDefaultModel();
		InputStream in = null;

		try {
			in = new ByteArrayInputStream(modelContent.getBytes("UTF-8"));
			
		} catch (UnsupportedEncodingException ex) {
			LogSystem.warn(RdfUtils.class, "Unable to check if content has " +
					"resource <{0}> with property <{1}> because <{2}>", 
					resource.toString(), property.toString(), ex);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to check if content contains resource <" 
						+ resource.toString() + "> with property <" 
						+ property.toString() + ">");
		}

		model.read(in, baseUri);
			
		// The subject is left open, so resource must appear as the object of property; a statement
		// where resource is the subject does not count.
		StmtIterator stmtIter = model.listStatements(null, property, resource);
		if (stmtIter.hasNext()) {
			hasResource = true;
		}
		
		return hasResource;
	}

	/**
	 * Defaults to RDF/XML.
	 */
	public static String serialiseModel(Model model, String baseUri) {
		return serialiseModelAsXml(model, baseUri);
	}
	
	/**
	 * TURTLE selects Turtle; every other value, including null, falls back to RDF/XML.
	 */
	public static String serialiseModel(Model model, RdfFormat rdfFormat, String baseUri) {
		String content = "";
		if (rdfFormat == RdfFormat.TURTLE) {
			content = serialiseModelAsTurtle(model, baseUri);
		} else {
			content = serialiseModelAsXml(model, baseUri);
		}
		return content;
	}
	
	private static String serialiseModelAsTurtle(Model model, String baseUri) {
		Writer xmlWriter = new StringWriter();

		// The Turtle writer is fetched by name and writes into an in-memory StringWriter, so no
		// byte encoding takes place.
		RDFWriter rdfWriter = model.getWriter("TURTLE");
		rdfWriter.write(model, xmlWriter, null);
		
		return xmlWriter.toString();
	}
	
	private static String serialiseModelAsXml(Model model, String baseUri) {
		Writer xmlWriter = new StringWriter();

		// The abbreviated RDF/XML writer gives the compact form, and showXMLDeclaration makes the
		// output start with an <?xml ...?> header.
		RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV");
		rdfWriter.setProperty("showXMLDeclaration", "true");
		rdfWriter.write(model, xmlWriter, null);
		
		return xmlWriter.toString();
	}
	
	/**
	 * Encodes the string as UTF-8 and parses it with Jena's default RDF/XML reader against
	 * baseUri; content that does not parse makes model.read throw a Jena exception.
	 */
	public static Model createModel(String xml, String baseUri)
	{
		InputStream inputStream = null;
		try
		{
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			LogSystem.warn(RdfUtils.class, "Unable to create a model for the xml <{0}>", xml);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION);
		}

		Model model = ModelFactory.createDefaultModel();
		model.read(inputStream, baseUri);
		return model;
	}
	
	/**
	 * Builds a model holding the target statement plus those statements of its subject that the
	 * selections pick, recursing into object resources for nested selections. Statements equal to
	 * excludedTriples are left out at the top level. Namespace prefixes are copied from oldModel
	 * so that serialising the result keeps them.
	 */
	public static Model getModelByPropertyNames(Set<OslcV2SelectProperty> properties, Model oldModel, 
			RdfTriple targetTriple, Collection<RdfTriple> excludedTriples)
	{
		// Used only as a factory for the Property objects created in the loop below.
		Model model = ModelFactory.createDefaultModel();

		if (LogSystem.isTraceEnabled(RdfUtils.class)) {
			LogSystem.trace(RdfUtils.class, "Getting the model by property name " +
					"for properties <{0}>", properties.toString());
		}

		Collection<Statement> excludeStatements = createStatements(excludedTriples);
		if (LogSystem.isTraceEnabled(RdfUtils.class)) {
			LogSystem.trace(RdfUtils.class, "Created <{0}> exclude statements " +
					"for top level resource <{1}>", excludeStatements.size(), targetTriple);
			for (Statement logStmt : excludeStatements) {
				LogSystem.trace(RdfUtils.class, "Created excluded statement: " +
						"<{0}>", logStmt);
			}
		}
		
		Model newModel = ModelFactory.createDefaultModel();
		newModel.setNsPrefixes(oldModel.getNsPrefixMap());
		
		// Retrieve the top level statement.
		Model tmpModel = ModelFactory.createDefaultModel();
		// The target nodes live in a scratch model; Jena matches nodes by value, so they still
		// find the corresponding statements in oldModel.
		Resource parentSubject = tmpModel.createResource(targetTriple.getSubject());
		Property parentPredicate = tmpModel.createProperty(targetTriple.getPredicate());				
		// createRdfNode treats a triple without an object type as a literal; a null node would act
		// as a wildcard in listStatements.
		RDFNode parentObject = RdfUtils.createRdfNode(tmpModel, targetTriple);

		StmtIterator parentIter = oldModel.listStatements(parentSubject, parentPredicate, parentObject);
		while (parentIter.hasNext()) {
			Statement stmt = parentIter.nextStatement();
			Resource subject = stmt.getSubject();
			
			// The subject is fixed by the query above, so each pass of the outer loop rescans the
			// same subject; re-adding a statement leaves the model unchanged because a model
			// stores each triple once.
			for (OslcV2SelectProperty property : properties) {
				String propertyUri = property.getProperty();
				// Null or blank selections are ignored.
				if (propertyUri != null && propertyUri.trim().length() != 0) {
					
					if (LogSystem.isTraceEnabled(RdfUtils.class)) {
						LogSystem.trace(RdfUtils.class, "Getting model properties for requested property <{0}>", property);
					}
					
					Property rdfProperty = model.createProperty(propertyUri);
					// If property is a wildcard, set the rdf property as null to retrieve all properties
					if (propertyUri.equals(WILDCARD)) {
						rdfProperty = null;
					}
					// With a null predicate this lists every statement of the subject, so "*"
					// copies all of its direct properties.
					StmtIterator iter = oldModel.listStatements(subject, rdfProperty, (RDFNode) null);
					while (iter.hasNext()) {
						Statement childStmt = iter.nextStatement();
						Resource childSubject = childStmt.getSubject();
						Property childPredicate = childStmt.getPredicate();
						RDFNode childObject = childStmt.getObject();
						
						if (LogSystem.isTraceEnabled(RdfUtils.class)) {
							LogSystem.trace(RdfUtils.class, "Inspecting subject <{0}>, predicate <{1}>, object <{2}> for " +
									"property <{3}>", childSubject, childPredicate, childObject, property);
						}

						// Matching runs before the exclusion test, so nested statements that
						// populateModelFromRdfObject adds for an excluded child stay in newModel;
						// only childStmt itself is skipped.
						boolean isMatchFound = populateModelFromRdfObject(property, oldModel, newModel, childPredicate, childObject);
						if (isMatchFound) {
							// Statement equality compares subject, predicate and object, so
							// statements built in the scratch model of createStatements still
							// match these.
							if (excludeStatements.contains(childStmt)) {
								if (LogSystem.isDebugEnabled(RdfUtils.class)) {
									LogSystem.debug(RdfUtils.class, "Skipping excluded subject <{0}>, predicate <{1}>, object <{2}> for " +
											"property <{3}>", childSubject, childPredicate, childObject, property);
								}
								continue;
							}

							if (LogSystem.isDebugEnabled(RdfUtils.class)) {
								LogSystem.debug(RdfUtils.class, "Adding subject <{0}>, predicate <{1}>, object <{2}> for " +
										"property <{3}>", childSubject, childPredicate, childObject, property);
							}
							newModel.add(childStmt);
						}
					}
				}
			}
		}
		
		// The target statement is added whether or not oldModel held it, so the result always
		// contains at least that triple.
		Statement topLevelStatment = tmpModel.createStatement(parentSubject, parentPredicate, parentObject);
		newModel.add(topLevelStatment);
		
		return newModel;
	}
	
	// Returns true if a match was found for the requested property, otherwise false.
	private static boolean populateModelFromRdfObject(
			OslcV2SelectProperty property,
			Model oldModel,
			Model newModel,
			Property parentPredicate,
			RDFNode parentObject) {
		boolean isMatchFound = false;
		
		if (LogSystem.isTraceEnabled(RdfUtils.class)) {
			LogSystem.trace(RdfUtils.class, "Trying to populate the new model using parent " +
					"predicate <{0}> and parent object <{1}> for property <{2}>", parentPredicate, parentObject, property);
		}
		
		if (parentObject == null) {
			isMatchFound = false;
		} else if (parentObject.isLiteral()) {
			isMatchFound = isLiteralAMatch(property, parentPredicate);
		} else if (parentObject.isURIResource()) {
			isMatchFound = isUriResourceAMatch(property, parentPredicate);
			if (isMatchFound) {
				// Fetch nested properties (if any) and try to populate the new model 
				// based on those properties.
				addNestedProperties(property, oldModel, newModel, parentObject);
			}
		} else if (parentObject.isResource()) {
			isMatchFound = isResourceAMatch(property, parentPredicate);
			if (isMatchFound) {
				// Fetch nested properties (if any) and try to populate the new model 
				// based on those properties.
				addNestedProperties(property, oldModel, newModel, parentObject);
			}
		}
		
		return isMatchFound;
	}
	
	/**
	 * Matches when the selection is "*" or equals the predicate URI exactly; a null predicate can
	 * match only the wildcard, and a null selection or selection value never matches.
	 */
	private static boolean isLiteralAMatch(OslcV2SelectProperty property, Property predicate) 
	{
		if (property == null) {
			return false;
		}		

		boolean isMatchFound = false;
		
		String oslcProperty = property.getProperty();
		
		String predicateUri = null;
		if (predicate != null) {
			predicateUri = predicate.getURI();
		}
		
		// Perform an equality check if the oslc property is different 
		// to 'null' and 'wildcard'.
		if (oslcProperty != null &&
				(oslcProperty.equals(WILDCARD)
						|| (predicateUri != null && 
								oslcProperty.equals(predicate.getURI())))) {

			if (LogSystem.isTraceEnabled(RdfUtils.class)) {
				LogSystem.trace(RdfUtils.class, "Found matching literal for predicate <{0}> and " +
						"property <{1}>", predicate, property);
			}
			
			isMatchFound = true;
		}
		
		return isMatchFound;
	}

	/**
	 * Same rule as isLiteralAMatch, applied to predicates whose object is a URI resource.
	 */
	private static boolean isUriResourceAMatch(OslcV2SelectProperty property, Property predicate) 
	{
		if (property == null) {
			return false;
		}		
		
		boolean isMatchFound = false;		
		
		String oslcProperty = property.getProperty();
		
		String predicateUri = null;
		if (predicate != null) {
			predicateUri = predicate.getURI();
		}
		

		// Perform an equality check if the oslc property is different 
		// to 'null' and 'wildcard'.
		if (oslcProperty != null &&
				(oslcProperty.equals(WILDCARD)
						|| (predicateUri != null && 
								oslcProperty.equals(predicate.getURI())))) {

			if (LogSystem.isTraceEnabled(RdfUtils.class)) {
				LogSystem.trace(RdfUtils.class, "Found matching uri resource for predicate <{0}> and " +
						"property <{1}>", predicate, property);
			}
			
			isMatchFound = true;
		}
		
		return isMatchFound;
	}
	
	/**
	 * Same rule as isLiteralAMatch, applied to predicates whose object is a blank node.
	 */
	private static boolean isResourceAMatch(OslcV2SelectProperty property, Property predicate)
	{
		boolean isMatchFound = false;		
		
		String oslcProperty = property.getProperty();
		
		String predicateUri = null;
		if (predicate != null) {
			predicateUri = predicate.getURI();
		}
		

		// Perform an equality check if the oslc property is different 
		// to 'null' and 'wildcard'.
		if (oslcProperty != null &&
				(oslcProperty.equals(WILDCARD)
						|| (predicateUri != null && 
								oslcProperty.equals(predicateUri)))) {

			isMatchFound = true;
			
			if (LogSystem.isTraceEnabled(RdfUtils.class)) {
				LogSystem.trace(RdfUtils.class, "Found matching resource for predicate <{0}> and " +
						"property <{1}>", predicate, property);
			}
		}
		
		return isMatchFound;
	}

	/**
	 * Runs populateModelFromChildren for each nested selection against object; callers pass only
	 * resource nodes, so the cast holds. Returns true when any nested selection matched, and a
	 * later false never resets an earlier true.
	 */
	private static boolean addNestedProperties(OslcV2SelectProperty property, 
			Model oldModel, Model newModel, RDFNode object) {
		
		boolean isMatchFound = false;
		
		if (property != null) {
			Collection<OslcV2SelectProperty> nestedProperties = property.getNestedProperties();
			if (nestedProperties != null && nestedProperties.size() > 0) {
				for (OslcV2SelectProperty nestedProperty : nestedProperties) {
					isMatchFound = populateModelFromChildren(nestedProperty, 
							oldModel, newModel, (Resource) object) ? true : isMatchFound;
				}
			}
		}
		return isMatchFound;
	}

	/**
	 * Scans every statement whose subject is parentResource and adds each one whose predicate
	 * equals the selection or the selection is "*". rdf:type statements are also added, but only
	 * once a match has already been seen. isMatchFound carries across the whole loop, so whether
	 * an rdf:type statement is kept depends on Jena listing it after a matching statement.
	 */
	private static boolean populateModelFromChildren(
			OslcV2SelectProperty property, Model oldModel, Model newModel,
			Resource parentResource) {
		
		boolean isMatchFound = false;
		
		if (LogSystem.isTraceEnabled(RdfUtils.class)) {
			LogSystem.trace(RdfUtils.class, "Searching for nested property <{0}> in child objects " +
					"from parent object <{1}>", property, parentResource);
		}

		// Fetch all children for the parent resource.
		StmtIterator iter = oldModel.listStatements(parentResource, null, (RDFNode) null);
		while (iter.hasNext())
		{
			Statement stmt = iter.nextStatement();
			Resource childSubject = stmt.getSubject();
			Property childPredicate = stmt.getPredicate();
			RDFNode childObject = stmt.getObject();
			
			Collection<Property> nestedRdfProperties = property.getNestedRdfProperties();

			if (LogSystem.isTraceEnabled(RdfUtils.class)) {
				LogSystem.trace(RdfUtils.class, "Searching for matching properties using child subject <{0}>, " +
						"child predicate <{1}>, child object <{2}>, property <{3}> and nested properties <{4}>", 
						childSubject, childPredicate, childObject, property, nestedRdfProperties);
			}

			// Perform an equality check.
			String oslcProperty = property.getProperty();
			if (oslcProperty != null) {
				String childPredicateUri = childPredicate.getURI();
				// A child predicate without a URI never matches, and a null selection value skips
				// the statement entirely.
				if (childPredicateUri != null && 
						(oslcProperty.equals(childPredicateUri)
								|| oslcProperty.equals(WILDCARD)
								|| (isMatchFound && childPredicateUri.equals(RDF.type.getURI())))) {
					
					// Check if we have nested properties for this rdf property. If
					// there are no nested properties, add all the related 
					// statements.
					Collection<OslcV2SelectProperty> nestedProperties = property.getNestedProperties();
					if (nestedProperties != null && nestedProperties.size() > 0) {
						// The object is recursed into before the statement is added; the returned
						// flag reflects the predicate test made there, not whether any nested
						// statement was found.
						isMatchFound = populateModelFromRdfObject(property, oldModel, newModel, childPredicate, childObject) ? true : isMatchFound;
					} else {
						isMatchFound = true;
					}

					// Check if a match was found and add the statement. 
					if (isMatchFound) {
						if (LogSystem.isDebugEnabled(RdfUtils.class)) {
							LogSystem.debug(RdfUtils.class, "Found matching properties using child subject <{0}>, " +
									"child predicate <{1}>, child object <{2}>, property <{3}> and nested properties <{4}>", 
									childSubject, childPredicate, childObject, property, nestedRdfProperties);
						}

						newModel.add(stmt);
					}
				}
			}
		}
		
		return isMatchFound;
	}
	
	/**
	 * Looks up the selection's prefix in prefixDefinitions, so "dcterms:title" looks up "dcterms";
	 * an unknown prefix gives null.
	 */
	public static String getNameSpaceUriForProperty(
			OslcV2SelectProperty property, Map<String, String> prefixDefinitions) {
		return prefixDefinitions.get(RdfUtils.getPropertyPrefix(property));
	}

	/**
	 * Expands each selection and, through the private overload, its nested selections at every
	 * depth.
	 */
	public static void replacePrefixWithNamespaceUri(
			Collection<OslcV2SelectProperty> properties, 
			Map<String, String> prefixDefinitions) {
		replacePrefixWithNamespaceUri(properties, prefixDefinitions, false);
	}

	/**
	 * Expands only this selection, leaving its nested selections with their prefixes; the single
	 * element is wrapped in a set to run the shared loop with skipNestedProperties true.
	 */
	public static void replacePrefixWithNamespaceUri(OslcV2SelectProperty property, 
			Map<String, String> prefixDefinitions) {
		Collection<OslcV2SelectProperty> properties = new HashSet<OslcV2SelectProperty>();
		properties.add(property);
		replacePrefixWithNamespaceUri(properties, prefixDefinitions, true);
	}
	
	/**
	 * Overwrites each selection's value in place with namespace plus local name, e.g. "ex:title"
	 * with ex mapped to "urn:ex:" becomes "urn:ex:title". An unknown prefix leaves the value as it
	 * is, but nested selections are still visited. Blank values are skipped together with their
	 * nested selections.
	 */
	private static void replacePrefixWithNamespaceUri(
			Collection<OslcV2SelectProperty> properties, 
			Map<String, String> prefixDefinitions, 
			boolean skipNestedProperties) {
		for (OslcV2SelectProperty property : properties) {
			String propertyValue = property.getProperty();
			if (propertyValue != null && propertyValue.trim().length() != 0) {
				String namespace = getNameSpaceUriForProperty(property, prefixDefinitions);
				if (namespace != null) {
					// Because the stored value is replaced, a repeated call would read the text
					// before the expanded value's first colon, such as "urn", as the prefix.
					String formattedPropertyValue = namespace + getPropertyName(property);
					
					if (LogSystem.isTraceEnabled(RdfUtils.class)) {
						LogSystem.trace(RdfUtils.class, "Updating property <{0}> with prefix <{1}> " +
								"to namespace uri <{2}>", propertyValue, getPropertyPrefix(property), 
								formattedPropertyValue);
					}
					
					property.setProperty(formattedPropertyValue);
				}
				
				if (!skipNestedProperties) {
					Collection<OslcV2SelectProperty> nestedProperties = property.getNestedProperties();
					if (nestedProperties != null && nestedProperties.size() > 0) {
						// Recursing through the public overload keeps skipNestedProperties false
						// at every deeper level.
						replacePrefixWithNamespaceUri(nestedProperties, prefixDefinitions);
					}
				}
			}
		}
	}

	/**
	 * Returns the text before the first colon when one is present, else the empty string:
	 * "dcterms:title" gives "dcterms" and "title" gives "". "dc:" also gives "", because
	 * String.split drops the trailing empty fragment.
	 */
	public static String getPropertyPrefix(OslcV2SelectProperty property)
	{
		String TOKEN = ":";
		String propertyValue = property.getProperty();
		if (propertyValue != null && propertyValue.trim().length() != 0)
		{
			String[] propertyFragments = propertyValue.split(TOKEN);
			return propertyFragments.length > 1 ? propertyFragments[0] : "";
		}
		return "";
	}
	
	/**
	 * Returns the second colon-separated fragment, so "dcterms:title" gives "title", "a:b:c" gives
	 * only "b", and a value without a colon gives the empty string.
	 */
	public static String getPropertyName(OslcV2SelectProperty property)
	{
		String TOKEN = ":";
		String propertyValue = property.getProperty();
		if (propertyValue != null && propertyValue.trim().length() != 0)
		{
			String[] propertyFragments = propertyValue.split(TOKEN);
			return propertyFragments.length > 1 ? propertyFragments[1] : "";
		}
		return "";
	}
	
	/**
	 * Collects selections whose prefix appears in neither the model's prefixes nor the request's
	 * prefixes. A whole value of "*" and a "*" prefix, as in "*:x", are both accepted. A value
	 * without a colon has prefix "" and is reported unless "" is among the known prefixes.
	 */
	public static Set<OslcV2SelectProperty> getPropertiesWithUnknownPrefixes(
			Set<String> modelPrefixes, Set<String> specifiedPrefixes, Set<OslcV2SelectProperty> properties)
	{
		Set<OslcV2SelectProperty> unknownProperties = new HashSet<OslcV2SelectProperty>();
		
		Set<String> allPrefixes = new HashSet<String>();
		allPrefixes.addAll(modelPrefixes);
		allPrefixes.addAll(specifiedPrefixes);
		
		for (OslcV2SelectProperty property : properties)
		{
			String prefix = getPropertyPrefix(property);
			
			if (allPrefixes.contains(prefix) == false && prefix.equals(WILDCARD) == false 
					&& property.getProperty().equals(WILDCARD) == false) {
				unknownProperties.add(property);
				if (LogSystem.isTraceEnabled(RdfUtils.class)) {
					LogSystem.trace(RdfUtils.class, "Found unknown prefix <{0}> in property <{1}>. " +
							"Valid prefixes are <{2}>", prefix, property.getProperty(), allPrefixes);
				}
			}
		}
		
		return unknownProperties;
	}
	
	/**
	 * Reports selections whose value is neither a key of predicateUris nor "*"; values are
	 * compared as exact strings against the keys, so the map's values play no part here.
	 */
	public static Set<OslcV2SelectProperty> getPropertiesWithUnknownPredicateUris(
			Map<String, String> predicateUris, Set<OslcV2SelectProperty> properties) {
		Set<OslcV2SelectProperty> unknownProperties = new HashSet<OslcV2SelectProperty>();
		
		// If the list of predicate uris is null, throw an exception
		if (predicateUris == null) {
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to find properties with " +
						"overridden predicate uris because the master predicate uri " +
						"list is null");
			}
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The resource predicate uri list is null");
		}

		Set<String> predicateUriKeys = predicateUris.keySet();
		if (predicateUriKeys == null) {
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to find properties with " +
						"overridden predicate uris because the predicate uri " +
						"list is null");
			}
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The predicate uri list is null");
		}
		
		String propertyUri = null;
		for (OslcV2SelectProperty property : properties) {
			propertyUri = property.getProperty();
			if (predicateUriKeys.contains(propertyUri) == false 
					&& propertyUri.equals(WILDCARD) == false) {
				unknownProperties.add(property);
				if (LogSystem.isTraceEnabled(RdfUtils.class)) {
					LogSystem.trace(RdfUtils.class, "Found unknown predicate uri <{0}>", propertyUri);
				}
			}
		}
		
		return unknownProperties;
	}

	/**
	 * Each key of predicateUris is a predicate URI and its value an overriding URI; a selection
	 * whose value equals an overriding URI is mapped to the key it stands for, and null values are
	 * skipped. If two keys share an overriding URI, the key iterated last wins because put
	 * replaces the earlier entry.
	 */
	public static Map<OslcV2SelectProperty, String> getPropertiesWithOverriddenPredicateUris(
			Map<String, String> predicateUris, Set<OslcV2SelectProperty> properties) {
		
		Map<OslcV2SelectProperty, String> unknownPropertiesAndPredicateUris = new HashMap<OslcV2SelectProperty, String>();
		
		// If the list of predicate uris is null, throw an exception
		if (predicateUris == null) {
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to find properties with " +
						"overridden predicate uris because the master predicate uri " +
						"list is null");
			}
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The predicate uri list is null");
		}

		// Keep an index of unknown properties.
		String predicateUri = null;
		String overriddenPredicateUri = null;
		String propertyUri = null;
		for(Map.Entry<String, String> entry : predicateUris.entrySet()) {
			predicateUri = entry.getKey();
			overriddenPredicateUri = entry.getValue();
			
			for (OslcV2SelectProperty property : properties) {
				propertyUri = property.getProperty();

				if (overriddenPredicateUri != null && overriddenPredicateUri.equals(propertyUri)) {
					unknownPropertiesAndPredicateUris.put(property, predicateUri);
					if (LogSystem.isTraceEnabled(RdfUtils.class)) {
						LogSystem.trace(RdfUtils.class, "Found overridden predicate uri <{0}> " +
								"in property <{1}> when expecting predicate uri <{2}>", 
								propertyUri, property, predicateUri);
					}
				}
			}
		}
		
		return unknownPropertiesAndPredicateUris;
	}
	
	/**
	 * Builds all statements in one scratch model, and the HashSet merges duplicate triples. A null
	 * triple or one without an object type gives null from createStatement, and the set keeps that
	 * as a null element.
	 */
	private static Collection<Statement> createStatements(Collection<RdfTriple> rdfTriples) 
	{
		Collection<Statement> statements = new HashSet<Statement>();
		if (rdfTriples == null) {
			return statements;
		}
		
		Model tmpModel = ModelFactory.createDefaultModel();
		for (RdfTriple rdfTriple : rdfTriples) {
			Statement tmpStmt = RdfUtils.createStatement(tmpModel, rdfTriple);
			statements.add(tmpStmt);
		}
		return statements;
	}
	
	/**
	 * Creates the statement in a fresh default model.
	 */
	public static Statement createStatement(RdfTriple rdfTriple) {
		Model model = ModelFactory.createDefaultModel();
		return createStatement(model, rdfTriple);
	}

	/**
	 * Returns null for a null triple or a missing object type, unlike createRdfNode, which treats
	 * that case as a literal. A resource object is URI-encoded through createEscapedUri, and a
	 * literal object goes through createEscapedLiteral with the triple's datatype.
	 */
	public static Statement createStatement(Model model, RdfTriple rdfTriple) {
		Statement stmt = null;
		if (rdfTriple == null) {
			
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create statement for null rdf triple.");
			}
			
			return stmt;
		}
		
		if (rdfTriple.getObjectType() == null) {
			
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create statement for " +
						"null object type in rdf triple <{0}>", rdfTriple.toString());
			}
			
			return stmt;
		}
		
		Resource subject = model.createResource(rdfTriple.getSubject());
		Property predicate = model.createProperty(rdfTriple.getPredicate());
		
		RDFNode o = null;
		RdfTriple.RdfNodeType objectType = rdfTriple.getObjectType();
		switch (objectType) {
		case ResourceUri:
			o = createEscapedUri(model, rdfTriple.getObject());
			stmt = model.createStatement(subject, predicate, o);
			break;
		case Literal:
			o = createEscapedLiteral(model, rdfTriple.getObject(), rdfTriple.getObjectLiteralType());
			break;
		default:
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create statement " +
						"for rdf object type <{0}> in rdf triple <{1}>", objectType, rdfTriple.toString());
			}
			break;
		}
		stmt = model.createStatement(subject, predicate, o);
		
		return stmt;
	}
	
	/**
	 * Returns only the object node of rdfTriple, created in model; a missing object type is
	 * treated as Literal, so a triple with no type yields a literal built from its object text.
	 */
	public static RDFNode createRdfNode(Model model, RdfTriple rdfTriple) {
		if (rdfTriple == null) {

			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create rdf node for null rdf triple.");
			}
			
			return null;
		}
		
		RDFNode o = null;
		RdfTriple.RdfNodeType objectType = rdfTriple.getObjectType();
		objectType = (objectType == null) ? RdfTriple.RdfNodeType.Literal : objectType;
		
		switch (objectType) {
		case ResourceUri:
			o = createEscapedUri(model, rdfTriple.getObject());
			break;
		case Literal:
			o = createEscapedLiteral(model, rdfTriple.getObject(), rdfTriple.getObjectLiteralType());
			break;
		default:
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create statement for " +
						"unknown Found overridden predicate uri <{0}> in rdf triple <{1}>", 
						objectType, rdfTriple.toString());
			}
			break;
		}
		
		return o;
	}
	
	public static Literal createEscapedLiteral(Model model, String value) {
		return createEscapedLiteral(model, value, null);
	}

	/**
	 * A null model or value raises InternalException. An untyped value has "&nbsp;" rewritten and
	 * becomes a literal flagged as well-formed XML through createLiteral(value, true). A typed
	 * value goes unchanged to createTypedLiteral.
	 */
	public static Literal createEscapedLiteral(Model model, String value, XSDDatatype literalType) {
		if (model == null) {
			
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create the escaped literal " +
						"because the model is null");
			}
			
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The model is null");
		}
		
		if (value == null) {

			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create the escaped literal " +
						"because the value is null");
			}
			
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The value is null");
		}

		Literal literal = null;
		if (literalType == null) {
			value = encodeNbsp(value);
			literal = model.createLiteral(value, true);
		} else {
			literal = model.createTypedLiteral(value, literalType);
		}
		
		return literal;
	}

	/**
	 * Passes the URI through SpringUriUtils.encodeUri with UTF-8 before creating the resource in
	 * model. A null model or uri raises InternalException, and an UnsupportedEncodingException is
	 * rethrown as one that names the original uri.
	 */
	public static Resource createEscapedUri(Model model, String uri) {
		if (model == null) {
			
			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create the escaped uri " +
						"because the model is null");
			}
			
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The model is null");
		}
		
		if (uri == null) {

			if (LogSystem.isDebugEnabled(RdfUtils.class)) {
				LogSystem.debug(RdfUtils.class, "Unable to create the escaped uri " +
						"because the uri value is null");
			}
			
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The value is null");
		}

		
		String escapedUri = null;
		try {
			escapedUri = SpringUriUtils.encodeUri(uri, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"Unable to encode value [" + uri + "] because " + ex.getMessage());
		}
		Resource resource = model.createResource(escapedUri);
		
		return resource;
	}

	/**
	 * Null and empty input come back unchanged; otherwise every "&nbsp;" becomes "&#160;", so
	 * "a&nbsp;b" gives "a&#160;b".
	 */
	private static String encodeNbsp(String valueToEncode) {
		if (valueToEncode == null || valueToEncode.length() == 0) {
			return valueToEncode;
		}
		
		// XML defines no &nbsp; entity, so the numeric reference for the same character keeps the
		// XML literal parseable.
		String encodedValue = valueToEncode.replaceAll("&nbsp;", "&#160;");
		return encodedValue;
	}
}
