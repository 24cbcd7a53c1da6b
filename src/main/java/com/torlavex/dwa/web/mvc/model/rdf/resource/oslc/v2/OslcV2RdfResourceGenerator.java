package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v2;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.torlavex.dwa.web.mvc.model.rdf.resource.RdfAttributeDefinitionMapping;
import com.torlavex.dwa.web.mvc.model.rdf.resource.RdfAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.AbstractOslcRdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2RdfUtils;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Acp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.DoorsV2;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Foaf;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.RmDoorsAttributes;
import com.torlavex.dwa.web.mvc.util.DrmlToXhtmlOslcConverter;
import com.torlavex.dwa.web.mvc.util.XhtmlOslcToDrmlConverter;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.Shapes;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.AttachmentVariant;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueRdfPropertyStore;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.RdfUtils;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.impl.RmVoBuilderUtils;
import com.torlavex.festival.rmservices.impl.util.RmEscapeUtils;
import com.torlavex.festival.rmservices.impl.vo.core.ValueTypeImpl;
import com.torlavex.festival.rmservices.impl.vo.view.OslcResourceProperty;
import com.torlavex.festival.rmservices.impl.vo.view.OslcResourcePropertyImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2RequirementCollection;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.util.StringUtils;

public class OslcV2RdfResourceGenerator extends AbstractOslcRdfResourceGenerator {
	private OslcUriBuilder uriBuilder = new OslcUriBuilder();

	/**
	 * Generates the command list XML to edit a requirement resource
	 * 
	 * @param newRdfXml
	 *            the RDF/XML string representing the new edited requirement
	 * @param objectGuid
	 *            - The requirement GUID
	 * @param documentGuid
	 *            - The document GUID the requirement belongs to
	 * @return A string representing the XML command list generated from the
	 *         differences between the RDF/XML and the currently stored
	 *         Requirement resource
	 */
	public String createRequirementCommandListFromRDF(String newRdfXml, Guid objectGuid,
			Guid documentGuid, Collection<AttributeDefinition> attrDefs,
			AttributeValueList avl, RmCore rmCore, RmREST rmRest) {
		return createRequirementCommandListFromRDF(null, newRdfXml, null,
				objectGuid, documentGuid, attrDefs, avl, rmCore, rmRest);
	}

	public String createRequirementCommandListFromRDF(String baseUri, String newRdfXml,
			Model oldLinksAndEdited, Guid objectGuid, Guid documentGuid,
			Collection<AttributeDefinition> attrDefs, AttributeValueList avl, RmCore rmCore,
			RmREST rmRest) {
		// A null or empty RDF/XML body yields an empty command list rather than an error.
		if ((null != newRdfXml) && (newRdfXml.length() != 0)) {
			Model newRdfModel = RdfUtils.createModel(newRdfXml, baseUri);
			return createRequirementCommandListFromRDF(newRdfModel,
					oldLinksAndEdited, objectGuid, documentGuid, attrDefs, avl, rmCore,
					rmRest);
		}
		return "";
	}

	/**
	 * Generates the command list XML to edit a requirement resource
	 * 
	 * @param newRdfModel
	 *            the RDF model representing the new edited requirement
	 * @return A string representing the XML command list generated from the
	 *         differences between the RDF/XML and the currently stored
	 *         Requirement resource
	 */
	public String createRequirementCommandListFromRDF(Model newRdfModel,
			Model oldLinksAndEdited, Guid objectGuid, Guid documentGuid,
			Collection<AttributeDefinition> attrDefs, AttributeValueList avl, RmCore rmCore,
			RmREST rmRest) {
		String retVal = null;

		// A null model likewise yields an empty command list.
		if (null == newRdfModel) {
			return "";
		}
		String moduleUri = rmRest.getUri(documentGuid);
		String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
		final StringWriter writer = new StringWriter();
		final XMLOutputFactory outputFactory = PlatformXmlFactories
				.newXmlOutputFactory();
		XMLStreamWriter xmlWriter = null;
		try {
			xmlWriter = outputFactory.createXMLStreamWriter(writer);

			// Attribute edits are written before link edits, so the command list keeps that order;
			// both share one writer that is flushed once at the end.
			createDOORSAttributeEditCommands(newRdfModel, xmlWriter, objectGuid,
					documentGuid, rmCore, rmPropertyUri, attrDefs, avl, OslcV2Rm.Requirement);
			createLinkEdits(newRdfModel, oldLinksAndEdited, xmlWriter,
					documentGuid, OslcV2Rm.Requirement);
			// The stream writer buffers, so it must be flushed before the string writer is read or
			// trailing commands may be lost.
			xmlWriter.flush();

			retVal = writer.toString();
		} catch (XMLStreamException e) {
			LogSystem.error(OslcV2RdfResourceGenerator.class,
					"Unable to process rdf xml");
			throw new InternalException(
					InternalException.Reason.XML_COMMAND_GENERATION_ERROR);
		}
		return retVal;
	}

	/**
	 * Generates the command list XML to edit a requirement collection resource
	 * 
	 * @param newRdfXml
	 *            the RDF/XML string representing the new edited requirement
	 *            collection
	 * @param urn
	 *            - The requirement collection URN
	 * @return A string representing the XML command list generated from the
	 *         differences between the RDF/XML and the currently stored
	 *         Requirement Collection resource
	 */
	public String createRequirementCollectionCommandListFromRDF(
			String baseUri, String newRdfXml, Model oldLinksAndEdited, TorlavexUrn urn,
			Collection<AttributeDefinition> attrDefs, AttributeValueList avl, RmCore rmCore,
			RmREST rmRest) {
		if ((null != newRdfXml) && (newRdfXml.length() != 0)) {
			Model newRdfModel = RdfUtils.createModel(newRdfXml, baseUri);
			return createRequirementCollectionCommandListFromRDF(
					newRdfModel, oldLinksAndEdited, urn, attrDefs, avl, rmCore, rmRest);
		}
		return "";
	}

	/**
	 * Generates the command list XML to edit a requirement collection resource
	 * 
	 * @param newRdfModel
	 *            the RDF model representing the new edited requirement
	 *            collection
	 * @return A string representing the XML command list generated from the
	 *         differences between the RDF/XML and the currently stored
	 *         Requirement Collection resource
	 */
	public String createRequirementCollectionCommandListFromRDF(Model newRdfModel,
			Model oldLinksAndEdited, TorlavexUrn urn, Collection<AttributeDefinition> attrDefs,
			AttributeValueList avl, RmCore rmCore, RmREST rmRest) {
		String retVal = null;

		if (null == newRdfModel) {
			return "";
		}
		DocumentAddress docAddress = rmRest.getDocumentAddress(urn);
		String moduleUri = rmRest.getUri(docAddress.getDocumentGuid());
		String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
		final StringWriter writer = new StringWriter();
		final XMLOutputFactory outputFactory = PlatformXmlFactories
				.newXmlOutputFactory();
		XMLStreamWriter xmlWriter = null;
		try {
			xmlWriter = outputFactory.createXMLStreamWriter(writer);
			// For a collection the module GUID serves as both resource and module GUID in the
			// attribute edit commands.
			Guid moduleGuid = IdentityConverter.getInstance().toGuid(urn);
			createDOORSAttributeEditCommands(newRdfModel, xmlWriter, moduleGuid,
					moduleGuid, rmCore, rmPropertyUri, attrDefs, avl, OslcV2Rm.RequirementCollection);
			createLinkEdits(newRdfModel, oldLinksAndEdited, xmlWriter, moduleGuid,
					OslcV2Rm.RequirementCollection);
			xmlWriter.flush();
			retVal = writer.toString();

		} catch (XMLStreamException e) {
			LogSystem.error(OslcV2RdfResourceGenerator.class,
					"Unable to process rdf xml");
			throw new InternalException(
					InternalException.Reason.XML_COMMAND_GENERATION_ERROR);
		}
		return retVal;
	}

	/**
	 * Generates an RDF/XML model for a Requirement resource
	 * 
	 * @param oslcRequirement
	 *            the Requirement resource to convert
	 * @return object representing the RDF/XML model for the Requirement resource
	 */
	public Model getRequirementModel(OslcV2Requirement oslcRequirement) {
		return getRequirementModel(oslcRequirement, null);
	}

	public Model getRequirementModel(OslcV2Requirement oslcRequirement,
			Shapes shape) {
		String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),
				oslcRequirement.getModuleUri());
		Model model = ModelFactory.createDefaultModel();

		// add the namespace prefixes
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		model.setNsPrefix("foaf", FOAF.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());
		
		final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirement
				.getSpecialisations();
		// The rm_property prefix is omitted for RR11 reporting resources; unlike the collection
		// model, an LQE-only requirement still gets the prefix.
		if ((specialisations == null)
				|| (!specialisations
						.contains(OslcV2Resource.Specialisation.REPORTING_RR11))) {
			model.setNsPrefix("rm_property",
					rmPropertyUri);
		}

		// set the Requirement resource
		Resource requirement = RdfUtils.createEscapedUri(model,
				oslcRequirement.getRdfAboutUrl());
		requirement.addProperty(RDF.type, OslcV2Rm.Requirement);

		setRmRequirementAttributes(requirement, oslcRequirement);
		setRmDoorsAttributesForRequirement(model, rmPropertyUri, requirement,
				oslcRequirement, shape);
		// only add rm:softDeleted property if resource is deleted
		if (oslcRequirement.isSoftDeleted()) {
			requirement.addProperty(Rm.softDeleted, model.createTypedLiteral(
					oslcRequirement.isSoftDeleted(), XSDDatatype.XSDboolean));
		}
		setRequirementPicture(model, requirement, oslcRequirement);

		// With no shape the link predicate filter stays null and all link types are emitted.
		Set<String> linkTypePredicateUris = null;
		if (shape != null) {
			linkTypePredicateUris = shape.getRequirementLinkTypePredicateUris();
		}
		// set the link URLs
		Collection<OslcLinkTypeGroup> internalLinks = oslcRequirement
				.getInternalLinks();
		// Internal and external links are added with the same filter into the same resource.
		setOslcLinks(model, requirement, internalLinks, linkTypePredicateUris);
		Collection<OslcLinkTypeGroup> externalLinks = oslcRequirement
				.getExternalLinks();
		setOslcLinks(model, requirement, externalLinks, linkTypePredicateUris);

		// Handle any ACP URI information if present
		setAcpUri(model, requirement, oslcRequirement.getAcpUri());

		return model;
	}

	/**
	 * The Requirement's object Graphic, if present, is rendered as XHTML
	 * referencing doorsattachment.
	 * 
	 * @param model
	 *            - the model to add properties to
	 * @param requirement
	 *            - The Requirement being parsed
	 */
	private void setRequirementPicture(Model model, Resource requirement,
			OslcV2Requirement oslcRequirement) {
		DrmlValue pictureRef = oslcRequirement.getPictureDrmlValue();
		if (pictureRef != null) {
			DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl
					.getInstance();
			String baseUri = databaseConfiguration.getDwaUri();
			DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
					DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS, baseUri,
					"/doorsattachment", AttachmentVariant.IMAGE, null);
			conversionContext.setCurrentObject(oslcRequirement.getGuid());
			DrmlToXhtmlOslcConverter converter = new DrmlToXhtmlOslcConverter(
					conversionContext);
			String rawXhtmlValue = converter.transform(pictureRef);
			String xhtmlValue = converter.stripDivTags(rawXhtmlValue);
			OslcResourceProperty oslcResourceProperty = new OslcResourcePropertyImpl(
					Rm.picture.getURI(), xhtmlValue);
			OslcV2RdfUtils.addRdfProperty(model, requirement, oslcResourceProperty);
		}
	}

	/**
	 * Set the Requirement resource DOORS attributes this includes the dynamic
	 * attributes associated with the parent module of the Requirement resource
	 * 
	 * @param model
	 *            - the model to add properties to
	 * @param resource
	 *            - the resource to add the DOORS attribute properties to
	 * @param oslcRequirement
	 *            - the Requirement itself
	 */
	private void setRmDoorsAttributesForRequirement(
			final Model model, final String rmPropertyUri,
			final Resource resource, final OslcV2Requirement oslcRequirement,
			final Shapes shape) {
		Map<String, String> attributeUriMap = null;
		Set<String> predicateUris = null;
		Collection<AttributeDefinition> overrideAttrDefs = null;
		// A shape turns on filtering: only attributes whose predicate URI is a key of the shape's
		// URI map are emitted, and the rest are skipped.
		if (shape != null) {
			attributeUriMap = shape.getRequirementUriMap();
			predicateUris = attributeUriMap.keySet();
			overrideAttrDefs = shape.getRequirementAttrDefs();
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem
						.trace(getClass(), "Using predicate uri list <{0}>",
								attributeUriMap.keySet().toString());
			}
		}
		AttributeValueList attributeValueList = oslcRequirement
				.getAttributeList();
		Collection<AttributeValue> attributeValues = attributeValueList
				.getValues();
		for (final AttributeValue attributeValue : attributeValues) {
			String predicateUri = attributeValue.getPredicateUri();
			// Every attribute value must carry a predicate URI; one missing value fails the whole
			// model.
			if (predicateUri == null) {
				LogSystem.error(getClass(),
						"The predicate uri for attribute value <{0}> is null.",
						attributeValue.getDisplayName());
				throw new OslcException(OslcException.Reason.INVALID_PROPERTY,
						attributeValue.getDisplayName());
			}
			// attribute filtering support.
			if ((predicateUris != null)
					&& (!predicateUris.contains(predicateUri))) {
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem.trace(getClass(),
							"Skipping attribute predicate uri <{0}>",
							predicateUri);
				}
				continue;
			} else if ((predicateUris != null)
					&& (predicateUris.contains(predicateUri))) {
				// replace plain predicate with the expanded predicate name
				// from the shape's uri map.
				final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirement
						.getSpecialisations();
				// The predicate is replaced by the shape's expanded URI only for reporting (RR11
				// or LQE) resources; other resources keep the plain predicate even when listed.
				if ((specialisations != null)
						&& (specialisations
								.contains(OslcV2Resource.Specialisation.REPORTING_RR11) || specialisations
								.contains(OslcV2Resource.Specialisation.REPORTING_LQE))) {
					// The trace below logs the already replaced predicate URI, not the original
					// one.
					predicateUri = attributeUriMap.get(predicateUri);
					if (LogSystem.isTraceEnabled(getClass())) {
						LogSystem.trace(getClass(),
								"Replacing predicate uri <{0}> with <{1}>",
								predicateUri, attributeValue.getUri());
					}
				}
			}
			Property property = model.createProperty(predicateUri);
			Collection<String> values = new ArrayList<String>();
			try {
				values = OslcV2AttributeValueRenderer
						.getAttributeValueAsCollection(
								OslcV2AttributeValueRenderer.RenderType.XHTML,
								attributeValue, oslcRequirement.getGuid());

			} catch (final Exception e) {
				LogSystem
						.warn(AbstractOslcRdfResourceGenerator.class,
								"Unable to retreive the value for the Doors attribute: <{0}>",
								attributeValue.getDisplayName());
				throw new OslcException(
						OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						attributeValue.getDisplayName());
			}
			// An attribute with no rendered values still produces one empty property, so it
			// appears in the output with a blank value instead of being omitted.
			if (values.size() == 0) {
				// add a blank property to generate blank string values in the
				// RDF/XML
				values.add("");
			}
			// A multi-valued attribute becomes one statement per value on the same property.
			for (final String value : values) {

				OslcV2RdfUtils.addRdfProperty(attributeValue, value, model, resource,
						property, oslcRequirement.getKind(),
						oslcRequirement.getSpecialisations(), overrideAttrDefs);
			}
		}
	}

	/**
	 * Set the Requirement Collection resource DOORS attributes this includes
	 * the dynamic attributes associated with the parent module of the
	 * Requirement resource
	 * 
	 * @param model
	 *            - the model to add properties to
	 * @param resource
	 *            - the resource to add the DOORS attribute properties to
	 * @param oslcRequirementCollection
	 *            - the Requirement Collection itself
	 */
	private void setRmDoorsAttributesForRequirementCollection(
			final Model model, final String rmPropertyUri,
			final Resource resource,
			final OslcV2RequirementCollection oslcRequirementCollection,
			final Shapes shape) {
		Map<String, String> attributeUriMap = null;
		Set<String> predicateUris = null;
		Collection<AttributeDefinition> overrideAttrDefs = null;
		if (shape != null) {
			attributeUriMap = shape.getRequirementCollectionUriMap();
			predicateUris = attributeUriMap.keySet();
			overrideAttrDefs = shape.getRequirementCollectionAttrDefs();
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem
						.trace(getClass(), "Using predicate uri list <{0}>",
								attributeUriMap.keySet().toString());
			}
		}
		AttributeValueList attributeValueList = oslcRequirementCollection
				.getAttributeList();
		Collection<AttributeValue> attributeValues = attributeValueList
				.getValues();
		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementCollectionAttributeMapping();
				
		for (final AttributeValue attributeValue : attributeValues) {
			String predicateUri = attributeValue.getPredicateUri();
			if (predicateUri == null) {
				LogSystem.error(getClass(),
						"The predicate uri for attribute value <{0}> is null.",
						attributeValue.getDisplayName());
				throw new OslcException(OslcException.Reason.INVALID_PROPERTY,
						attributeValue.getDisplayName());
			}

			// attribute filtering support.
			if ((predicateUris != null)
					&& (!predicateUris.contains(predicateUri))) {
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem.trace(getClass(),
							"Skipping attribute predicate uri <{0}>",
							predicateUri);
				}
				continue;
			} else if ((predicateUris != null)
					&& (predicateUris.contains(predicateUri))) {
				// replace plain predicate with the expanded predicate name
				// from the shape's uri map.
				final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirementCollection
						.getSpecialisations();
				if ((specialisations != null)
						&& (specialisations
								.contains(OslcV2Resource.Specialisation.REPORTING_RR11) || specialisations
								.contains(OslcV2Resource.Specialisation.REPORTING_LQE))) {
					predicateUri = attributeUriMap.get(predicateUri);
					if (LogSystem.isTraceEnabled(getClass())) {
						LogSystem.trace(getClass(),
								"Replacing predicate uri <{0}> with <{1}>",
								predicateUri, attributeValue.getUri());
					}
				}
			}
			Property property = model.createProperty(predicateUri);
			Collection<String> values = new ArrayList<String>();
			try {
				// For the "Description" attribute, use the view description
				// when one is present.
				String displayName = attributeValue.getDisplayName();
				// For the description attribute the view description, when present, replaces the
				// stored value and is XML escaped here instead of being rendered.
				if ((displayName.equalsIgnoreCase(
						oslcV2RmAttributeMappings.getDisplayName("DESCRIPTION")))
						&& (oslcRequirementCollection.getViewDescription() != null)
					) {
						String unescapedViewDescription = oslcRequirementCollection.getViewDescription();
						String escapedViewDescription = StringEscapeUtils.escapeXml(unescapedViewDescription);
						values.add(escapedViewDescription);
				} else {
					values = OslcV2AttributeValueRenderer
							.getAttributeValueAsCollection(
									OslcV2AttributeValueRenderer.RenderType.XHTML,
									attributeValue,
									oslcRequirementCollection.getGuid());
				}
			} catch (final Exception e) {
				LogSystem
						.warn(AbstractOslcRdfResourceGenerator.class,
								"Unable to retreive the value for the Doors attribute: <{0}>",
								attributeValue.getDisplayName());
				throw new OslcException(
						OslcException.Reason.INVALID_DOCUMENT_PROPERTY,
						attributeValue.getDisplayName());
			}
			if (values.size() == 0) {
				// add a blank property to generate blank string values in the
				// RDF/XML
				values.add("");
			}
			for (final String value : values) {

				OslcV2RdfUtils.addRdfProperty(attributeValue, value, model, resource,
						property, oslcRequirementCollection.getKind(),
						oslcRequirementCollection.getSpecialisations(),
						overrideAttrDefs);
			}
		}

	}

	/**
	 * Generates an RDF/XML model for a Requirement Collection resource
	 * 
	 * @param oslcRequirementCollection
	 *            - the Requirement Collection resource to convert
	 * @return object representing the RDF/XML model for the Requirement
	 *         Collection resource
	 */
	public Model getRequirementCollectionModel(
			OslcV2RequirementCollection oslcRequirementCollection,
			Shapes shape, boolean avoidFormatChanges) {
		String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),
				oslcRequirementCollection.getModuleUri());
		Model model = ModelFactory.createDefaultModel();

		// add the namespace prefixes
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		model.setNsPrefix("foaf", FOAF.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());
		final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirementCollection
				.getSpecialisations();
		// The rm_property prefix is set only when neither RR11 nor LQE reporting is requested.
		if ((specialisations == null)
				|| ((!specialisations
						.contains(OslcV2Resource.Specialisation.REPORTING_RR11) && (!specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE))))) {
			model.setNsPrefix("rm_property",
					rmPropertyUri);
		}

		// set the Requirement Collection resource
		Resource requirementCollection = RdfUtils.createEscapedUri(model,
				oslcRequirementCollection.getRdfAboutUrl());
		requirementCollection.addProperty(RDF.type, OslcV2Rm.RequirementCollection);

		// sets the rm:uses links to the resources.
		setRmRequirementCollectionLinks(model, requirementCollection,
				oslcRequirementCollection.getRequirementURLs());

		// DOORS attributes are added before the OSLC core attributes, so both kinds end up on the
		// same resource.
		setRmDoorsAttributesForRequirementCollection(model, rmPropertyUri,
				requirementCollection, oslcRequirementCollection, shape);
		setRmRequirementCollectionAttributes(requirementCollection,
				oslcRequirementCollection);

		Set<String> linkTypePredicateUris = null;
		if (shape != null) {
			linkTypePredicateUris = shape
					.getRequirementCollectionLinkTypePredicateUris();
		}

		// set the link URLs
		Collection<OslcLinkTypeGroup> externalLinks = oslcRequirementCollection
				.getExternalLinks();
		setOslcLinks(model, requirementCollection, externalLinks,
				linkTypePredicateUris);

		// Handle any ACP URI information if present
		setAcpUri(model, requirementCollection,
				oslcRequirementCollection.getAcpUri());

		String projectUri = oslcRequirementCollection.getProjectUri();
		// isPartOf is added only for a valid project URI; an invalid or null one is silently left
		// out.
		if (UriUtils.isValidUri(projectUri)) {
			requirementCollection.addProperty(OslcDCTerms.isPartOf,
					RdfUtils.createEscapedUri(model, projectUri));
		}

		// Conditionally expose Requirement Collection Doors Project
		// details depending on the avoidFormatChanges setting.
		if (!avoidFormatChanges) {
			setDoorsModuleTypeForRequirementCollection(model,
					requirementCollection, oslcRequirementCollection);
		} else if (LogSystem.isTraceEnabled(getClass())) {
			LogSystem
					.trace(getClass(),
					"Skipping adding Doors Project details which may modify the requirement collections serialised data format for uri <{0}>.",
					oslcRequirementCollection.getRdfAboutUrl());
		}

		return model;
	}

	private void setDoorsModuleTypeForRequirementCollection(Model model,
			Resource requirementCollection,
			OslcV2RequirementCollection oslcRequirementCollection) {
		String rmAppliedViewTypeUri = oslcRequirementCollection
				.getRmAppliedViewTypeUri();
		// A collection counts as a view only when it has a view GUID; only then is isAppliedViewOf
		// pointed at the module URI.
		final boolean isView = oslcRequirementCollection.getViewGuid() != null;
		final String isAppliedViewOf = isView ? oslcRequirementCollection
				.getModuleUri() : null;
		if (rmAppliedViewTypeUri != null) {
			requirementCollection.addProperty(RDF.type,
					RdfUtils.createEscapedUri(model, rmAppliedViewTypeUri));
		}
		if (isAppliedViewOf != null) {
			requirementCollection.addProperty(Rm.isAppliedViewOf,
					RdfUtils.createEscapedUri(model, isAppliedViewOf));
		}
	}

	/**
	 * @see AbstractOslcRdfResourceGenerator#getRequirementAttributeMapping()
	 */
	public RdfAttributeMapping getRequirementAttributeMapping() {
		final RdfAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();
		return oslcV2RmAttributeMappings;
	}

	/**
	 * @see AbstractOslcRdfResourceGenerator#getRequirementCollectionAttributeMapping()
	 */
	public RdfAttributeMapping getRequirementCollectionAttributeMapping() {
		final RdfAttributeMapping oslcV2RmCollectionAttributeMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		return oslcV2RmCollectionAttributeMappings;
	}
	
	protected void setRmRequirementAttributes(Resource requirement,
			OslcV2Requirement oslcRequirement) {
		AttributeValueList attributeValueList = oslcRequirement
				.getAttributeList();
		String resourceShapeUri = oslcRequirement.getResourceShapeUri();
		String serviceProviderUri = oslcRequirement.getServiceProviderUri();

		OslcV2RmRequirementAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();

		Model model = requirement.getModel();
		requirement.addProperty(OslcCore.instanceShape,
				RdfUtils.createEscapedUri(model, resourceShapeUri));
		requirement.addProperty(OslcCore.serviceProvider,
				RdfUtils.createEscapedUri(model, serviceProviderUri));

		// Identifier, created and modified are rendered as plain text and typed; created and
		// modified must render as valid xsd:dateTime text.
		requirement.addProperty(
				OslcDCTerms.identifier,
				RdfUtils.createEscapedLiteral(
						model,
						OslcV2RdfUtils
						.getAttributeValueAsString(
										OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
										attributeValueList,
										oslcV2RmAttributeMappings.getDisplayName("IDENTIFIER"),
										oslcRequirement.getGuid()),
						XSDDatatype.XSDstring));

		OslcV2RdfUtils.addPersonResourceToResource(requirement,
				OslcDCTerms.contributor,
				oslcRequirement.getLastModifiedByUserRecord());

		requirement.addProperty(
				OslcDCTerms.created,
				RdfUtils.createEscapedLiteral(
						model,
						OslcV2RdfUtils
						.getAttributeValueAsString(
										OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
										attributeValueList,
										oslcV2RmAttributeMappings.getDisplayName("CREATED_ON"),
										oslcRequirement.getGuid()),
						XSDDatatype.XSDdateTime));

		OslcV2RdfUtils.addPersonResourceToResource(requirement,
				OslcDCTerms.creator, oslcRequirement.getCreatedByUserRecord());

		requirement.addProperty(
				OslcDCTerms.modified,
				RdfUtils.createEscapedLiteral(
						model,
						OslcV2RdfUtils
						.getAttributeValueAsString(
										OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
										attributeValueList,
										oslcV2RmAttributeMappings.getDisplayName("LAST_MODIFIED_ON"),
										oslcRequirement.getGuid()),
						XSDDatatype.XSDdateTime));

		requirement.addProperty(
				OslcDCTerms.description,
				RdfUtils.createEscapedLiteral(
						model,
						OslcV2RdfUtils
								.getAttributeValueAsString(
										OslcV2AttributeValueRenderer.RenderType.XHTML,
										attributeValueList,
										oslcV2RmAttributeMappings.getDisplayName("DESCRIPTION"),
										oslcRequirement.getGuid())));

		// The module prefix is rendered as plain text with no object GUID before being joined with
		// the absolute number.
		String drmlPrefix = OslcV2AttributeValueRenderer
				.getAttributeValueAsString(
						OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
						oslcRequirement.getPrefix(), null);
		String title = getTitleForRequirementAsXhtmlWithoutMarkup(
				oslcRequirement.getAttributeList(), drmlPrefix,
				oslcRequirement.getGuid());
		requirement.addProperty(OslcDCTerms.title,
				RdfUtils.createEscapedLiteral(model, title));

		String shortTitle = getRequirementShortTitle(
				oslcRequirement.getAttributeList(), drmlPrefix);
		requirement.addProperty(OslcCore.shortTitle,
				RdfUtils.createEscapedLiteral(model, shortTitle));
	}
	
	/**
	 * The absolute number of the requirement, prefixed with the module prefix
	 * 
	 * @param attributeValueList
	 *            - the requirement attribute values
	 * @param prefix
	 *            - the module prefix
	 * @return the prefixed absolute number
	 */
	public String getRequirementShortTitle(
			AttributeValueList attributeValueList, String prefix) {
		AttributeValue absNo = attributeValueList
				.getAttributeValue("Absolute Number");
		String shortTitle = OslcV2AttributeValueRenderer.getPrefixedAbsNo(prefix,
				absNo);
		return shortTitle;
	}
	
	/**
	 *  Get the short title for the Requirement collection
	 * @param title     Requirement collection title
	 * 
	 * @return shortitle
	 */
	public String getRequirementCollectionShortTitle(String title) {
		final String SHORT_TITLE_ECLIPSE = "..."; //$NON-NLS-1$
		final int SHORT_TITLE_MAX_LENGTH = 50;
		if (title == null) {
			return "";
		}
		String shortTitle = title;
		// Titles over 50 characters are cut at the first space at or after position 50 and get
		// "..."; with no such space the whole title is kept and "..." is still appended, e.g. a
		// 60-character title with no spaces becomes 63 characters.
		if (shortTitle.length() > SHORT_TITLE_MAX_LENGTH) {
			int cutoff = shortTitle.indexOf(" ", SHORT_TITLE_MAX_LENGTH); //$NON-NLS-1$
			cutoff = (cutoff > 0) ? cutoff : shortTitle.length();
			shortTitle = shortTitle.substring(0, cutoff);
			shortTitle += SHORT_TITLE_ECLIPSE;
		}
		return shortTitle;
	}

	/**
	 * Get the title for the requirement object
	 * 
	 * @param renderType
	 *            - The expected render type
	 * @param requirementGuid
	 *            the requirement GUID
	 * @return The correct title for the requirement object.<Prefix>
	 *         <AbsoluteNumber>: <Object Text>
	 */
	public String getTitleForRequirement(RmCore rmCore, OslcV2AttributeValueRenderer.RenderType renderType,
			Guid requirementGuid) {
		AttributeValueList objectAttrs = rmCore
				.getAllAttributeValues(requirementGuid);
		Guid documentGuid = rmCore.getContainingDocument(requirementGuid);
		AttributeValueList documentAttrs = rmCore.getAllAttributeValues(documentGuid);
		AttributeValue prefix = documentAttrs
				.getAttributeValue("Prefix");
		String drmlPrefix = OslcV2AttributeValueRenderer
				.getAttributeValueAsString(
						OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
						prefix, null);
		String title = "";

		switch (renderType) {
		case XHTML_WITHOUT_MARKUP:
			// this is to fit the case <dct:title rdf:parseType="Literal">
			title = getTitleForRequirementAsXhtmlWithoutMarkup(objectAttrs,
					drmlPrefix, requirementGuid);
			break;
		default:
			// this is to fit the case <dct:title> elements
			title = getTitleForRequirementAsPlainText(objectAttrs, drmlPrefix,
					requirementGuid);
			break;
		}
		return title;
	}

	/**
	 * plain text prefixed absolute number + title, object text or short text
	 * 
	 * @param attributeValueList
	 *            - the requirement attribute values
	 * @param prefix
	 *            - the module prefix
	 * @param objectGuid
	 *            - the requirement GUID
	 * @return the plain text title
	 */
	public String getTitleForRequirementAsPlainText(
			AttributeValueList attributeValueList, String prefix,
			Guid objectGuid) {
		String xhtmlTitle = getTitleForRequirementAsXhtmlWithoutMarkup(attributeValueList, prefix, objectGuid);
		// unescape the HTML entities produced by the XHTML rendering
		String plainTextTitle = StringEscapeUtils.unescapeHtml4(xhtmlTitle);
		return plainTextTitle;
	}
	

	public String getTitleForRequirementAsXhtmlWithoutMarkup(
			AttributeValueList attributeValueList, String prefix,
			Guid objectGuid) {
		final String TITLE_ECLIPSE = "..."; //$NON-NLS-1$

		OslcV2RmRequirementAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();

		AttributeValue absNo = attributeValueList
				.getAttributeValue("Absolute Number");
		String objectId = OslcV2AttributeValueRenderer.getPrefixedAbsNo(prefix,
				absNo);
		String titleText = OslcV2RdfUtils
				.getAttributeValueAsString(
						OslcV2AttributeValueRenderer.RenderType.XHTML_WITHOUT_MARKUP,
						attributeValueList,
						oslcV2RmAttributeMappings
								.getDisplayName("TITLE"),
						objectGuid);
		// Title falls back to Object Text, then to Object Short Text, each used only when the
		// previous one is null or blank.
		if ((titleText == null) || (titleText.trim().length() == 0)) {
			// 2 back up property for Title (if no TITLE) - Object Text
			titleText = OslcV2RdfUtils.getAttributeValueAsString(
					OslcV2AttributeValueRenderer.RenderType.XHTML_WITHOUT_MARKUP,
					attributeValueList, "Object Text",
					objectGuid);
			if ((titleText == null) || (titleText.trim().length() == 0)) {
				// 3 back up property for Title (if no Object Text) - Object
				// Short Text
				titleText = OslcV2RdfUtils.getAttributeValueAsString(
						OslcV2AttributeValueRenderer.RenderType.XHTML_WITHOUT_MARKUP,
						attributeValueList, "Object Short Text",
						objectGuid);

			}
		}
		// Truncate the Title up to configured max. length of characters end at
		// the next word (do not end in the middle of a word)
		if (titleText != null) {
			final int TITLE_MAX_LENGTH;
			Configuration configurationSystem = ConfigurationImpl.getInstance();
			int maxTitleSize = configurationSystem
					.getIntegerProperty(ConfigurationDefinition.IntegerProperty.DCTERMS_TITLE_TRUNCATION_LIMIT);
			// A configured limit of 0 disables truncation.
			if (0 == maxTitleSize) {
				// a limit of 0 means no truncation
				TITLE_MAX_LENGTH = Integer.MAX_VALUE;
			} else {
				TITLE_MAX_LENGTH = maxTitleSize;
			}
			
			// The length check uses the trimmed text, but the cut is at the first space at or
			// after the limit in the untrimmed text; with no later space the full text is kept and
			// "..." is still appended.
			if (titleText.trim().length() > TITLE_MAX_LENGTH) {
				int cutoff = titleText.indexOf(" ", TITLE_MAX_LENGTH); //$NON-NLS-1$
				cutoff = (cutoff > 0) ? cutoff : titleText.length();
				titleText = titleText.substring(0, cutoff);
				titleText += TITLE_ECLIPSE;
			}
		}
		String title = objectId + ":"; //$NON-NLS-1$
		// The title is always "<objectId>:" and the text is appended after a space only when it
		// has non-blank content, e.g. "REQ-12: Brake shall engage" or just "REQ-12:".
		title = StringUtils.hasText(titleText) ? title + " " + titleText : title; //$NON-NLS-1$
		return title;
	}

	/**
	 * Get the title for the requirement collection object
	 * 
	 * @param attributeValueList
	 *            - The requirement collection attribute values
	 * @param viewDisplayName
	 *            - The RM view display name for the requirement collection
	 * @param docGuid
	 *            the requirement collection GUID
	 * @return The correct title for the requirement collection object.
	 *         <Title>: <View Display Name>
	 */
	public String getTitleForRequirementCollectionAsPlainText(
			AttributeValueList attributeValueList, String viewDisplayName,
			Guid docGuid) {
		String xhtmlTitle = getTitleForRequirementCollectionAsXhtmlWithoutMarkup(
				attributeValueList, viewDisplayName, docGuid);
		String plainTextTitle = StringEscapeUtils.unescapeHtml4(xhtmlTitle);
		return plainTextTitle;
	}

	public String getTitleForRequirementCollectionAsXhtmlWithoutMarkup(
			AttributeValueList attributeValueList, String viewDisplayName,
			Guid docGuid) {

		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		String title = OslcV2RdfUtils.getAttributeValueAsString(
				OslcV2AttributeValueRenderer.RenderType.XHTML_WITHOUT_MARKUP,
				attributeValueList,
				oslcV2RmAttributeCollectionMappings.getDisplayName("TITLE"),
				docGuid);
		// The view name is appended after ": " only when it has text, e.g. "Spec" plus view
		// "Draft" gives "Spec: Draft".
		title = StringUtils.hasText(viewDisplayName) ? title + ": " + viewDisplayName : title; //$NON-NLS-1$

		return title;
	}

	protected void setRmRequirementCollectionAttributes(
			Resource requirementCollection,
			OslcV2RequirementCollection oslcRequirementCollection) {
		String viewDisplayName = oslcRequirementCollection.getDisplayName();
		String viewDescription = oslcRequirementCollection.getViewDescription();
		AttributeValueList attributeValueList = oslcRequirementCollection
				.getAttributeList();
		String resourceShapeUri = oslcRequirementCollection.getResourceShapeUri();
		String serviceProviderUri = oslcRequirementCollection
				.getServiceProviderUri();

		// Only a view description with text is HTML escaped; a null one selects the stored
		// description attribute below.
		viewDescription = (StringUtils.hasText(viewDescription)) ? StringEscapeUtils
				.escapeHtml4(viewDescription) : viewDescription;
		OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		Model model = requirementCollection.getModel();
		Resource resourceShapeUriResource = RdfUtils.createEscapedUri(model,
				resourceShapeUri);
		requirementCollection.addProperty(OslcCore.instanceShape,
				resourceShapeUriResource);
		Resource serviceProviderUriResource = RdfUtils.createEscapedUri(model,
				serviceProviderUri);
		requirementCollection.addProperty(OslcCore.serviceProvider,
				serviceProviderUriResource);

		OslcV2RdfUtils.addPersonResourceToResource(requirementCollection,
				OslcDCTerms.contributor,
				oslcRequirementCollection.getLastModifiedByUserRecord());

		requirementCollection.addProperty(
				OslcDCTerms.created,
				model.createTypedLiteral(
						OslcV2RdfUtils
						.getAttributeValueAsString(
										OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
										attributeValueList,
										oslcV2RmAttributeCollectionMappings.getDisplayName("CREATED_ON"),
										oslcRequirementCollection.getGuid()),
						XSDDatatype.XSDdateTime));

		OslcV2RdfUtils.addPersonResourceToResource(requirementCollection,
				OslcDCTerms.creator,
				oslcRequirementCollection.getCreatedByUserRecord());

		requirementCollection.addProperty(
				OslcDCTerms.modified,
				model.createTypedLiteral(
						OslcV2RdfUtils
						.getAttributeValueAsString(
										OslcV2AttributeValueRenderer.RenderType.PLAIN_TEXT,
										attributeValueList,
										oslcV2RmAttributeCollectionMappings.getDisplayName("LAST_MODIFIED_ON"),
										oslcRequirementCollection.getGuid()),
						XSDDatatype.XSDdateTime));

		// Escaping shall be handled at the RdfUtils level
		String title = getTitleForRequirementCollectionAsXhtmlWithoutMarkup(
				oslcRequirementCollection.getAttributeList(), viewDisplayName,
				oslcRequirementCollection.getGuid());
		requirementCollection.addProperty(OslcDCTerms.title,
				RdfUtils.createEscapedLiteral(model, title, XSDDatatype.XSDstring));

		// The short title is derived from the full title, view name included, so it may be cut
		// inside the view name.
		String shortTitle = getRequirementCollectionShortTitle (title);
		requirementCollection.addProperty(OslcCore.shortTitle,
				RdfUtils.createEscapedLiteral(model, shortTitle, XSDDatatype.XSDstring));
		
		// Escaping shall be handled at the RdfUtils level
		if (viewDescription == null) {
			requirementCollection.addProperty(
					OslcDCTerms.description,
					RdfUtils.createEscapedLiteral(
							model,
							OslcV2RdfUtils
									.getAttributeValueAsString(
											OslcV2AttributeValueRenderer.RenderType.XHTML,
											attributeValueList,
											oslcV2RmAttributeCollectionMappings.getDisplayName("DESCRIPTION"),
											oslcRequirementCollection.getGuid())));
		} else {
			requirementCollection.addProperty(OslcDCTerms.description,
					RdfUtils.createEscapedLiteral(model, viewDescription));
		}
	}

	protected void setRmRequirementCollectionLinks(Model model,
			Resource requirementCollection, Set<String> requirementLinks) {
		if (requirementLinks != null) {
			for (String uri : requirementLinks) {
				requirementCollection.addProperty(OslcV2Rm.uses,
						RdfUtils.createEscapedUri(model, uri));
			}
		}
	}

	/**
	 * Map of dynamic attribute properties and values for a Requirement or
	 * Requirement Collection resource; currently always empty
	 * 
	 * @param model
	 *            - RDF/XML model
	 * @return - an empty map of attribute names (properties) to values
	 */
	public Map<String, String> getRmDoorsAttributes(Model model) {
		Map<String, String> doorsAttributesWithValues = new HashMap<String, String>();
		return doorsAttributesWithValues;
	}

	/**
	 * Generates an RDF/XML model for a DxlServiceInput resource
	 * 
	 * @param rdfXml
	 *            - the RDF/XML string representing the DxlService input
	 * @return object representing the RDF/XML model for the DxlService input
	 */
	public Model getDxlServiceInputModel(String rdfXml) {

		Model dxlServiceRequestModel = null;
		try {

			dxlServiceRequestModel = ModelFactory.createDefaultModel();

			// The body is encoded as UTF-8 and parsed as RDF/XML with an empty base URI, so
			// relative URIs in it are not resolved against the request.
			InputStream is = new ByteArrayInputStream(rdfXml.getBytes("UTF-8"));
			// using the RDF XML reader
			dxlServiceRequestModel.read(is, "");
			return dxlServiceRequestModel;

		} catch (UnsupportedEncodingException e) {
			LogSystem.error(OslcV2RdfResourceGenerator.class,
					"Unable to handle encoding for rdf xml <{0}>", rdfXml);
			throw new InternalException(
					InternalException.Reason.XML_COMMAND_GENERATION_ERROR, e);
		}

	}

	/**
	 * Generates an RDF/XML model for a DxlServiceResult resource
	 * 
	 * @param rdfAboutUrl
	 *            - the about URL for the resource
	 * @param resultString
	 *            - the result string (XML) returned from the DXL script
	 *            execution
	 * @return object representing the RDF/XML model for the DxlService result
	 */
	public Model getDxlServiceResultModel(String rdfAboutUrl, String resultString) {

		Model model = ModelFactory.createDefaultModel();

		// add the namespace prefixes
		model.setNsPrefix(DoorsV2.getNsPrefix(), DoorsV2.getURI());

		// set the DxlService Result resource
		Resource resource = RdfUtils.createEscapedUri(model, rdfAboutUrl);
		resource.addProperty(RDF.type, DoorsV2.DxlServiceResult);
		resource.addProperty(DoorsV2.result,
				RdfUtils.createEscapedLiteral(model, resultString));
		return model;
	}

	/**
	 * Generates an RDF/XML model for a DxlServiceHelp resource
	 * 
	 * @param rdfAboutUrl
	 *            - the about URL for the resource
	 * @param helpString
	 *            - the help string for the DXL script
	 * @return object representing the RDF/XML model for the DxlService help
	 */
	public Model getDxlServiceHelpModel(String rdfAboutUrl, String helpString) {

		Model model = ModelFactory.createDefaultModel();

		// add the namespace prefixes
		model.setNsPrefix(DoorsV2.getNsPrefix(), DoorsV2.getURI());

		// set the DxlService Result resource
		Resource resource = RdfUtils.createEscapedUri(model, rdfAboutUrl);
		// The help model is typed as a DxlServiceResult too; only the help property tells it apart
		// from a result.
		resource.addProperty(RDF.type, DoorsV2.DxlServiceResult);
		resource.addProperty(DoorsV2.help,
				RdfUtils.createEscapedLiteral(model, helpString));
		return model;
	}

	/**
	 * Using the attribute definition check ValueType.MultiSelect is true.
	 * 
	 * @param attrDef
	 *            - the given AttributeDefinition
	 * @return true if MultiSelect false if SingleSelect or Default
	 */
	private boolean isMultiEnum(AttributeDefinition attrDef) {
		boolean isMultiEnum = false;
		ValueType attrDefValueType = RmVoBuilderUtils.makeValueType(attrDef);
		ValueTypeImpl.Constraint<?>[] constraints = attrDefValueType.getConstraints();
		// The attribute is multi-valued only when one of its constraints is a multi-value
		// enumeration; no enumeration constraint means single-select.
		for (ValueTypeImpl.Constraint<?> constraint : constraints) {
			if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
				ValueTypeImpl.EnumerationConstraint enumConstraint = (ValueTypeImpl.EnumerationConstraint) constraint;
				if (enumConstraint.isMultiValue()) {
					isMultiEnum = true;
					break;
				}
			}
		}
		return isMultiEnum;
	}

	/**
	 * Iterate through the literal statements of the top level resource and
	 * remove those that cannot be edited by the user: statements whose
	 * predicate has no attribute definition, the last modified time, and
	 * attributes that are system maintained, layout dxl or attribute dxl.
	 * 
	 * @param model
	 *            - the given Model
	 * @param predicateToAttributeDefintionMapping
	 *            - predicate to attribute definition mapping
	 * @param topLevelResource
	 *            - top level resource
	 * @param rmPropertyUri
	 *            - property uri
	 */
	private void removeNonEditableAttributeTypes(final Model model,
			final RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping,
			final Resource topLevelResource, final String rmPropertyUri) {

		if (model == null) {
			return;
		}

		StmtIterator topLevelStmtIter = model.listStatements(null, RDF.type,
				topLevelResource);
		// Only the first subject typed as topLevelResource is filtered; any further subjects of
		// that type keep all their literal statements.
		if (topLevelStmtIter.hasNext()) {
			Statement topLevelStmt = topLevelStmtIter.next();
			Collection<Statement> stmtsToRemove = new ArrayList<Statement>();
			StmtIterator subStmtIter = topLevelStmt.getSubject()
					.listProperties();
			while (subStmtIter.hasNext()) {
				Statement subStmt = subStmtIter.next();
				// The rdf:type statement itself is kept; only the other properties of the subject
				// are candidates for removal.
				if (!topLevelStmt.equals(subStmt)) {
					// no change to resource literal cases
					if (subStmt.getObject().isLiteral()) {
						String predicateUri = subStmt.getPredicate().toString();
						AttributeDefinition attrDef = predicateToAttributeDefintionMapping
								.getAttrDefForPredicate(predicateUri);
						if (attrDef == null) {
							// Skip Predicate's that have no attribute definitions				
							stmtsToRemove.add(subStmt);
							continue;
						}
						// "Last Modified Time" cannot be edited
						if ( (attrDef.getDisplayName()).equals("Last Modified Time"))
						{ 
							stmtsToRemove.add(subStmt);
							continue;
						}
						
						// skip system attributes
						if (attrDef.isSystemMaintained()
								|| attrDef.isLayoutDxl()
								|| attrDef.isAttributeDxl()) {
							stmtsToRemove.add(subStmt);
						}
					}
				}
			}
			Iterator<Statement> stmtsToRemoveIterator = stmtsToRemove
					.iterator();
			while (stmtsToRemoveIterator.hasNext()) {
				Statement stmt = stmtsToRemoveIterator.next();
				model.remove(stmt);
			}

		}
	}

	/**
	 * Replace all enum values with their corresponding numeric indexes. The
	 * indexes are appended to the model as Strings. These values will be parsed
	 * into a value type of PropertyType.ENUMERATION when DxlService tries to
	 * map the incoming attribute values to a value type
	 * 
	 * @param model
	 *            - the given Model
	 * @param predicateToAttributeDefintionMapping
	 *            - PropertyToAttributeDefinition
	 * @param topLevelResource
	 *            - top level resource
	 * @param rmPropertyUri
	 *            - property uri
	 */
	private void convertEnumValuesToIndex(
			final Model model,
			final RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping,
			final Resource topLevelResource, final String rmPropertyUri) {

		if (model == null || predicateToAttributeDefintionMapping == null) {
			return;
		}

		StmtIterator topLevelStmtIter = model.listStatements(null, RDF.type,
				topLevelResource);
		// Each typed top-level subject gets its own index store and removal list, so enum values
		// of different subjects are never merged.
		while (topLevelStmtIter.hasNext()) {
			Statement topLevelStmt = topLevelStmtIter.next();
			KeyValueStore<Property, String> enumIndexMap = new KeyValueRdfPropertyStore();
			Collection<Statement> stmtsToRemove = new ArrayList<Statement>();
			StmtIterator subStmtIter = topLevelStmt.getSubject()
					.listProperties();
			while (subStmtIter.hasNext()) {
				Statement subStmt = subStmtIter.next();
				if (!topLevelStmt.equals(subStmt)) {
					String predicateName = subStmt.getPredicate().toString();
					AttributeDefinition attrDef = predicateToAttributeDefintionMapping
							.getAttrDefForPredicate(predicateName);
					if (attrDef != null
							&& attrDef.getFundamentalType() == AttributeDefinition.Type.ENUMERATION) {
						// true if MultiSelect is true false if SingleSelect or
						// Default
						boolean isMultiEnum = isMultiEnum(attrDef);

						// A single-select enum may carry only one value per property; a second
						// statement for the same predicate on one subject is rejected rather than
						// silently keeping one of them.
						if (isMultiEnum == false
								&& enumIndexMap.getValue(subStmt.getPredicate()) != null) {
							LogSystem
									.debug(getClass(),
											"Error attempting to write multiple values to the single enum type <{0}>",
											predicateName);
							throw new OslcException(
									OslcException.Reason.INVALID_PROPERTY,
									predicateName);
						}
						// convert boolean values to index value
						if (attrDef.getAttributeType().getDisplayName()
								.equals("Boolean")) {
							convertEnumBooleanToIndex(enumIndexMap,
									stmtsToRemove, topLevelStmt, subStmt,
									attrDef, rmPropertyUri);
						} else {
							// convert string values to index value
							convertEnumResourceUriToIndex(enumIndexMap, stmtsToRemove,
									topLevelStmt, subStmt, attrDef,
									rmPropertyUri);
						}
					}
				}
			}
			// remove the enum value statements from the model.
			Iterator<Statement> stmtsToRemoveIterator = stmtsToRemove.iterator();
			while (stmtsToRemoveIterator.hasNext()) {
				Statement stmt = stmtsToRemoveIterator.next();
				model.remove(stmt);
			}

			// put all enum indexes into a comma separated list and build
			// statements
			Collection<Property> enumProperties = enumIndexMap.getKeys();
			for (Property property : enumProperties) {
				Collection<String> indexes = enumIndexMap.getValues(property);
				StringBuilder enumIndexes = new StringBuilder();
				for (String index : indexes) {
					if (enumIndexes.length() > 0) {
						enumIndexes.append(",");
					}
					enumIndexes.append(index);
				}
				model.add(topLevelResource, property,
						model.createLiteral(enumIndexes.toString(), true));
			}
		}
	}

	/**
	 * Store the enum index (1 for false, 2 for true) of a boolean literal and
	 * mark its statement for removal.
	 */
	private void convertEnumBooleanToIndex(
			final KeyValueStore<Property, String> enumIndexMap,
			final Collection<Statement> stmtsToRemove,
			final Statement topLevelStmt, final Statement subStmt,
			final AttributeDefinition attrDef, String rmPropertyUri) {
		String predicateName = subStmt.getPredicate().toString();
		if (subStmt.getObject().isLiteral()) {
			// Get the Literal value for the property
			Literal literal = subStmt.getObject().asLiteral();
			// An empty boolean literal is ignored: it is neither converted nor removed, so it
			// stays in the model as it arrived.
			if (!literal.getString().equals("")) {
				// Only xsd:boolean typed literals are accepted; a plain or differently typed
				// literal such as "true" without datatype is rejected.
				if (literal.getDatatypeURI().equals(
						XSDDatatype.XSDboolean.getURI())) {
					// Boolean enums map false to index 1 and true to index 2, e.g. a literal
					// "true"^^xsd:boolean is stored as "2".
					final int FALSE = 1;
					final int TRUE = 2;
					boolean isTrue = literal.getBoolean();
					Integer enumIndex = isTrue ? TRUE : FALSE;

					enumIndexMap.addValue(subStmt.getPredicate(),
							enumIndex.toString());
					if (LogSystem.isDebugEnabled(getClass())) {
						LogSystem.trace(
								getClass(),
								"Temporarily removing enum statement <{0}> in <{1}>.  All enum <{2}> values will be inserted as indexes.",
								topLevelStmt, subStmt, subStmt.getPredicate());
					}
					stmtsToRemove.add(subStmt);
				} else {
					LogSystem
							.debug(getClass(),
									"Invalid data type <{0}> encountered when attempting to parse boolean literal <{1}>",
									literal.getDatatypeURI(), predicateName);
					throw new OslcException(OslcException.Reason.INVALID_PROPERTY,
							predicateName);
				}
			}
		} else {
			LogSystem.debug(getClass(),
					"Error attempting to parse boolean literal <{0}>",
					predicateName);
			throw new OslcException(OslcException.Reason.INVALID_PROPERTY, predicateName);
		}
	}

	/**
	 * Store the enum index of an enum value resource uri and mark its
	 * statement for removal.
	 */
	private void convertEnumResourceUriToIndex(
			final KeyValueStore<Property, String> enumIndexMap,
			final Collection<Statement> stmtsToRemove,
			final Statement topLevelStmt, final Statement subStmt,
			final AttributeDefinition attrDef, String rmPropertyUri) {
		String predicateName = subStmt.getPredicate().toString();
		if (subStmt.getObject().isURIResource()) {
			String enumeValuePredicateUri = subStmt.getObject().asResource()
					.getURI();
			List<String> enumValuePredicateUriList = attrDef
					.getEnumValuePredicateUriList(rmPropertyUri);
			Integer enumIndex = OslcV2AttributeValueRenderer.getEnumValueUriIndex(
					enumeValuePredicateUri, enumValuePredicateUriList);
			// getEnumValueUriIndex returns -1 when the URI is not in the definition's enum value
			// list; only a found index is stored and the statement removed.
			if (enumIndex > -1) {
				enumIndexMap.addValue(subStmt.getPredicate(),
						enumIndex.toString());
				if (LogSystem.isDebugEnabled(getClass())) {
					LogSystem
							.trace(getClass(),
									"Temporarily removing enum statement <{0}> in <{1}>.  All enum <{2}> values will be inserted as indexes.",
									topLevelStmt, subStmt,
									subStmt.getPredicate());
				}
				stmtsToRemove.add(subStmt);
			} else {
				// detect if the enum value uri is overridden by a preferred
				// enum value uri.
				String overriddenEnumValuePredicateUri = attrDef
						.getPreferredEnumValuePredicateUri(rmPropertyUri,
								enumeValuePredicateUri);
				if (overriddenEnumValuePredicateUri != null) {
					// an exception is thrown to inform the sender of the
					// preferred URI
					throw new OslcException(
							OslcException.Reason.OVERRIDDEN_PREDICATE_IN_QUERY,
							enumeValuePredicateUri,
							overriddenEnumValuePredicateUri);
				}
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem
							.trace(getClass(),
									"Unable to extract enum index for enum <{0}>.  Skipping.",
									predicateName);
				}
			}
		} else {
			// an empty literal means no enum value
			if (subStmt.getObject().asLiteral().getString().equals("")) {
				return;
			}
			LogSystem.debug(getClass(), "Error attempting to parse enum <{0}>",
					predicateName);
			throw new OslcException(OslcException.Reason.INVALID_PROPERTY, predicateName);
		}
	}

	/**
	 * Compare currently existing multi-enummerated values with new values
	 * 
	 * @param currentEnumValues
	 *            - The Collection of current enums
	 * @param newEnumValue
	 *            - Enum value to compare
	 * @return true if the Enum value selction exists and false if it does not
	 */
	private boolean compareEnumValue(Collection<String> currentEnumValues,
			String newEnumValue) {
		String TOKEN = ",";
		// An empty new value splits into one empty token, so it matches only a current collection
		// holding exactly one empty string.
		String[] attributeValues = newEnumValue.split(TOKEN);
		// Values are compared as sets split on commas, so order is ignored, e.g. current {"1","3"}
		// matches "3,1" but not "1" or "1,3,4".
		if (attributeValues.length != currentEnumValues.size()) {
			return false;
		}
		if (attributeValues.length > 0) {
			for (String singleValue : attributeValues) {
				if (!currentEnumValues.contains(singleValue)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compare currently existing attribute value with new value
	 * 
	 * @param attrValue
	 *            - The Attribute to update
	 * @param newAttrValAsDrmlString
	 *            - The new value to be updated
	 * @param resourceGuid
	 *            - The resource guid
	 * @return - returns true if there is a change in the attribute value to
	 *         update it
	 */
	private boolean isAttributeValueModified(AttributeDefinition attrDef, AttributeValue attrValue,
			String newAttrValAsDrmlString, Guid resourceGuid) {
		boolean isModified = true;
		if (attrDef.getFundamentalType() == AttributeDefinition.Type.ENUMERATION) {
			Collection<String> enumCurrentValues = OslcV2AttributeValueRenderer
					.getAttributeValueAsCollection(
							OslcV2AttributeValueRenderer.RenderType.DRML_COMPARISON,
							attrValue, resourceGuid);
			if (compareEnumValue(enumCurrentValues, newAttrValAsDrmlString)) {
				LogSystem
						.debug(getClass(),
								"No Change in attribute value. Skipping <{0}>.",
								attrDef.getDisplayName());
				isModified = false;
			}
		} else {
			String attrCurrentval = OslcV2AttributeValueRenderer
					.getAttributeValueAsString(
							OslcV2AttributeValueRenderer.RenderType.DRML_COMPARISON,
							attrValue, resourceGuid);
			// Non-enum values are compared as exact DRML strings; any whitespace or markup
			// difference counts as a modification.
			if (attrCurrentval.equals(newAttrValAsDrmlString)) {
				LogSystem
						.debug(getClass(),
								"No Change in attribute value. Skipping <{0}>.",
								attrDef.getDisplayName());
				isModified = false;
			}
		}
		return isModified;
	}

	/**
	 * Write an EditAttribute command for each modified, editable DOORS
	 * attribute literal in the model.
	 * 
	 * @param model
	 * @param writer
	 * @param resourceGuid
	 * @param moduleGuid
	 * @param rmCore
	 * @param rmPropertyUri
	 * @param attrDefs
	 * @param avl
	 * @param topLevelResource
	 * @throws XMLStreamException
	 */
	protected void createDOORSAttributeEditCommands(Model model,
			XMLStreamWriter writer, Guid resourceGuid, Guid moduleGuid,
			RmCore rmCore, String rmPropertyUri,
			Collection<AttributeDefinition> attrDefs, AttributeValueList avl,
			Resource topLevelResource) throws XMLStreamException {
		// With no model or no attribute definitions nothing is written, and the caller then
		// returns an empty command list for the attribute part.
		if ((model != null) && (attrDefs != null) && (attrDefs.size() != 0)) {
			RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping = new RdfAttributeDefinitionMapping(
					attrDefs, rmPropertyUri);
			// remove the statements that cannot be edited
			removeNonEditableAttributeTypes(model, predicateToAttributeDefintionMapping, topLevelResource, rmPropertyUri);

			// Extract enum index values and remove enum literals; enum
			// attributes are saved as indexes
			convertEnumValuesToIndex(model, predicateToAttributeDefintionMapping, topLevelResource, rmPropertyUri);

			// Iterates every statement in the model, not only those of the top-level resource; any
			// statement whose predicate maps to an attribute definition produces a command.
			StmtIterator iter = model.listStatements();
			while (iter.hasNext()) {
				Statement stmt = iter.nextStatement();
				// post create or post edit, we use the prop uri, not the name.
				String predicateUri = stmt.getPredicate().toString();
				AttributeDefinition attrDef = predicateToAttributeDefintionMapping
						.getAttrDefForPredicate(predicateUri);
				if (attrDef == null) {
					// skip attributes that have no attrDef
					continue;
				} else if (stmt.getPredicate().toString()
						.equals(predicateUri)) {
					String attrDefName = attrDef.getDisplayName();
					RDFNode res = stmt.getObject();
					if (res.isLiteral()) {
						String drmlValue = getLiteralValueAsDrmlString(stmt);
						// Without an attribute value list every mapped literal is written as an
						// edit, with no change detection and no permission check.
						if (avl != null) {
							AttributeValue attrValue = avl.getAttributeValue(attrDefName);
							if (attrValue == null) {
								LogSystem.debug(getClass(),
												"Skipping editing Doors attribute <{0}> because unable to find attribute definition for <{1}>.",
												stmt, attrDefName);
								continue;
							}
							
							// Unchanged values are skipped before the permission check, so a
							// read-only attribute sent back with its current value does not fail
							// the request.
							if (!isAttributeValueModified(attrDef, attrValue,
									drmlValue, resourceGuid)) {
								continue;
							}
							
							AttributeValuePermissions acl = attrValue.getUserPermissions();
							// A changed value for an attribute the user cannot modify aborts the
							// whole command list rather than skipping that attribute.
							if (!acl.isModifiable()) {
								LogSystem.debug(getClass(),
										"No Write Access for the attribute <{0}>.",
										attrDefName);
								throw new OslcException(
										OslcException.Reason.INVALID_PROPERTY_FOR_PUT,
										predicateUri);
							}
						}
						createAttributeEditCommand(writer, moduleGuid, rmCore, attrDefName, drmlValue);

					}
				} else {
					LogSystem.debug(getClass(),
							"Skipping editing Doors attribute <{0}>.", stmt);
				}
			}
		}
	}

	/**
	 * Return a String value of a given Literal, converting XML literal
	 * content to DRML.
	 * 
	 * @param stmt
	 * @return the literal value as a DRML string
	 */
	private String getLiteralValueAsDrmlString(Statement stmt) {
		Literal literal = stmt.getLiteral();
		String value = literal.getString();
		// DWA webservicesAPI does not recognize "\u00A0"
		// //\u00A0 is the unicode charater for &nbsp;
		value = RmEscapeUtils.decodeNbsp(value);
		RDFDatatype dataType = literal.getDatatype();
		// XML literals are wrapped in a single div before conversion so content with several
		// top-level elements or bare text forms one well-formed fragment.
		if (dataType instanceof XMLLiteralType) {
			XhtmlOslcToDrmlConverter converter = new XhtmlOslcToDrmlConverter();
			DrmlValue drmlValue = converter.transform("<div>" + value
					+ "</div>");
			value = drmlValue.getDrmlValueAsString();
		}
		return value;
	}

	/**
	 * @param writer
	 * @param moduleGuid
	 * @param rmCore
	 * @param attrDefString
	 * @param value
	 * @throws XMLStreamException
	 */
	protected void createAttributeEditCommand(final XMLStreamWriter writer,
			final Guid moduleGuid, final RmCore rmCore,
			final String attrDefString, final String value)
			throws XMLStreamException {

		boolean isAttributeDxl = rmCore
				.isAttributeDefinitionAttributeDxl(moduleGuid, attrDefString);
		boolean isLayoutDxl = rmCore.isAttributeDefinitionLayoutDxl(moduleGuid, attrDefString);
		// Attribute DXL and layout DXL attributes are checked again against the module at write
		// time; for them, and for an empty name, nothing is written.
		if (!isAttributeDxl && !isLayoutDxl) {
			if (attrDefString.length() > 0) {
				writer.writeStartElement("EditAttribute");
				// Each edit is one empty EditAttribute element whose value and attrName are
				// attributes, so the XML writer escapes the value.
				writer.writeAttribute("value", value);
				writer.writeAttribute("attrName", attrDefString);
				writer.writeEndElement();                                      
			}
		} // This attribute can't be edited
	}

	private void addResourceToQueryResponse(final Model containerModel,
			final String queryBaseUri, final Map<Model, Resource> members) {
		Resource queryResponse = RdfUtils.createEscapedUri(containerModel, queryBaseUri);

		// Each member model's typed subjects are listed as rdfs:member of the query response, then
		// the whole member model is merged into the container.
		for (Map.Entry<Model, Resource> entry : members.entrySet()) {
			Model resourceModel = entry.getKey();
			Resource resource = entry.getValue();
			StmtIterator topLevelStmtIter = resourceModel.listStatements(null,
					RDF.type, resource);
			while (topLevelStmtIter.hasNext()) {
				Statement topLevelStmt = topLevelStmtIter.nextStatement();
				Resource subject = topLevelStmt.getSubject();
				queryResponse.addProperty(RDFS.member, subject);
			}
			containerModel.add(resourceModel);
		}
	}

	/**
	 * Generates an RDF/XML model for a Requirement or RequirementCollection
	 * query
	 * 
	 * @param rdfAboutUrl
	 *            - the URL "about" property
	 * @param queryBaseUri
	 * @param responseTitle
	 * @param members
	 *            - a map of response resources to the model
	 * @return object representing the RDF/XML model for the Requirement query
	 */
	public Model getResponseQueryModel(String rdfAboutUrl, String queryBaseUri,
			String moduleUri, String responseTitle, Map<Model, Resource> members) {

		Model model = ModelFactory.createDefaultModel();

		// add the namespace prefixes
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		model.setNsPrefix("foaf", FOAF.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());

		// The rm_property prefix is added only when a module URI is given.
		if (moduleUri != null) {
			String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),
					moduleUri);
			
			// add the custom prefix
			model.setNsPrefix("rm_property", rmPropertyUri);
		}

		// Set the RequirementQueryResult resource
		Resource queryResult = RdfUtils.createEscapedUri(model, rdfAboutUrl);
		queryResult.addProperty(RDF.type, OslcV2Rm.ResponseInfo);
		queryResult.addProperty(OslcV2DCTerms.title, responseTitle);

		// Add members to the response
		if (members != null) {
			addResourceToQueryResponse(model, queryBaseUri, members);
		}

		return model;
	}

	public Model getResourceShapeModel(String rdfAboutUrl, String title,
			Resource describes, Collection<OslcV2ResourceShapeProperty> properties,
			Collection<OslcV2Resource.Specialisation> specialisations, String serviceProviderUri, String projectAreaUri) {

		Model model = ModelFactory.createDefaultModel();

		// Add the namespace prefixes
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());
		model.setNsPrefix(com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process.getNsPrefix(),
				com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process.getURI());
		
		// Set the ResourceShape resource
		Resource resourceShape = RdfUtils.createEscapedUri(model, rdfAboutUrl);
		resourceShape.addProperty(RDF.type, OslcCore.ResourceShape);
		resourceShape.addProperty(OslcV2DCTerms.title, title);
		resourceShape.addProperty(OslcCore.describes, describes);

		if (null != serviceProviderUri) {
			resourceShape.addProperty(OslcCore.serviceProvider,
					model.createResource(serviceProviderUri));
		}
		if (null != projectAreaUri) {
			resourceShape.addProperty(com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process.projectArea,
					RdfUtils.createEscapedUri(model, projectAreaUri));
		}
		// Set the ShapeProperty resources
		for (OslcV2ResourceShapeProperty property : properties) {
			Resource resourceShapeProperty = property
					.createRdfResource(model,specialisations);
			resourceShape.addProperty(OslcCore.property, resourceShapeProperty);
		}

		return model;
	}

	/**
	 * Converts provided Project VO to an RDF/XML model
	 * 
	 * @param oslcV2Project
	 *            - The Project VO to convert
	 * @return The RDF/XML model representing the Project resource
	 */
	public Model getProjectModel(OslcV2Project oslcV2Project) {

		Model model = ModelFactory.createDefaultModel();

		// add the namespace prefixes
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());

		// Set the Project resource
		Resource project = RdfUtils.createEscapedUri(model, oslcV2Project.getRdfAboutUrl());
		project.addProperty(RDF.type, Rm.DoorsProject);
		project.addProperty(OslcV2DCTerms.title, oslcV2Project.getTitle());
		project.addProperty(OslcV2DCTerms.description,
				oslcV2Project.getDescription());
		project.addProperty(OslcCore.instanceShape,
				RdfUtils.createEscapedUri(model, oslcV2Project.getResourceShapeUri()));
		setAcpUri(model, project, oslcV2Project.getAcpUri());
		
		return model;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.AbstractOslcRdfResourceGenerator
	 * #getUserModel(com.torlavex.festival.datamodel.impl.data.UserRecord)
	 */
	public Model getUserModel(UserRecord userRecord) {

		if (userRecord == null) {
			LogSystem
					.debug(getClass(),
							"Unable to create the user model because the user record is null.");
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The user record is missing");
		}
		// A user model requires a record with a valid resource URI; either failure is treated as
		// an invariant violation.
		if (userRecord.getResourceUri() == null
				|| !UriUtils.isValidUri(userRecord.getResourceUri())) {
			LogSystem.debug(getClass(),
					"The resource uri is invalid for user record <{0}>",
					userRecord.getUserName());
			throw new InternalException(
					InternalException.Reason.CODE_INVARIANT_VIOLATION,
					"The user resource uri is invalid");
		}
		
		Model model = ModelFactory.createDefaultModel();
		// add the namespace prefixes
		model.setNsPrefix(OslcV2Foaf.getNsPrefix(), FOAF.getURI());
		// RDF About URI
		String userDetailsUri = uriBuilder.getUserResourceUri(OslcUriBuilder.UserResourceType.UserDetails, userRecord.getResourceUri());
		Resource person = model.createResource(userDetailsUri);
		person.addProperty(RDF.type, FOAF.Person);

		// Account URI
		String accountDetailsUri = uriBuilder.getUserResourceUri(OslcUriBuilder.UserResourceType.AccountDetails, userRecord.getResourceUri());
		Resource onlineAccount = model.createResource(accountDetailsUri);
		onlineAccount.addProperty(RDF.type, FOAF.OnlineAccount);
		onlineAccount.addProperty(FOAF.accountName,
				userRecord.getUserName());

		person.addProperty(OslcV2Foaf.account, onlineAccount);
		person.addProperty(FOAF.nick, userRecord.getUserName());
		String userFullName = userRecord.getUserFullName();
		// The full name is written only when non-empty; the nick and account name always use the
		// user name.
		if(userFullName != null && userFullName.length() > 0){
			person.addProperty(FOAF.name, userFullName);
		}
		String encodedEmail = RmEscapeUtils.encodeEmail(userRecord.getEmail());
		// The mailbox is written only when the encoded email is not null, as a mailto resource.
		if (encodedEmail != null) {
			person.addProperty(FOAF.mbox, model
					.createResource("mailto:" + encodedEmail));
		}
		return model;
	}

}
