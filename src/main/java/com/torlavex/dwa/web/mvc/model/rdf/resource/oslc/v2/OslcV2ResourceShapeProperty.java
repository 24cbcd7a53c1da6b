package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.util.PlainTextToXmlConverter;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The class that provides a simple mechanism for generating oslc v2 resource shape property data.
 * 
 * ==Property==
 * * name : The locally unique name of this Property.
 * * propertyDefinition : The Property this Resource Shape describes.
 * * valueType : The type of this Property's value, if a literal, or the type a resource value describes.
 * * occurs : How many times this Property may appear on a single resource.
 *    o Exactly(one): Exactly one value. Required.
 *    o ZeroOrOne: Zero or one values. Optional.
 *    o ZeroOrMany: Any number of values. Optional.
 *    o OneOrMany: One or more values. Required. *
 * * description : A specific description of the Property, expressed as a string.
 * * title : A short label or title for the Property, suitable for presenting to users.
 * * allowedValues: An explicitly enumerated set of values that this Property may take.
 * * allowedValue: An explicitly enumerated value that this Property may take.
 * * defaultValue : Describes the default value of the Property if not explicitly set.
 * * isHidden : Indicates that a property is not meant to be shown to users directly.(Default is false.)
 * * isMemberProperty: Indicates that a property is an rdfs:member&#39;s (or a sub-property of rdfs:member).(Default is false.)
 * * maxSize: A hint about how long the value of this Property is likely to be.
 * * range : The type of resource expected by a Property for its value.
 * * isReadOnly : Indicates that a property should not be updated. (Default is false.)
 * * representation : Indicates how this Property's resource values should be represented. (Default is oslc:Either.)
 *    o Either: The Property value(s) may be given inline in a resource representation, or a link to the resource representation.
 *    o Inline: The Property value(s) must be given inline in a resource representation.
 *    o Reference: The Property value(s) must be given directly by link to the resource representation.*
 * * valueShape : Specifies a Resource Shape that describes the value of a resource-valued Property.
 * 
 */
public class OslcV2ResourceShapeProperty {


	public enum ValueType {
		Boolean("http://www.w3.org/2001/XMLSchema#boolean"),
		DateTime("http://www.w3.org/2001/XMLSchema#dateTime"),
		Decimal("http://www.w3.org/2001/XMLSchema#decimal"),
		Double("http://www.w3.org/2001/XMLSchema#double"),
		Float("http://www.w3.org/2001/XMLSchema#float"),
		Integer("http://www.w3.org/2001/XMLSchema#integer"),
		String("http://www.w3.org/2001/XMLSchema#string"),
		XMLLiteral("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"),
		Resource("http://open-services.net/ns/core#Resource"),
		LocalResource("http://open-services.net/ns/core#LocalResource"),
		EitherLocalOrResource("http://open-services.net/ns/core#AnyResource");

		private String uri = null;

		ValueType(String uri) {
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}
	}

	public enum OccursType {
		ExactlyOne("http://open-services.net/ns/core#Exactly-one"),
		ZeroOrOne("http://open-services.net/ns/core#Zero-or-one"),
		ZeroOrMany("http://open-services.net/ns/core#Zero-or-many"),
		OneOrMany("http://open-services.net/ns/core#One-or-many");

		private String uri = null;

		OccursType(String uri) {
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}
	}
	
	/*
	 * http://open-services.net/ns/core#Inline property with resource value represented inline 
	 * as a property together with the rest of the resource representation. 
	 * http://open-services.net/ns/core#Reference property with resource value represented 
	 * in a separate resource representation. 
	 * http://open-services.net/ns/core#Either property with resource value represented either 
	 * inline or as a separate resource representation.
	 */
	public enum RepresentationType {
		Reference("http://open-services.net/ns/core#Reference"),
		Inline("http://open-services.net/ns/core#Inline"),
		Either("http://open-services.net/ns/core#Either");

		private String uri = null;

		RepresentationType(String uri) {
			this.uri = uri;
		}

		public String getUri() {
			return uri;
		}
	}

	private String name;
	private String propertyDefinition;
	private String valueType;
	private String occurs;
	private String description;
	private String title;
	private Map<String, String> allowedValues;
	private Map<String, String> allowedValue;
	private String defaultValue;
	private Boolean isHidden;
	private Boolean isMemberProperty;
	private Integer maxSize;
	private String range;
	private Boolean isReadOnly;
	private String representation;
	private String valueShape;

	private boolean isEnum = false;
	private boolean isMultiEnum = false;
	
	private List<String> enumValuePredicateUriList; 
	
	private List<String> ranges;
	
	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType) {
		this(name, propertyDefinition, title, description, isReadOnly, occurs,
				valueType, null, null, null, null,null,false);
	}
	    
	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType,
			String representation) {
		this(name, propertyDefinition, title, description, isReadOnly, occurs,
				valueType, representation, null, null, null,null,false);
	}

	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType,
			String representation, String valueShape) {
		this(name, propertyDefinition, title, description, isReadOnly, occurs,
				valueType, representation, valueShape, null, null,null,false);
	}

	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType,
			String representation, String valueShape, String range) {
		this(name, propertyDefinition, title, description, isReadOnly, occurs,
				valueType, representation, valueShape, range, null,null,false);
	}

	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType,
			String representation, String valueShape, List<String> range) {
		this(name, propertyDefinition, title, description, isReadOnly, occurs,
				valueType, representation, valueShape, null, null,range,false);
	}

	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType,
			String representation, String valueShape, String range,
			Boolean isMemberProperty) {
		this(name, propertyDefinition, title, description, isReadOnly, occurs,
				valueType, representation, valueShape, range, isMemberProperty,null,false);
	}
	/**
	 * OslcV2ResourceShapeProperty.
	 *@param name
	 *          pass the name of the property.
	 *@param propertyDefinition
	 *          pass the property definition uri value to set.
	 *@param title
	 *          pass the title value to set.
	 *@param description
	 *          pass the description of the ShapeProperty.
	 *@param isReadOnly
	 *          pass the boolean to set the readonly property.
	 *@param occurs
	 *          pass the occurs type value.
	 *@param valueType
	 *          pass the value Type.
	 *@param representation
	 *          pass the representation type.
	 *@param valueShape
	 *          pass the value shape.
	 *@param range
	 *          pass the range
	 *@param isMemberProperty
	 *          pass the boolean value to set for MemberProperty.
	 *@param ranges
	 *          pass the list of ranges.
	 *@param hidden
	 *          pass the boolean value to set for hidden.
	 */
	public OslcV2ResourceShapeProperty(String name,
			String propertyDefinition, String title, String description,
			boolean isReadOnly, String occurs, String valueType,
			String representation, String valueShape, String range,
			Boolean isMemberProperty,List<String> ranges ,boolean hidden) {

		// Only name and propertyDefinition are required. Every other field may be null and is then
		// left out by createRdfResource.
		if (name == null) {
			LogSystem.debug(
					getClass(),
					"Unable to create the resource shape because the property 'name' is null",
					new Object[0]);
			throw new OslcException(
					OslcException.Reason.INVALID_PROPERTY, new Object[] { "name" });
		}
		if (propertyDefinition == null) {
			LogSystem.debug(
					getClass(),
					"Unable to create the resource shape because the property 'propertyDefinition' is null",
					new Object[0]);
			throw new OslcException(
					OslcException.Reason.INVALID_PROPERTY, new Object[] { "propertyDefinition" });
		}

		this.description = description;
		this.title = title;
		this.name = name;
		this.occurs = occurs;
		// The primitive boolean is autoboxed, so readOnly is always written for objects built
		// through this constructor.
		this.isReadOnly = isReadOnly;
		this.propertyDefinition = propertyDefinition;
		this.valueType = valueType;
		this.representation = representation;
		this.range = range;
		this.ranges = ranges;
		this.valueShape = valueShape;
		this.isMemberProperty = isMemberProperty;
		// The shorter constructors pass false here, so hidden is always written as "false" for
		// them.
		this.isHidden = hidden;

		if (LogSystem.isDebugEnabled(getClass())) {
			LogSystem.debug(getClass(),"The resource shape created for name <{0}> and property definition <{1}> is <{2}>"
					,new Object[]{name,propertyDefinition,this});
		}

	}
	/**
	 * Creates the property for an attribute definition of the given module.
	 */
	public OslcV2ResourceShapeProperty(AttributeDefinition attrDef, String moduleUri, boolean isReadOnly) {

		if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(),"Creating resource shape property for attribute definition <{0}>", new Object[]{attrDef});
		}

        OslcUriBuilder uriBuilder = new OslcUriBuilder();
        String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
		
		//No I10N
		String predicateUri = attrDef.getPredicateUri(rmPropertyUri); 

		if (predicateUri == null) {
			LogSystem.error(getClass(),"Unable to create the resource shape property because the unique predicate name was missing for attribute definition <{0}>"
					,new Object[]{attrDef});
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[]{"Unable to create the resource shape property because the attribute definition unique predicate name was missing."});
		}

		int lastIndex = predicateUri.lastIndexOf("#");
		// Uses the last '#' when it sits past position 0, otherwise the last '/'. Example:
		// ".../types#Priority" gives "Priority" and ".../attr/Priority" gives "Priority". With
		// neither character, lastIndexOf returns -1, so the whole URI becomes the name.
		lastIndex = (lastIndex > 0) ? (lastIndex) : predicateUri.lastIndexOf("/");
		//No I10N
		this.name = predicateUri.substring(lastIndex + 1, predicateUri.length());

		this.propertyDefinition = predicateUri;
		this.valueType = getValueTypeUri(
				attrDef.getAttributeType().getFundamentalType(), attrDef.getAttributeType().getDisplayName());
		this.description = PlainTextToXmlConverter.transform(attrDef.getDescription());
		this.title = PlainTextToXmlConverter.transform(attrDef.getDisplayName());
		this.isReadOnly = isReadOnly;
		
		// DXL-computed and system-maintained attributes are forced read-only, whatever the caller
		// passed in.
		if (attrDef.isAttributeDxl() || attrDef.isLayoutDxl() || attrDef.isSystemMaintained()) {
			this.isReadOnly = true;
		}

		// The Boolean check must come before the enumeration check, because a Boolean enumeration
		// also reports isEnumerated() and would otherwise go through setEnumProperties and get
		// valueType Resource.
		if (this.valueType.equals(ValueType.Boolean.getUri())) {
			setBooleanProperties(attrDef);
		}
		else if (attrDef.getAttributeType().isEnumerated()) {
			setEnumProperties(attrDef, false, rmPropertyUri);
		}
		else {
			AttributeValue defaultValueAV = attrDef.getDefaultValue();
			// Here the default text is converted by PlainTextToXmlConverter, while the
			// resource-URI constructor stores it raw. getValue() must not return null, or toString
			// throws NullPointerException.
			String value = PlainTextToXmlConverter.transform(defaultValueAV.getValue().toString()); 
			if ((null != value) && value.trim().length() > 0) {
				this.defaultValue = value;
			}
			// Properties that are not enumerated are always marked ExactlyOne, whether or not they
			// have a default.
			this.occurs = OccursType.ExactlyOne.getUri();
		}

		if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(),"The resource shape created for display name <{0}> and guid <{1}> is <{2}>"
					,new Object[]{attrDef.getDisplayName(),attrDef.getGuid(),this});
		}
	}



	/**
	 * Constructor
	 * 
	 * @param attrDef
	 * @param isReadOnly
	 * @param useResourceUri
	 */
	public OslcV2ResourceShapeProperty(AttributeDefinition attrDef, boolean isReadOnly, boolean useResourceUri) {

		if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(),"Creating resource shape property for attribute definition <{0}>", new Object[]{attrDef});
		}

		//No I10N
		String predicateUri = attrDef.getPredicateUri(); 
		// With useResourceUri, getUri() replaces the predicate URI only when a base URI exists.
		// Otherwise the predicate URI is kept.
		if (useResourceUri && attrDef.getBaseUri() != null) {
			predicateUri = attrDef.getUri();
		}

		if (predicateUri == null) {
			LogSystem.error(getClass(),"Unable to create the resource shape property because the unique predicate name was missing for attribute definition <{0}>"
					,new Object[]{attrDef});
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[]{"Unable to create the resource shape property because the attribute definition unique predicate name was missing."});
		}

		int lastIndex = predicateUri.lastIndexOf("#");
		// Same name rule as the module constructor: the text after the last '#' (if past position
		// 0), else after the last '/', else the whole URI.
		lastIndex = (lastIndex > 0) ? (lastIndex) : predicateUri.lastIndexOf("/");
		//No I10N
		this.name = predicateUri.substring(lastIndex + 1, predicateUri.length());

		this.propertyDefinition = predicateUri;
		this.valueType = getValueTypeUri(
				attrDef.getAttributeType().getFundamentalType(), attrDef.getAttributeType().getDisplayName());
		this.description = PlainTextToXmlConverter.transform(attrDef.getDescription());
		this.title = PlainTextToXmlConverter.transform(attrDef.getDisplayName());
		this.isReadOnly = isReadOnly;
		if (attrDef.isAttributeDxl() || attrDef.isLayoutDxl() || attrDef.isSystemMaintained()) {
			this.isReadOnly = true;
		}

		if (this.valueType.equals(ValueType.Boolean.getUri())) {
			setBooleanProperties(attrDef);
		}
		else if (attrDef.getAttributeType().isEnumerated()) {
			setEnumProperties(attrDef, useResourceUri);
		}
		else {
			AttributeValue defaultValueAV = attrDef.getDefaultValue();
			String value = defaultValueAV.getValue().toString(); 
			if ((null != value) && value.trim().length() > 0) {
				this.defaultValue = value;
			}
			this.occurs = OccursType.ExactlyOne.getUri();
		}

		if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem.trace(getClass(),"The resource shape created for display name <{0}> and guid <{1}> is <{2}>"
					,new Object[]{attrDef.getDisplayName(),attrDef.getGuid(),this});
		}
	}

	// Boolean property values.
	private void setBooleanProperties(AttributeDefinition attrDef) {

		final int FALSE = 1;
		@SuppressWarnings("unused")
		final int TRUE = 2;

		// Boolean types that are not enumerated get no default and no occurs here, so occurs stays
		// null and is not written to the RDF.
		if (!attrDef.getAttributeType().isEnumerated()) {
			return;
		}

		this.isEnum = true;
		this.isMultiEnum = attrDef.getAttributeType().isMultiValue();

		AttributeValue defaultValueAV = attrDef.getDefaultValue();
		String enumDefaultValue = defaultValueAV.getValue().toString(); 

		if (!this.isMultiEnum && null != enumDefaultValue && enumDefaultValue.trim().length() > 0) {
			// Explicitly populated as `true` or `false`.
			if (2 == Integer.valueOf(enumDefaultValue).intValue()) {
				this.defaultValue = "true";
			}
			else if (1 == Integer.valueOf(enumDefaultValue).intValue()){
				this.defaultValue = "false";
			}
		}

		// Occurs rule: a non-empty default makes the property required. Multi-value properties get
		// OneOrMany with a default or ZeroOrMany without one. Single-value properties get
		// ExactlyOne or ZeroOrOne.
		if (this.isMultiEnum) {
			if (null != enumDefaultValue && enumDefaultValue.trim().length() > 0) {
				this.occurs = OccursType.OneOrMany.getUri();
			}
			else {
				this.occurs = OccursType.ZeroOrMany.getUri();
			}
		}
		else {

			if (null != enumDefaultValue && enumDefaultValue.trim().length() > 0) {
				this.occurs = OccursType.ExactlyOne.getUri();
			}
			else {
				this.occurs = OccursType.ZeroOrOne.getUri();
			}
		}
	}


	/**
	 * Set valueType ==> Resource
	 * Enumerated property values.
	 * 
	 * @param attrDef
	 * @param useResourceUri
	 */
	private void setEnumProperties(AttributeDefinition attrDef, boolean useResourceUri) {
		setEnumProperties(attrDef, useResourceUri, null);
	}

	/**
	 * Set valueType ==> Resource. Enumerated property values.
	 * 
	 * @param attrDef
	 * @param useResourceUri
	 * @param rmPropertyUri Resource Module property uri.
	 */
	private void setEnumProperties(AttributeDefinition attrDef, boolean useResourceUri, String rmPropertyUri) {

		if (!attrDef.getAttributeType().isEnumerated()) {
			return;
		}

		this.isEnum = true;
		this.isMultiEnum = attrDef.getAttributeType().isMultiValue();
		this.valueType = ValueType.Resource.getUri();

		List<Integer> indexList = attrDef.getDisplayList();

		if (rmPropertyUri != null) {
			this.enumValuePredicateUriList = useResourceUri ? attrDef.getEnumValueUriList(rmPropertyUri)
					                                        : attrDef.getEnumValuePredicateUriList(rmPropertyUri);
		} else {
			try {
				// With a null module URI, the resource form is the plain enum value URI list.
				this.enumValuePredicateUriList = useResourceUri ? attrDef.getEnumValueUriList(null)//can't call attrDef.getEnumValueUriList(rmPropertyUri);
						                                        : attrDef.getEnumValuePredicateUriList();
			} catch(ResourceException re) {
				// Only INVALID_PROPERTY_URI is handled. Any other ResourceException reason is
				// swallowed and leaves enumValuePredicateUriList null, so the loop below then
				// throws NullPointerException.
				if (ResourceException.Reason.INVALID_PROPERTY_URI == re.getReason()) {
					// Fall back to the plain enum value URIs.
					this.enumValuePredicateUriList = attrDef.getEnumValueUriList(null);
				}
			}
		}

		this.allowedValue = new LinkedHashMap<String, String>();

		String enumValuePredicateUri = null;
		String label = null;
		int index = 1;
		// The label index starts at 1 and advances only for non-null URIs, so null entries in the
		// URI list do not use up a label slot. Example: URIs [a, null, b] are paired with labels 1
		// and 2.
		for (Iterator<String> iterator = this.enumValuePredicateUriList.iterator(); iterator.hasNext();) {
			enumValuePredicateUri = iterator.next();

			if (null != enumValuePredicateUri) {
				// When the label is missing, the entry is still added under a placeholder label,
				// so every non-null URI produces an allowedValue.
				label = attrDef.getAttributeTypeForEnum().getValue(index++);

				if (null == label) {
					LogSystem.error(getClass(),"Unable to create the resource shape property because the enum value label was missing for index <{0}> for attribute definition <{1}>"
							,new Object[]{index - 1, attrDef});				
					label = "Unknown Label";
				}

				this.allowedValue.put(enumValuePredicateUri, label);
			}
		}

		AttributeValue defaultValueAV = attrDef.getDefaultValue();
		String enumDefaultValue = defaultValueAV.getValue().toString(); 

		// Multi-value enumerations never get a defaultValue, although their default still affects
		// occurs below.
		if (!this.isMultiEnum && null != enumDefaultValue && enumDefaultValue.trim().length() > 0) {

			// A default only counts if it is one of the displayed indices. A default that is not
			// numeric makes Integer.valueOf throw NumberFormatException.
			if (indexList.contains(Integer.valueOf(enumDefaultValue)) ) {
				if (null != this.enumValuePredicateUriList && this.enumValuePredicateUriList.size() > 0) {
					// The default's number is used directly as a list position, while labels are
					// read from index 1. For a default of 1 this returns the list's second entry,
					// which is the label-2 value. A default equal to the list size throws
					// IndexOutOfBoundsException.
					this.defaultValue = this.enumValuePredicateUriList.get(Integer.valueOf(enumDefaultValue));
				}
				else {
					//No I10N
					this.defaultValue = this.propertyDefinition + "/" + enumDefaultValue;
				}
			}
		}

		// Same occurs rule as for Boolean enumerations: the multi-value flag picks Many or One,
		// and a non-empty default marks the property as required.
		if (this.isMultiEnum) {

			if (null != enumDefaultValue && enumDefaultValue.trim().length() > 0) {
				this.occurs = OccursType.OneOrMany.getUri();
			}
			else {
				this.occurs = OccursType.ZeroOrMany.getUri();
			}
		}
		else {

			if (null != enumDefaultValue && enumDefaultValue.trim().length() > 0) {
				this.occurs = OccursType.ExactlyOne.getUri();
			}
			else {
				this.occurs = OccursType.ZeroOrOne.getUri();
			}
		}
	}

	/**
	 * Creates the RDF resource by adding the properties on to the model resource.
	 * 
	 * @param model with oslc2.0 prefixes
	 * @param specialisations the specialisations to apply.
	 *@return resource with properties added
	 */
	public Resource createRdfResource(Model model, Collection<OslcV2Resource.Specialisation> specialisations) {

		// No I10N
		Resource resourceShapeProperty = model.createResource();

		// No I10N
		resourceShapeProperty.addProperty(RDF.type, OslcCore.Property);

		/*
		 * The locally unique name of this Property.
		 */
		if (null != this.name) {
			resourceShapeProperty.addProperty(OslcCore.name,
					model.createTypedLiteral(this.name, XSDDatatype.XSDstring));
		}

		/*
		 * The Property this Resource Shape describes.
		 */
		if (null != this.propertyDefinition) {
			resourceShapeProperty.addProperty(OslcCore.propertyDefinition,
					model.createResource(this.propertyDefinition));
		}

		/*
		 * How many times this Property may appear on a single resource.
		 */
		if (null != this.occurs) {
			resourceShapeProperty.addProperty(OslcCore.occurs,
					model.createResource(this.occurs));
		}

		/*
		 * The type of this Property's value, if a literal, or the type a resource value describes.
		 */
		if (null != this.valueType) {
			resourceShapeProperty.addProperty(OslcCore.valueType,
					model.createResource(this.valueType));
		}

		/*
		 * A short label or title for the Property, suitable for presenting to users.
		 */
		if (null != this.title) {
			resourceShapeProperty.addProperty(OslcV2DCTerms.title,
					RdfUtils.createEscapedLiteral(model, this.title));
		}

		/*
		 * The description of a resource.
		 */
		if (null != this.description) {
			resourceShapeProperty.addProperty(OslcV2DCTerms.description,
					RdfUtils.createEscapedLiteral(model, this.description));
		}

		/*
		 * This attribute indicates that a property should not be updated. (Default is false.)
		 */
		if (null != this.isReadOnly) {
			resourceShapeProperty.addProperty(OslcCore.readOnly,
					model.createTypedLiteral(this.isReadOnly.toString(), XSDDatatype.XSDboolean));
		}

		/*
		 * allowedValues. List of values not currently used.
		 */
		if (null != this.allowedValues) {
		}

		// Add allowedValue for each allowed value.
		if (null != this.allowedValue) {
			// Identifiers are positions starting at 1 in insertion order. The LinkedHashMap keeps
			// that order, so the numbers match the enum order. The counter advances for literal
			// entries too.
			int index = 1;

			for (Iterator<Entry<String, String>> iterator = this.allowedValue.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String,String> entry = iterator.next();
				String allowedValueUri = entry.getKey();
				String allowedValueLabel = entry.getValue();

				// When the value type is not Resource, each key is written as a typed literal of
				// that type. Otherwise it is written as an escaped URI resource, and reporting
				// specialisations also get a label and identifier on that resource.
				if ((null != this.valueType) && !this.valueType.equals(ValueType.Resource.getUri())) {
					resourceShapeProperty.addProperty(OslcCore.allowedValue,
							model.createTypedLiteral(allowedValueUri, this.valueType));
				}
				else {
					Resource enumResource = RdfUtils.createEscapedUri(model, allowedValueUri);
					resourceShapeProperty.addProperty(OslcCore.allowedValue,
							enumResource);

					// specialisations must not be null once allowedValue is set, because contains
					// is called on it.
					if (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11)) {
						enumResource.addProperty(OslcCore.label,
								RdfUtils.createEscapedLiteral(model, allowedValueLabel, XSDDatatype.XSDstring));
						enumResource.addProperty(OslcDCTerms.identifier, String.valueOf(index), XSDDatatype.XSDstring);
					}
				}
				index++;
			}
		}

		/*
		 *  defaultValue - describes the default value of the Property if not explicitly set.
		 *  Default to be set explicitly for Boolean types for non-multi-enum
		 *  Enum properties as 'true' or 'false'.
		 *  Enum default is must be converted to Resource Uri format. i.e. allowedValue
		 *  oslcConsumer : dependency on the type.
		 */
		if (null != this.defaultValue) {

			// Multi-value enumerations write no default at all. For single-value enumerations with
			// a non-Resource type, the default is written as a typed literal.
			if (isEnum) {
				
				if( !isMultiEnum) {
				
 					if ((null != this.valueType) && !this.valueType.equals(ValueType.Resource.getUri())) {
 						resourceShapeProperty.addProperty(OslcCore.defaultValue,
 								model.createTypedLiteral(defaultValue, this.valueType));
					}
					else {
 						Resource enumResource = RdfUtils.createEscapedUri(model, this.defaultValue);
						resourceShapeProperty.addProperty(OslcCore.defaultValue,
								enumResource);
					}
				}
			}
			else {
				// Defaults that are not enumerations are typed by valueType. A null valueType here
				// yields an untyped literal.
				resourceShapeProperty.addProperty(OslcCore.defaultValue,
						model.createTypedLiteral(this.defaultValue, this.valueType));
			}	
		}

		/*
		 * isHidden - Indicates that a property is not meant to be shown to users directly.
		 * Default is false.
		 */
		if (null != this.isHidden) {
			resourceShapeProperty.addProperty(OslcCore.hidden,
					model.createTypedLiteral(this.isHidden.toString(), XSDDatatype.XSDboolean));
		}

		/*
		 * isMemberProperty - Indicates that a property is an rdfs:member (or a sub-property of rdfs:member).
		 * Default is false.
		 */
		if (null != this.isMemberProperty) {
			resourceShapeProperty.addProperty(OslcCore.isMemberProperty,
					model.createTypedLiteral(this.isMemberProperty.toString(), XSDDatatype.XSDboolean));
		}

		/*
		 * maxSize - A hint about how long the value of this Property is likely to be.
		 */
		if (null != this.maxSize) {
			resourceShapeProperty.addProperty(OslcCore.maxSize,
					model.createTypedLiteral(this.maxSize, XSDDatatype.XSDinteger));
		}

		/*
		 * range - The type of resource expected by a Property for its value.
		 */
		if (null != this.range) {
			resourceShapeProperty.addProperty(OslcCore.range,
					model.createResource(this.range));
		}
		// range and ranges are independent, so both can add oslc:range statements to the same
		// property.
		if(null != this.ranges) {
			for(String target : this.ranges) {
					resourceShapeProperty.addProperty(OslcCore.range,
							model.createResource(target));
			}
		}

		/*
		 * representation - Indicates how this Property's resource values should be represented. 
		 * (Default is oslc:Either.)
		 * Must be singular.
		 */
		if (null != this.representation) {

			Resource representationResource = RdfUtils.createEscapedUri(model, this.representation);
			
			resourceShapeProperty.addProperty(OslcCore.representation,
					representationResource);
		}

		/*
		 * valueShape - Specifies a Resource Shape that describes the value of a resource-valued Property.
		 */
		if (null != this.valueShape) {

			Resource valueShapeResource = RdfUtils.createEscapedUri(model, this.valueShape);
			
			resourceShapeProperty.addProperty(OslcCore.valueShape,
					valueShapeResource);
		}
		return resourceShapeProperty;
	}



	/**
	 * values to support oslc v2 valueType.
	 *@param type
	 *			  pass the fundamental type in FESTIVALAPI Type.(DXL)
	 *@param typeDisplayName
	 *			  pass the display name of the attribute type.
	 *@return {@link String} values supported by valueType property.
	 */
	private String getValueTypeUri(AttributeDefinition.Type type, String typeDisplayName) {

		if (null == type) {
			LogSystem.debug(getClass(), "Unable to determine the data type because the type is null", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[]{"The type is null"});
		}

		//No I10N
		String valueTypeUri = ValueType.XMLLiteral.getUri();

		// Types with no case here, such as text, fall back to XMLLiteral.
		switch (type) {
		case DATE :
		case DATE_TIME :
			valueTypeUri = ValueType.DateTime.getUri();
			break;
		case NUMBER :
			valueTypeUri = ValueType.Integer.getUri();
			break;
		case DECIMAL :
			valueTypeUri = ValueType.Double.getUri();
			break;
		case ENUMERATION :
			//No I10N
			valueTypeUri = (typeDisplayName.equals("Boolean")) ?
					ValueType.Boolean.getUri() : ValueType.Resource.getUri();
			break;
		case BOOLEAN :
			valueTypeUri = ValueType.Boolean.getUri();
			break;
		default :
			valueTypeUri = ValueType.XMLLiteral.getUri();
			break;
		}

		return valueTypeUri;
	}

	/**
	 * Returns an empty string rather than null when the definition is unset.
	 */
	public String getProperyDefinition() {
		return getToStringValue(this.propertyDefinition);
	}

	public String getPropertyName() {
		return getToStringValue(this.name);
	};

	public String getDefaultValue() {
		return getToStringValue(this.defaultValue);
	};

	/**
	 * Unboxes isReadOnly, so this throws NullPointerException if isReadOnly was never set. The
	 * shown constructors always set it.
	 */
	public boolean isReadOnly() {
		return isReadOnly;
	};

	public String toString() {
		StringBuilder buf = new StringBuilder();
		// No I10N
		buf.append("description [" + getToStringValue(this.description) + "]");
		buf.append(", title [" + getToStringValue(this.title) + "]");
		buf.append(", allowedValues [" + getToStringValue(this.allowedValues) + "]");
		buf.append(", allowedValue [" + getToStringValue(this.allowedValue) + "]"); 
		buf.append(", defaultValue [" + getToStringValue(this.defaultValue) + "]");
		buf.append(", isHidden [" + getToStringValue(this.isHidden) + "]"); 
		buf.append(", isMemberProperty [" + getToStringValue(this.isMemberProperty) + "]"); 
		buf.append(", name [" + getToStringValue(this.name) + "]");
		buf.append(", maxSize [" + getToStringValue(this.maxSize) + "]");
		buf.append(", occurs [" + getToStringValue(this.occurs) + "]");
		buf.append(", propertyDefinition [" + getToStringValue(this.propertyDefinition) + "]");
		buf.append(", range [" + getToStringValue(this.range) + "]");
		buf.append(", isReadOnly [" + getToStringValue(this.isReadOnly) + "]");
		buf.append(", representation [" + getToStringValue(this.representation) + "]");
		buf.append(", valueType [" + getToStringValue(this.valueType) + "]");
		buf.append(", valueShape [" + getToStringValue(this.valueShape) + "]");
		return buf.toString();
	}

	/**
	 * Null becomes an empty string, so toString and the getters never show "null".
	 */
	private String getToStringValue(Object text) {
		String value = (text == null) ? "" : text.toString();
		return value;
	}
}
