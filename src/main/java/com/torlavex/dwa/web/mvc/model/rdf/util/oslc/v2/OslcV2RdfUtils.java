/*
 * Turns requirement attribute values and user records into Jena RDF statements for OSLC v2
 * representations, and reads some values back out of RDF models. The two public addRdfProperty
 * overloads check their inputs, log at debug level and throw OslcException on a missing one, then
 * add a literal or resource to the given subject. The second overload picks an XSD datatype from
 * the attribute's fundamental type and passes enumerations to one of two private helpers, chosen
 * by the specialisations. addPersonResourceToResource either links to a user-details URI or builds
 * an inline FOAF person node. Every method is static and none keeps state between calls.
 */
package com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer.RenderType;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.DoorsV2;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException.Reason;
import com.torlavex.festival.rmservices.impl.util.RmEscapeUtils;
import com.torlavex.festival.rmservices.impl.vo.view.OslcResourceProperty;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource.Specialisation;

import java.util.Collection;
import java.util.List;

/**
 * Extending RdfUtils lets the static helpers it provides, such as getPropertyValue, be called here
 * without qualification.
 */
public class OslcV2RdfUtils extends RdfUtils
{
	/**
	 * Adds one escaped plain literal, built from the property's predicate URI and value, to
	 * rdfResource. The checks run in a fixed order. Null property details and a null predicate
	 * throw UNEXPECTED_EXCEPTION. A null value, model or resource throws INVALID_PROPERTY naming
	 * the predicate, so the predicate must be checked before them.
	 */
	public static void addRdfProperty(
			Model model,
			Resource rdfResource,
			OslcResourceProperty oslcResourceProperty)
	{
		if (oslcResourceProperty == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The resource details used to add an rdf property is null.");
			throw new OslcException(Reason.UNEXPECTED_EXCEPTION);
		}

		String predicateUri = oslcResourceProperty.getPredicateUri();
		String value = oslcResourceProperty.getValue();
		if (predicateUri == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The predicate uri for adding the rdf property is null.");
			throw new OslcException(Reason.UNEXPECTED_EXCEPTION);
		}
		if (value == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The value for adding rdf property <{0}> is null.",
					predicateUri);
			throw new OslcException(Reason.INVALID_PROPERTY, predicateUri);
		}
		if (model == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The rdf model for adding rdf property <{0}> is null.",
					predicateUri);
			throw new OslcException(Reason.INVALID_PROPERTY, predicateUri);
		}
		if (rdfResource == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The rdf resource for adding rdf property <{0}> is null.",
					predicateUri);
			throw new OslcException(Reason.INVALID_PROPERTY, predicateUri);
		}

		Property property = model.createProperty(predicateUri);
		rdfResource.addProperty(property, RdfUtils.createEscapedLiteral(model, value));
	}

	/**
	 * Adds value to rdfResource, typed according to the attribute's fundamental type.
	 * attributeValue is checked first because every later error message uses its display name.
	 * Each of the other null checks throws INVALID_PROPERTY.
	 */
	public static void addRdfProperty(
			AttributeValue attributeValue,
			String value,
			Model model,
			Resource rdfResource,
			Property property,
			Kind kind,
			Collection<Specialisation> specialisations,
			Collection<AttributeDefinition> overrideAttrDefs)
	{
		if (attributeValue == null)
		{
			LogSystem.debug(OslcV2RdfUtils.class, "The attribute value is null.");
			throw new OslcException(Reason.UNEXPECTED_EXCEPTION);
		}
		if (value == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The value for adding attribute value <{0}> as an rdf property is null.",
					attributeValue.getDisplayName());
			throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
		}
		if (model == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The rdf model for adding attribute value <{0}> as an rdf property is null.",
					attributeValue.getDisplayName());
			throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
		}
		if (rdfResource == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The rdf resource for adding attribute value <{0}> as an rdf property is null.",
					attributeValue.getDisplayName());
			throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
		}
		if (property == null)
		{
			LogSystem.debug(
					OslcV2RdfUtils.class,
					"The property for adding attribute value <{0}> as an rdf property is null.",
					attributeValue.getDisplayName());
			throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
		}

		// DATE and DATETIME both map to xsd:dateTime and DECIMAL maps to xsd:double. Any type
		// without a case becomes an escaped plain literal. For example, an INTEGER value "42" is
		// stored as "42"^^xsd:integer.
		ValueType.FundamentalType type = attributeValue.getType().getFundamentalType();
		switch (type)
		{
		case DATE:
		case DATETIME:
			rdfResource.addProperty(property, value, XSDDatatype.XSDdateTime);
			break;
		case INTEGER:
			rdfResource.addProperty(property, value, XSDDatatype.XSDinteger);
			break;
		case DECIMAL:
			rdfResource.addProperty(property, value, XSDDatatype.XSDdouble);
			break;
		case ENUMERATION:
			// With USE_ENUM_LABEL the enumeration is written as its presentation labels. Otherwise
			// it becomes a resource URI chosen by the enumeration index.
			if( specialisations.contains(Specialisation.USE_ENUM_LABEL) )
			{
				addDoorsEnumerationLabelProperty( property, attributeValue, value, model, rdfResource );	
			}
			else
			{
				addDoorsEnumerationUriResourceProperty(property, attributeValue, value, model, rdfResource, kind, specialisations, overrideAttrDefs );	
			}
			
			break;
		case BOOLEAN:
			rdfResource.addProperty(property, value, XSDDatatype.XSDboolean);
			break;
		default:
			rdfResource.addProperty(property, RdfUtils.createEscapedLiteral(model, value));
			break;
		}
	}

	/**
	 * Treats value as an index into the attribute's enumeration. A null or blank value adds
	 * nothing. The kind must be non-null and must resolve the attribute's definition, or
	 * INVALID_PROPERTY is thrown.
	 */
	private static void addDoorsEnumerationUriResourceProperty(Property property,
			AttributeValue attributeValue,
			String value,
			Model model,
			Resource rdfResource,
			final Kind kind,
			Collection<Specialisation> specialisations,
			Collection<AttributeDefinition> overrideAttrDefs)
	{
		if (value != null && value.trim().length() > 0)
		{
			if (kind == null)
			{
				LogSystem.debug(
						OslcV2RdfUtils.class,
						"The kind object for adding attribute value <{0}> as an rdf property is null.",
						attributeValue.getDisplayName());
				throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
			}
			com.torlavex.festival.datamodel.api.AttributeDefinition attrDef = kind.getAttributeDefinition(
					attributeValue.getAttributeDefinition());
			if (attrDef == null)
			{
				LogSystem.debug(
						OslcV2RdfUtils.class,
						"The attribute definition for adding attribute value <{0}> as an rdf property is null.",
						attributeValue.getDisplayName());
				throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
			}

			// boolean enumeration values are rendered with the xsd:boolean datatype
			String typeDisplayName = attrDef.getAttributeType().getDisplayName();
			if (typeDisplayName.equals("Boolean"))
			{
				//The interpretation of the enum Integer
				final int TRUE = 2;
				// The stored value "2" becomes "true", and any other integer, for example "1",
				// becomes "false". A value that is not a number throws NumberFormatException from
				// Integer.valueOf.
				String enumBoolValue = Integer.valueOf(value).intValue() == TRUE ? "true" : "false";
				rdfResource.addProperty(property, enumBoolValue, XSDDatatype.XSDboolean);
			} else
			{
				List<String> enumValuePredicateUriList = null;

				// Under REPORTING_RR11 the URI list comes from the first override definition whose
				// URI equals the property's URI. A null override collection is rejected before the
				// loop runs.
				if (specialisations != null && specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11))
				{
					if (overrideAttrDefs == null)
					{
						LogSystem.debug(
								OslcV2RdfUtils.class,
								"The reporting override attribute definitions are invalid when adding attribute value <{0}>.",
								attributeValue.getDisplayName());
						throw new OslcException(Reason.INVALID_PROPERTY, attributeValue.getDisplayName());
					}

					for (AttributeDefinition overrideAttrDef : overrideAttrDefs)
					{
						String uri = overrideAttrDef.getUri();
						if (uri != null && uri.equals(property.getURI()))
						{
							enumValuePredicateUriList = overrideAttrDef.getEnumValueUriList( null );
							break;
						}
					}
				} else
				{
					// Without that specialisation the attribute value supplies its own list of
					// enumeration URIs.
					enumValuePredicateUriList = attributeValue.getEnumValuePredicateUriList();
				}

				// The value is a zero-based index, so "1" picks the second URI. That URI is
				// escaped and added as a resource object rather than a literal.
				String allowedValueUri = enumValuePredicateUriList.get(Integer.valueOf(value));
				Resource enumResource = RdfUtils.createEscapedUri(model, allowedValueUri);
				rdfResource.addProperty(property, enumResource);
			}
		}
	}
	
	/**
	 * Adds one xsd:string literal for each label the renderer returns for value. A value that maps
	 * to several labels therefore adds several triples for the same property. A null or blank
	 * value adds nothing.
	 */
	private static void addDoorsEnumerationLabelProperty(
			final Property property,
			final AttributeValue attributeValue,
			final String value,
			final Model model,
			final Resource rdfResource )
	{
		if ( value != null && value.trim().length() > 0 )
		{
			Collection<String> enumLabels = OslcV2AttributeValueRenderer.getEnumPresentationValues( attributeValue, value );
	
			for ( String label : enumLabels )
			{
				rdfResource.addProperty(property, RdfUtils.createEscapedLiteral(model, label, XSDDatatype.XSDstring));
			}
		}		
	}

	/**
	 * Reads the property's string value. When the base type names ENUMERATION, the first
	 * typeName.length() + 1 characters are dropped. For example, typeName "Priority" and stored
	 * value "Priority:High" give "High". Other base types return the value unchanged.
	 */
	public static String getDoorsPropertyValue(
			Resource res,
			Property property,
			String baseTypeStr,
			String typeName)
	{
		String value = getPropertyValue(res, property);

		RdfUtils.RmRequirementAttributeTypes baseType = RdfUtils.RmRequirementAttributeTypes.getEnum(baseTypeStr);
		if (baseTypeStr != null)
		{
			switch (baseType)
			{
			case ENUMERATION:
				// strip the type name and the separator that prefix the enumeration value
				value = value.substring(typeName.length() + 1);
				break;
			default:
				break;
			}
		}

		return value;
	}

	/**
	 * Returns "" when no attribute has this display name or when the renderer returns null. If the
	 * renderer throws, the error is logged and value still holds its initial "", so "" is
	 * returned. Otherwise the rendered string is returned trimmed.
	 */
	public static String getAttributeValueAsString(
			RenderType renderType,
			AttributeValueList attributeValueList,
			String displayName,
			Guid resourceGuid)
	{
		AttributeValue attributeValue = attributeValueList.getAttributeValue(displayName);
		if (attributeValue == null)
			return "";

		String value = "";
		try
		{
			value = OslcV2AttributeValueRenderer.getAttributeValueAsString(renderType, attributeValue, resourceGuid);
			if (value == null)
				return "";

		} catch (Exception ex)
		{
			LogSystem.debug(OslcV2RdfUtils.class, "Unable to get xhtml attribute value for attribute: <{0}>", displayName);
		}

		return value.trim();
	}

	/**
	 * The user record must have a user name or a resource URI, or INVALID_DOCUMENT_PROPERTY is
	 * thrown. A resource URI that passes UriUtils.isValidUri takes precedence over the inline
	 * description.
	 */
	public static void addPersonResourceToResource(
			Resource resource,
			Property property,
			UserRecord userRecord)
	{
		if (userRecord == null)
		{
			throw new OslcException(Reason.INVALID_DOCUMENT_PROPERTY, property);
		}
		if (userRecord.getUserName() == null && userRecord.getResourceUri() == null)
		{
			throw new OslcException(Reason.INVALID_DOCUMENT_PROPERTY, property);
		}

		// link to the user resource if it has a valid uri, otherwise describe the person inline
		if (userRecord.getResourceUri() != null
				&& UriUtils.isValidUri(userRecord.getResourceUri()))
		{
			addPersonResourceUriToResource(resource, property, userRecord);
		} else
		{
			addPersonResourceInlinedToResource(resource, property, userRecord);
		}

	}

	//inline description
	private static void addPersonResourceInlinedToResource(Resource resource, Property inLineProperty, UserRecord userRecord)
	{
		// Uses the subject's own model, so the person node and its triples are added to the same
		// graph as the resource.
		Model model = resource.getModel();
		// create a new blank node 
		Resource person = model.createResource();
		person.addProperty(RDF.type, FOAF.Person);
		// The nick is always added. The full name is added only when it is non-empty.
		person.addProperty(FOAF.nick, userRecord.getUserName());

		String userFullName = userRecord.getUserFullName();
		if (userFullName != null && userFullName.length() > 0)
		{
			person.addProperty(FOAF.name, userFullName);
		}

		// The email is encoded before it is placed after the mailto: scheme. When encodeEmail
		// returns null, no mbox triple is added.
		String encodedEmail = RmEscapeUtils.encodeEmail(userRecord.getEmail());
		if (encodedEmail != null)
		{
			person.addProperty(FOAF.mbox, model.createResource("mailto:" + encodedEmail));
		}

		// add the person to the resource
		resource.addProperty(inLineProperty, person);
	}

	//point to a link personDetail resource
	private static void addPersonResourceUriToResource(Resource resource, Property property, UserRecord userRecord)
	{
		// Maps the record's resource URI to a UserDetails URI. That URI is then escaped and linked
		// as a resource object.
		OslcUriBuilder uriBuilder = new OslcUriBuilder();
		String userResourceUri = uriBuilder.getUserResourceUri(OslcUriBuilder.UserResourceType.UserDetails, userRecord.getResourceUri());

		Model model = resource.getModel();
		resource.addProperty(property, RdfUtils.createEscapedUri(model, userResourceUri));
	}

	/**
	 * Returns the arguments value of the first subject in the model that carries
	 * DoorsV2.arguments, or null when there is none. Any further subjects are ignored.
	 */
	public static String getDxlServiceArgs(Model model)
	{
		String argumentString = null;
		ResIterator iter = model.listSubjectsWithProperty(DoorsV2.arguments);
		if (iter.hasNext())
		{
			Resource res = iter.next();
			argumentString = RdfUtils.getPropertyValue(res, DoorsV2.arguments, true, true);
		}

		return argumentString;
	}
}
