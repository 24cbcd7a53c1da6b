/*
 * Builds Jena RDF models in the OSLC V2 requirements vocabulary for requirements, requirement
 * collections, query responses, projects, project areas, users, resource shapes and DXL service
 * results, and turns incoming RDF back into a string of EditAttribute XML commands. On the output
 * side, the model builders create a fresh default model, register namespace prefixes, create the
 * subject resource and fill it through private setters that check an optional Properties selection
 * before adding each statement. On the input side, the parsed model is first pruned of
 * non-editable statements, then enum values are rewritten as index strings, and then each
 * remaining mapped literal that differs from its current value becomes a command, followed by link
 * edits on the same, already modified model. The only mutable instance state is the URI builder
 * created in the constructor.
 */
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
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.torlavex.dwa.web.mvc.model.query.DoorsQueryWriter;
import com.torlavex.dwa.web.mvc.model.query.Properties;
import com.torlavex.dwa.web.mvc.model.query.QueryWriter;
import com.torlavex.dwa.web.mvc.model.rdf.resource.RdfAttributeDefinitionMapping;
import com.torlavex.dwa.web.mvc.model.rdf.resource.RdfAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.AbstractOslcRdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.AbstractOslcRdfResourceGeneratorOptimised;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2AttributeValueRenderer.RenderType;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v2.OslcV2RdfUtils;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.AccessContext;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Acp;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.DoorsV2;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcCore;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Foaf;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2Rm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Process;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.util.StringUtils;

/**
 * Generates OSLC V2 RDF models for requirements, requirement collections and related resources,
 * and converts RDF input into DOORS edit commands.
 */
public class OslcV2RdfResourceGeneratorOptimised extends AbstractOslcRdfResourceGeneratorOptimised
{
	/**
	 * Derives the per-module rm_property namespace from a module URI, and the person and account
	 * URIs for user models; created once in the constructor and shared by every call.
	 */
	private OslcUriBuilder uriBuilder;
	/**
	 * Used with endDiv by getLiteralValueAsDrmlString to wrap an XHTML literal in a single div
	 * before DRML conversion.
	 */
	private final String startDiv = "<div>";
	private final String endDiv = "</div>";

	/**
	 * The builder is the only field that needs setup, so an instance is ready for any method
	 * straight after construction.
	 */
	public OslcV2RdfResourceGeneratorOptimised(){
		uriBuilder = new OslcUriBuilder();
	}

	public String createRequirementCommandListFromRDF(String newRdfXml, Guid objectGuid, Guid documentGuid, Collection<AttributeDefinition> attrDefs, AttributeValueList avl, RmCore rmCore, RmREST rmRest)
	{		
		// Passes null for both the base URI and the previous links model, so relative URIs in the
		// RDF are parsed without a base and link edits get no earlier model to work from.
		return createRequirementCommandListFromRDF(null, newRdfXml, null, objectGuid, documentGuid, attrDefs, avl, rmCore, rmRest);
	}

    /*
     * Parses the given RDF/XML and creates the command list from the resulting model.
     */
    public String createRequirementCommandListFromRDF(String baseUri, String newRdfXml, Model oldLinksAndEdited,
            Guid objectGuid, Guid documentGuid, Collection<AttributeDefinition> attrDefs, AttributeValueList avl,
            RmCore rmCore, RmREST rmRest) {

        // Null or zero-length input returns an empty command list without parsing, so callers can
        // treat "" as "nothing to change".
        if (null == newRdfXml || newRdfXml.length() == 0) {
            return "";
        }

        // Parsing happens here so the model overload below can also be reused by callers that
        // already hold a parsed model.
        final Model newRdfModel = RdfUtils.createModel(newRdfXml, baseUri);

        return createRequirementCommandListFromRDF(newRdfModel, oldLinksAndEdited, objectGuid, documentGuid, attrDefs,
                avl, rmCore, rmRest);
    }

    public String createRequirementCommandListFromRDF(Model newRdfModel, Model oldLinksAndEdited, Guid objectGuid,
            Guid documentGuid, Collection<AttributeDefinition> attrDefs, AttributeValueList avl, RmCore rmCore,
            RmREST rmRest) {

        String retVal = null;

        // No model means no changes, so return an empty command list.
        if (null == newRdfModel) {
            return "";
        }

        //get first part of namespace for Doors attributes from doors
        final String moduleUri = rmRest.getUri(documentGuid);
        // Attribute predicates in the incoming RDF are matched against definitions under this
        // module-specific namespace, so the document GUID must belong to the module that owns
        // objectGuid.
        final String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);

        // The writer accumulates the commands; this method writes no document start or root
        // element itself, so the result is the sequence of elements that the two edit steps
        // produce.
        final StringWriter writer = new StringWriter();
        final XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
        XMLStreamWriter xmlWriter = null;

        try {
            xmlWriter = outputFactory.createXMLStreamWriter(writer);
            // Attribute edits run first and remove statements from, and add index statements to,
            // newRdfModel in place. The link edit step that follows therefore works on the pruned
            // and converted model, not on the model as parsed.
            createDOORSAttributeEditCommands(newRdfModel, xmlWriter, objectGuid, documentGuid, rmCore, rmPropertyUri, attrDefs, avl,
                    OslcV2Rm.Requirement);
            createLinkEdits(newRdfModel, oldLinksAndEdited, xmlWriter, documentGuid, OslcV2Rm.Requirement, null);
            // The stream writer may buffer output, so it is flushed before the StringWriter
            // contents are read; without it the string could be missing its last elements.
            xmlWriter.flush();
            retVal = writer.toString();
        }
        catch (XMLStreamException e) {
            // Any streaming failure ends the whole request with XML_COMMAND_GENERATION_ERROR; no
            // partial command list is returned.
            LogSystem.error(OslcV2RdfResourceGenerator.class, "Unable to process rdf xml", new Object[0]);
            throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR);
        }

        return retVal;
    }

	/**
	 * Collection counterpart of the requirement overload: the URN identifies the module, and the
	 * Properties selection is forwarded to the link edit step, where the requirement path passes
	 * null.
	 */
	public String createRequirementCollectionCommandListFromRDF(Model newRdfModel, Model oldLinksAndEdited, TorlavexUrn urn, Collection<AttributeDefinition> attrDefs,
			AttributeValueList avl, RmCore rmCore, RmREST rmRest, Properties properties, String configContext)
	{
		String retVal = null;

	    // No model means no changes, so return an empty command list.
        if (null == newRdfModel ) {
            return "";
        }
		
		//get first part of namespace for Doors attributes from doors
		DocumentAddress docAddress = rmRest.getDocumentAddress(urn, "", configContext);		
		// The address is resolved with an empty second argument and the caller's configuration
		// context, and its document GUID supplies the module URI for the rm_property namespace.
		final String moduleUri = rmRest.getUri(docAddress.getDocumentGuid());
		final String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),moduleUri);

		final StringWriter writer = new StringWriter();
		final XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
		XMLStreamWriter xmlWriter = null;

		try {
			xmlWriter = outputFactory.createXMLStreamWriter(writer);
			// A collection is the module itself, so the GUID converted from the URN is passed as
			// both the resource GUID and the module GUID to the attribute edit step.
			Guid moduleGuid = IdentityConverter.getInstance().toGuid(urn);
			createDOORSAttributeEditCommands(newRdfModel, xmlWriter, moduleGuid, moduleGuid, rmCore, rmPropertyUri, attrDefs, avl,
					OslcV2Rm.RequirementCollection);
			createLinkEdits(newRdfModel, oldLinksAndEdited, xmlWriter, moduleGuid, OslcV2Rm.RequirementCollection, properties);
			xmlWriter.flush();
			retVal = writer.toString();

		} catch (XMLStreamException e) {		
			LogSystem.error(OslcV2RdfResourceGenerator.class, "Unable to process rdf xml");	
			throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR);		
		}
		return retVal;
	}

	/**
	 * Return a OSLC RDF model for the given requirement.
	 * 
	 * @param model
	 * @param requirement
	 * @param oslcRequirement
	 * @param shape
	 * @param properties
	 * @param isQuery
	 * @return the requirement model with the given requirement.
	 */
	private Model addRequirement(Model model, Resource requirement, OslcV2Requirement oslcRequirement, Shapes shape, Properties properties, boolean isQuery, String accessContext, String projectArea)
	{
		//Set Requirement DoorsCore Attributes
		setRmRequirementAttributes(requirement, oslcRequirement, properties, isQuery);

		//Set Requirement Doors Attributes
		setRmDoorsAttributesForRequirement(model, requirement, oslcRequirement, shape, properties, isQuery);

		//Set Reuirement Soft Deleted Flag
		if (oslcRequirement.isSoftDeleted()) {
			// Recurring export rule: with no selection, a property is written only when this is
			// not a query; with a selection, the selection decides per URI and query flag. Here
			// the typed literal is always true, because it is reached only for soft-deleted
			// requirements.
			if( ( null == properties && !isQuery ) || ( null != properties && properties.exportProperty( Rm.softDeleted.getURI(),isQuery ) ) ) {
				requirement.addProperty(Rm.softDeleted, model.createTypedLiteral(oslcRequirement.isSoftDeleted(), XSDDatatype.XSDboolean));
			}
		}

		//Set Requirement Picture
		setRequirementPicture(model, requirement, oslcRequirement, properties, isQuery);

		// Shape-supplied link predicate URIs are handed to setOslcLinks for both internal and
		// external links; without a shape null is passed.
		final Set<String> linkTypePredicateUris = (shape != null) ? shape.getRequirementLinkTypePredicateUris() : null;

		//Set Requirement Internal OSLC Links
		final Collection<OslcLinkTypeGroup> internalLinks = oslcRequirement.getInternalLinks();
		setOslcLinks(model, requirement, internalLinks, linkTypePredicateUris, properties, isQuery);

		//Set Requirement External OSLC Links
		final Collection<OslcLinkTypeGroup> externalLinks = oslcRequirement.getExternalLinks();
		// External links go through the same call and filter as internal ones, so both end up as
		// statements on the same requirement resource.
		setOslcLinks(model, requirement, externalLinks, linkTypePredicateUris, properties, isQuery);

		//Set ACP Uri
		setAcpUri(model, requirement, oslcRequirement.getAcpUri(), properties, isQuery);		

		// The access context and project area are added whenever the caller supplies them, without
		// consulting the property selection.
		if (null != accessContext) {
			requirement.addProperty(AccessContext.accessContext, RdfUtils.createEscapedUri( model, accessContext));
		}

		if (null != projectArea) {
			requirement.addProperty(Process.projectArea, RdfUtils.createEscapedUri( model, projectArea));
		}

		return model;
	}
	

	public Model getRequirementModel(OslcV2Requirement oslcRequirement, Shapes shape, DoorsQueryWriter query, String accessContext, String projectArea)
	{
		// The module URI of the requirement, not of any caller-supplied document, sets the
		// rm_property namespace used by the attribute predicates.
		final String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),oslcRequirement.getModuleUri());

		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		model.setNsPrefix("foaf", FOAF.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());
		model.setNsPrefix(AccessContext.getNsPrefix(), AccessContext.getURI());
		model.setNsPrefix(Process.getNsPrefix(), Process.getURI());

		final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirement.getSpecialisations();
		// Specialisation is not null and is reportable then remove this property
		if( specialisations != null && (specialisations.contains( OslcV2Resource.Specialisation.REPORTING_RR11 ) || specialisations.contains( OslcV2Resource.Specialisation.REPORTING_LQE ))  ) {
			//do nothing!!!
		}else {
			// For the REPORTING_RR11 and REPORTING_LQE specialisations the rm_property prefix is
			// not registered; only the serialised prefix mapping changes, and the statements
			// themselves are the same.
			model.setNsPrefix("rm_property", rmPropertyUri);
		}


		final Resource requirement = RdfUtils.createEscapedUri( model, oslcRequirement.getRdfAboutUrl());		
		requirement.addProperty(RDF.type, OslcV2Rm.Requirement);	

		// A null query leaves properties null, which with isQuery false below means every property
		// is exported.
		Properties properties = (null == query) ? null : query.getProperties();

		// has the caller specified which properties should be included?
		if (null != query) {
			properties = query.getProperties();
		}

		// isQuery is false for a single requirement GET, so the soft-delete, picture and attribute
		// checks use the non-query branch of the export rule.
		return addRequirement(model, requirement, oslcRequirement, shape, properties, false, accessContext, projectArea);
	}

	/**
	 * Set the requirement picture (if it exists).
	 * @param model 
	 * @param resource
	 * @param oslcRequirement
	 * @param properties
	 * @param isQuery
	 */
	private void setRequirementPicture(Model model, Resource resource, OslcV2Requirement oslcRequirement, Properties properties, boolean isQuery)
	{
		final DrmlValue pictureRef = oslcRequirement.getPictureDrmlValue();
		if(pictureRef!=null){
			// The XHTML for the picture is built against the configured base URI, the attachment
			// path and the image variant, so image references in the output point back at this
			// server's attachment endpoint.
			final DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
			String baseUri = databaseConfiguration.getDwaUri();
			DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
					DrmlToXhtmlContext.ElementControl.OUTPUT_ALL_ELEMENTS,
					baseUri,
					"/doorsattachment", AttachmentVariant.IMAGE, null);
			// The converter is told which object it is rendering before transform runs, so
			// attachment references are built for this requirement's GUID.
			conversionContext.setCurrentObject( oslcRequirement.getGuid() );
			DrmlToXhtmlOslcConverter converter = new DrmlToXhtmlOslcConverter(conversionContext);
			String rawXhtmlValue = converter.transform( pictureRef );
			// The converter's outer div tags are stripped so the stored property holds only the
			// inner XHTML.
			final String xhtmlValue = converter.stripDivTags( rawXhtmlValue );
			final OslcResourceProperty oslcResourceProperty = new OslcResourcePropertyImpl(Rm.picture.getURI(), xhtmlValue);

			// The conversion above runs even when the export rule then drops the picture; only the
			// statement is conditional.
			if( ( null == properties && !isQuery ) || ( null != properties && properties.exportProperty( Rm.picture.getURI(),isQuery ) ) ) {
				OslcV2RdfUtils.addRdfProperty(model, resource, oslcResourceProperty);
			}
		}
	}

	/**
	 * Set the given requirement's Requirement Doors Attributes.
	 * 
	 * @param model
	 * @param resource
	 * @param oslcRequirement
	 * @param shape
	 * @param properties
	 * @param isQuery
	 */
	private void setRmDoorsAttributesForRequirement(Model model, Resource resource, OslcV2Requirement oslcRequirement, Shapes shape, Properties properties, boolean isQuery)
	{
		// With a shape, its URI map works both as an allow-list (its keys) and as a rename table
		// for reporting output, and its attribute definitions override the defaults in
		// addRdfProperty; without a shape all three stay null and every attribute passes.
		Map<String, String> attributeUriMap = null;
		Set<String> predicateUris = null;
		Collection<AttributeDefinition> overrideAttrDefs = null;
		if (shape != null) {
			attributeUriMap = shape.getRequirementUriMap();
			predicateUris = attributeUriMap.keySet();
			overrideAttrDefs = shape.getRequirementAttrDefs();
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),"Using predicate uri list <{0}>", new Object[] { attributeUriMap.keySet().toString() });
			}
		}

		final AttributeValueList attributeValueList = oslcRequirement.getAttributeList();

		for (AttributeValue attributeValue : attributeValueList.getValues()) {
			String predicateUri = attributeValue.getPredicateUri();
			// A value with no predicate URI cannot be written as a statement, so the whole model
			// build fails with INVALID_PROPERTY naming the attribute.
			if (predicateUri == null) {
				LogSystem.error(getClass(),"The predicate uri for attribute value <{0}> is null.",new Object[] { attributeValue.getDisplayName() });
				throw new OslcException(OslcException.Reason.INVALID_PROPERTY,attributeValue.getDisplayName());
			}
			else if( ( null == properties && isQuery ) || ( null != properties && !properties.exportProperty( predicateUri, isQuery ) )  ) {
				continue;
			}
			// A shape's key set restricts output to the predicates it knows; other attributes are
			// dropped rather than written under an unknown predicate.
			if (predicateUris != null && !predicateUris.contains(predicateUri)){
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem.trace(getClass(),"Skipping attribute predicate uri <{0}>",new Object[] { predicateUri });
				}
				continue;
			}
			// Swap predicates to the new ones, if needed.
			if (predicateUris != null && predicateUris.contains(predicateUri)) {
				final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirement.getSpecialisations();
				// Only the REPORTING_RR11 specialisation renames predicates: a key found in the
				// shape's map is replaced by its mapped value, while other specialisations keep
				// the stored URI.
				if( specialisations != null && specialisations.contains( OslcV2Resource.Specialisation.REPORTING_RR11 ) ) {
					predicateUri = attributeUriMap.get(predicateUri);
					if (LogSystem.isTraceEnabled(getClass())) {
						LogSystem.trace(getClass(),"Replacing predicate uri <{0}> with <{1}>",new Object[] { predicateUri, attributeValue.getUri() });
					}
				}
			}
			Property property = model.createProperty(predicateUri);
			Collection<String> values = new ArrayList<String>();
			try {
				// Values are rendered as XHTML into a collection so multi-valued attributes give
				// one string per value; any rendering failure is rethrown as
				// INVALID_DOCUMENT_PROPERTY for that attribute.
				values = OslcV2AttributeValueRenderer.getAttributeValueAsCollection(RenderType.XHTML, attributeValue, oslcRequirement.getGuid());
			}
			catch(Exception e){
				LogSystem.warn(AbstractOslcRdfResourceGenerator.class, "Unable to retreive the value for the Doors attribute: <{0}>", new Object[]{attributeValue.getDisplayName()});
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,attributeValue.getDisplayName());
			}

			// Force the attribute to be reexported with an empty value if we have an empty value
			if( values.size() == 0 ) { 
				// add empty string, this will force the element to be exported if the element is an attribute of the resource
				values.add("");
			}
			// An empty value list is padded with "" just above, so every attribute that passed the
			// filters produces at least one statement; each string then becomes its own statement
			// under the same property.
			for( final String value : values ){
				OslcV2RdfUtils.addRdfProperty(attributeValue, value, model, resource, property, oslcRequirement.getKind(), oslcRequirement.getSpecialisations(), overrideAttrDefs);
			}
		}
	}

	/**
	 * Set the given requirement collection's Requirement Collection Doors Attributes.
	 * 
	 * @param model
	 * @param resource
	 * @param oslcRequirementCollection
	 * @param shape
	 * @param properties
	 */
	private void setRmDoorsAttributesForRequirementCollection(Model model, Resource resource, OslcV2RequirementCollection oslcRequirementCollection, Shapes shape, Properties properties)
	{
		// Same filtering and renaming as the requirement version, but driven by the shape's
		// collection map and collection attribute definitions.
		Map<String, String> attributeUriMap = null;
		Set<String> predicateUris = null;
		Collection<AttributeDefinition> overrideAttrDefs = null;
		if (shape != null) {
			attributeUriMap = shape.getRequirementCollectionUriMap();
			predicateUris = attributeUriMap.keySet();
			overrideAttrDefs = shape.getRequirementCollectionAttrDefs();

			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),"Using predicate uri list <{0}>", new Object[] { attributeUriMap.keySet().toString() });
			}
		}

		final AttributeValueList attributeValueList = oslcRequirementCollection.getAttributeList();
		final OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementCollectionAttributeMapping();

		for (AttributeValue attributeValue : attributeValueList.getValues()) {
			String predicateUri = attributeValue.getPredicateUri();
			if (predicateUri == null) {
				LogSystem.error(getClass(),"The predicate uri for attribute value <{0}> is null.",new Object[] { attributeValue.getDisplayName() });
				throw new OslcException(OslcException.Reason.INVALID_PROPERTY,attributeValue.getDisplayName());
			}
			else if( (null != properties && !properties.exportProperty( predicateUri, false )) ){
				// Collections are never queried here, so isQuery is false and a null selection
				// exports every attribute, unlike the requirement method.
				continue;
			}

			// When the shape provides a list of predicate URIs, skip attributes
			// whose predicate URI is not in that list.
			if (predicateUris != null && !predicateUris.contains(predicateUri)) {
				// With a shape present, attributes whose predicate is not a key of the collection
				// map are skipped and logged at trace level.
				if (LogSystem.isTraceEnabled(getClass())) {
					LogSystem.trace(getClass(),"Skipping attribute predicate uri <{0}>",new Object[] { predicateUri });
				}
				continue;
			}


			// Swap predicates to the new ones, if needed.
			if (predicateUris != null && predicateUris.contains(predicateUri)) {
				final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirementCollection.getSpecialisations();
				// As for requirements, only REPORTING_RR11 swaps the predicate for the shape's
				// mapped URI.
				if( specialisations != null && specialisations.contains( OslcV2Resource.Specialisation.REPORTING_RR11 ) ) {
					predicateUri = attributeUriMap.get(predicateUri);
					if (LogSystem.isTraceEnabled(getClass())) {
						LogSystem.trace(getClass(),"Replacing predicate uri <{0}> with <{1}>",new Object[] { predicateUri, attributeValue.getUri() });
					}
				}
			}


			final Property property = model.createProperty(predicateUri);
			Collection<String> values = new ArrayList<String>();

			try{
				final String displayName = attributeValue.getDisplayName();
				// For a view, its own description replaces the module's DESCRIPTION attribute; it
				// is XML-escaped here because it is raw text, while the renderer's output on the
				// other branch is already XHTML.
				if (displayName.equalsIgnoreCase(oslcV2RmAttributeMappings.getDisplayName("DESCRIPTION")) && oslcRequirementCollection.getViewDescription() != null){
					final String unescapedViewDescription = oslcRequirementCollection.getViewDescription();
					final String escapedViewDescription = StringEscapeUtils.escapeXml(unescapedViewDescription);
					values.add(escapedViewDescription);
				}else{
					// Without a view description, the attribute is rendered as XHTML like any
					// other collection attribute.
					values = OslcV2AttributeValueRenderer.getAttributeValueAsCollection(RenderType.XHTML, attributeValue, oslcRequirementCollection.getGuid());
				}
			}catch(Exception e){
				LogSystem.warn(AbstractOslcRdfResourceGenerator.class, "Unable to retreive the value for the Doors attribute: <{0}>", new Object[]{attributeValue.getDisplayName()});
				throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY,attributeValue.getDisplayName());
			}
			// Force the attribute to be reexported with an empty value if we have an empty value
			if( values.size() == 0 ) { 
				// add empty string, this will force the element to be exported if the element is an attribute of the resource
				values.add("");
			}
			// The empty-list padding above guarantees at least one statement per exported
			// attribute, and every value in the list is added under the same property.
			for( final String value : values ){
				OslcV2RdfUtils.addRdfProperty(attributeValue, value, model, resource, property, oslcRequirementCollection.getKind(), oslcRequirementCollection.getSpecialisations(), overrideAttrDefs);
			}
		}
	}

	/**
	 * Sets the Requirement Collection's applied view type and the module it is a view of.
	 * 
	 * @param model
	 * @param requirementCollection
	 * @param oslcRequirementCollection
	 * @param properties
	 */
	private void setDoorsModuleTypeForRequirementCollection(Model model, Resource requirementCollection, OslcV2RequirementCollection oslcRequirementCollection, Properties properties)
	{
		final String rmAppliedViewTypeUri = oslcRequirementCollection.getRmAppliedViewTypeUri();
		// A collection counts as a view exactly when it has a view GUID; only then is the module
		// URI used for isAppliedViewOf.
		final boolean isView = (oslcRequirementCollection.getViewGuid() != null);
		final String isAppliedViewOf = isView ? oslcRequirementCollection.getModuleUri() : null;

		// The applied view type is a second rdf:type on the collection, added alongside the
		// RequirementCollection type.
		if (rmAppliedViewTypeUri != null && outputProperty(properties, false, RDF.type)) {
			requirementCollection.addProperty(RDF.type, RdfUtils.createEscapedUri( model, rmAppliedViewTypeUri ));	
		}

		if (isAppliedViewOf != null && outputProperty(properties, false, Rm.isAppliedViewOf)) {
			requirementCollection.addProperty(Rm.isAppliedViewOf, RdfUtils.createEscapedUri( model, isAppliedViewOf));	
		}
	}

	/**
	 * Returns the OSLC V2 Requirement Attribute Mapping.
	 *
	 * @return the OSLC V2 Requirement Attribute Mapping.
	 */
	public RdfAttributeMapping getRequirementAttributeMapping()
	{
		// A new mapping object is built on every call, so callers never share one instance.
		final RdfAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();
		return oslcV2RmAttributeMappings;
	}

	/**
	 * Returns the OSLC V2 Requirement Collection Attribute Mapping.
	 *
	 * @return the OSLC V2 Requirement Collection Attribute Mapping.
	 */
	public RdfAttributeMapping getRequirementCollectionAttributeMapping()
	{
		final RdfAttributeMapping oslcV2RmCollectionAttributeMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		return oslcV2RmCollectionAttributeMappings;
	}

	/**
	 * Set the given requirement's Core Requirement attributes.
	 *
	 * @param requirement
	 * @param oslcRequirement
	 * @param properties
	 * @param isQuery is the export for a query
	 */
	protected void setRmRequirementAttributes(Resource requirement, OslcV2Requirement oslcRequirement, Properties properties, boolean isQuery){

		final AttributeValueList attributeValueList = oslcRequirement.getAttributeList();
		final String resourceShapeUri = oslcRequirement.getResourceShapeUri();		
		final String serviceProviderUri = oslcRequirement.getServiceProviderUri();		
		// The mapping supplies the display names for IDENTIFIER, CREATED_ON, LAST_MODIFIED_ON,
		// DESCRIPTION and TITLE, which locate the attribute values that feed the core properties.
		final OslcV2RmRequirementAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();
		final Model model = requirement.getModel();

		// Obtain the Requirement attributes from DoorsRequirement
		// instanceShape
		if (outputProperty(properties, isQuery, OslcCore.instanceShape)) {
			// Each core property is written only when outputProperty accepts it for this selection
			// and query flag.
			requirement.addProperty(OslcCore.instanceShape, RdfUtils.createEscapedUri( model, resourceShapeUri));
		}

		// serviceProvider
		if (outputProperty(properties, isQuery, OslcCore.serviceProvider)) {
			requirement.addProperty(OslcCore.serviceProvider, RdfUtils.createEscapedUri( model, serviceProviderUri));
		}

		// identifier
		if (outputProperty(properties, isQuery, OslcDCTerms.identifier)) {
			// Identifier is rendered as plain text and typed as xsd:string.
			requirement.addProperty(OslcDCTerms.identifier, RdfUtils.createEscapedLiteral( model, OslcV2RdfUtils.getAttributeValueAsString(RenderType.PLAIN_TEXT, attributeValueList, oslcV2RmAttributeMappings.getDisplayName("IDENTIFIER"), oslcRequirement.getGuid()), XSDDatatype.XSDstring));
		}

		// contributor
		if (outputProperty(properties, isQuery, OslcDCTerms.contributor)) {
			// The contributor is the last modifier's user record; the creator below uses the
			// record of the user who created the requirement.
			OslcV2RdfUtils.addPersonResourceToResource(requirement, OslcDCTerms.contributor, oslcRequirement.getLastModifiedByUserRecord());
		}

		// created
		if (outputProperty(properties, isQuery, OslcDCTerms.created)) {
			// Created and modified are rendered as plain text and typed as xsd:dateTime, so the
			// rendered text must already be in the dateTime lexical form.
			requirement.addProperty(OslcDCTerms.created, RdfUtils.createEscapedLiteral( model, OslcV2RdfUtils.getAttributeValueAsString(RenderType.PLAIN_TEXT, attributeValueList, oslcV2RmAttributeMappings.getDisplayName("CREATED_ON"), oslcRequirement.getGuid()), XSDDatatype.XSDdateTime));
		}

		// creator
		if (outputProperty(properties, isQuery, OslcDCTerms.creator)) {
			OslcV2RdfUtils.addPersonResourceToResource(requirement, OslcDCTerms.creator, oslcRequirement.getCreatedByUserRecord());
		}

		// modified
		if (outputProperty(properties, isQuery, OslcDCTerms.modified)) {

			requirement.addProperty(OslcDCTerms.modified, RdfUtils.createEscapedLiteral( model, OslcV2RdfUtils.getAttributeValueAsString(RenderType.PLAIN_TEXT, attributeValueList, oslcV2RmAttributeMappings.getDisplayName("LAST_MODIFIED_ON"), oslcRequirement.getGuid()), XSDDatatype.XSDdateTime));
		}

		// description
		if (outputProperty(properties, isQuery, OslcDCTerms.description)) {
			// Description is rendered as XHTML, keeping markup that the plain-text renders
			// elsewhere drop.
			requirement.addProperty(OslcDCTerms.description, RdfUtils.createEscapedLiteral( model, OslcV2RdfUtils.getAttributeValueAsString(RenderType.XHTML, attributeValueList, oslcV2RmAttributeMappings.getDisplayName("DESCRIPTION"), oslcRequirement.getGuid())));
		}

		// title
		final String drmlPrefix = OslcV2AttributeValueRenderer.getAttributeValueAsString(RenderType.PLAIN_TEXT, oslcRequirement.getPrefix(), null);
		// For a query without selected properties the title is always output.
		if ((isQuery && (null == properties || properties.getProperties().isEmpty())) || (outputProperty(properties, isQuery, OslcDCTerms.title))) {
			// A query with no selection, or an empty one, always gets the title so each member has
			// a readable label; otherwise outputProperty decides. The title is built from the same
			// prefix as the short title.
			final String title = getTitleForRequirementAsXhtmlWithoutMarkup(oslcRequirement.getAttributeList(), drmlPrefix, oslcRequirement.getGuid());
			requirement.addProperty(OslcDCTerms.title, RdfUtils.createEscapedLiteral( model, title));
		}

		// short title
		final String shortTitle = getRequirementShortTitle(oslcRequirement.getAttributeList(), drmlPrefix);
		// The short title is computed before the check, and comes from the module prefix and the
		// Absolute Number attribute.
		if (outputProperty(properties, isQuery, OslcCore.shortTitle)) {
			requirement.addProperty(OslcCore.shortTitle, RdfUtils.createEscapedLiteral( model, shortTitle));
		}
	}

	/**
	 * Return the requirement short title.
	 *
	 * @param attributeValueList
	 * @param prefix
	 * @return the requirement short title.
	 */
	public String getRequirementShortTitle(AttributeValueList attributeValueList, String prefix)
	{
		// Looked up by the literal display name "Absolute Number"; how a missing value is handled
		// is left to getPrefixedAbsNo.
		final AttributeValue absNo = attributeValueList.getAttributeValue("Absolute Number");
		final String shortTitle = OslcV2AttributeValueRenderer.getPrefixedAbsNo(prefix, absNo);
		return shortTitle;
	}

	/**
	 * Get short title for a requirement collection.
	 *
	 * @param title String.
	 * @return short title String.
	 */
	public String getRequirementCollectionShortTitle(String title) {
		// Collection short titles are cut just past 50 characters at the next space and end with
		// "...".
		final String SHORT_TITLE_ECLIPSE = "...";
		final int SHORT_TITLE_MAX_LENGTH = 50;

		// Null gives "" rather than null, so callers can always add the result as a literal.
		if( title == null ) {
			return "";
		}
		
		String shortTitle = title;
		if (shortTitle.length() > SHORT_TITLE_MAX_LENGTH) {

			// Find very next space after SHORT_TITLE_MAX_LENGTH position if present,
			// otherwise just end the shortTitle there.
			int cutoff = shortTitle.indexOf(" ", SHORT_TITLE_MAX_LENGTH);
			// indexOf from 50 never returns 0, so the test only catches -1. Example: an
			// 80-character title with spaces at 48 and 57 is cut at 57 and becomes the first 57
			// characters plus "...". With no space after position 50, the whole title is kept and
			// "..." is still appended.
			cutoff = (cutoff>0)?cutoff:shortTitle.length();

			// Truncate the short title
			shortTitle = shortTitle.substring(0, cutoff);

			// Append the eclipse string (...) to the truncated short title
			shortTitle += SHORT_TITLE_ECLIPSE;			
		}
		// Titles of 50 characters or fewer come back unchanged, with no ellipsis.
		return shortTitle;
	}

	/**
	 * Return the requirement title with the rendered requirement attribute values.
	 *
	 * @param rmCore
	 * @param renderType
	 * @param requirementGuid
	 * @return the requirement title with the rendered requirement attribute values.
	 */
	public String getTitleForRequirement(RmCore rmCore, RenderType renderType, Guid requirementGuid)
	{
		// Reads every attribute of the requirement and of its containing document, since the
		// prefix lives on the document as "Prefix".
		final AttributeValueList objectAttrs = rmCore.getAllAttributeValues(requirementGuid);
		final Guid documentGuid = rmCore.getContainingDocument(requirementGuid);
		final AttributeValueList documentAttrs = rmCore.getAllAttributeValues(documentGuid);
		final AttributeValue prefix = documentAttrs.getAttributeValue("Prefix");
		final String drmlPrefix = OslcV2AttributeValueRenderer.getAttributeValueAsString(RenderType.PLAIN_TEXT, prefix, null);
		String title = "";
		// Only XHTML_WITHOUT_MARKUP gets the escaped form; PLAIN_TEXT and every other render type
		// fall through to the unescaped plain-text title.
		switch (renderType) {
		case XHTML_WITHOUT_MARKUP:
			title = getTitleForRequirementAsXhtmlWithoutMarkup(objectAttrs, drmlPrefix, requirementGuid);
			break;
		case PLAIN_TEXT:
		default:
			title = getTitleForRequirementAsPlainText(objectAttrs, drmlPrefix, requirementGuid);
		break;
		}
		return title;
	}

	/**
	 * Get title for a requirement as a plain text (i.e. unescaped XHTML without Markup).
	 * 
	 * @param attributeValueList
	 * @param prefix
	 * @param objectGuid
	 * @return title for a requirement as a plain text (i.e. unescaped XHTML without Markup).
	 */
	public String getTitleForRequirementAsPlainText(AttributeValueList attributeValueList, String prefix, Guid objectGuid) {
		final String xhtmlTitle = this.getTitleForRequirementAsXhtmlWithoutMarkup(attributeValueList, prefix, objectGuid);
		// Turns HTML entities back into characters, so "A &amp; B" becomes "A & B"; the plain form
		// is the escaped title with entities decoded.
		final String plainTextTitle = StringEscapeUtils.unescapeHtml4(xhtmlTitle);
		return plainTextTitle;
	}

	/**
	 * Get title for a requirement as an escaped XHTML without Markup, made of the prefixed absolute number
	 * followed by the title, object text or object short text.
	 * 
	 * @param attributeValueList
	 * @param prefix
	 * @param objectGuid
	 * @return title for a requirement as an escaped XHTML without Markup.
	 */
	public String getTitleForRequirementAsXhtmlWithoutMarkup(AttributeValueList attributeValueList, String prefix, Guid objectGuid) {

		final String TITLE_ECLIPSE = "...";
		final OslcV2RmRequirementAttributeMapping oslcV2RmAttributeMappings = new OslcV2RmRequirementAttributeMapping();
		
		final AttributeValue absNo = attributeValueList.getAttributeValue("Absolute Number");
		// The object id is the prefixed absolute number, and it always starts the title even when
		// no text is found.
		final String objectId = OslcV2AttributeValueRenderer.getPrefixedAbsNo(prefix, absNo);
		
		// Text comes from the first non-blank of the mapped TITLE attribute, "Object Text" and
		// "Object Short Text", in that order; whitespace-only values count as missing.
		String titleText = OslcV2RdfUtils.getAttributeValueAsString(RenderType.XHTML_WITHOUT_MARKUP, attributeValueList, oslcV2RmAttributeMappings.getDisplayName("TITLE"), objectGuid);
		if(titleText == null || titleText.trim().length() == 0) {
			titleText = OslcV2RdfUtils.getAttributeValueAsString(RenderType.XHTML_WITHOUT_MARKUP, attributeValueList, "Object Text", objectGuid);
			if(titleText == null || titleText.trim().length() == 0) {
				titleText = OslcV2RdfUtils.getAttributeValueAsString(RenderType.XHTML_WITHOUT_MARKUP, attributeValueList, "Object Short Text", objectGuid);
			}
		}
		
		if(titleText != null) {
			final Configuration configurationSystem = ConfigurationImpl.getInstance();
			// The truncation limit is a configuration setting; 0 switches truncation off entirely.
			final int maxTitleSize = configurationSystem.getIntegerProperty(ConfigurationDefinition.IntegerProperty.DCTERMS_TITLE_TRUNCATION_LIMIT);
			if(0 != maxTitleSize) {				
				// The trimmed length is compared, but the untrimmed text is cut at the first space
				// at or after the limit. Example with limit 10: "Pump shall start quickly" has a
				// space at index 10, so it becomes "Pump shall...". With no space after the limit,
				// the whole text is kept and "..." is appended.
				if (titleText.trim().length() > maxTitleSize) {
					// Search for a space, needed to truncate the value from the end.
					int cutoff = titleText.indexOf(" ", maxTitleSize);
					cutoff = (cutoff>0)?cutoff:titleText.length();
					titleText = titleText.substring(0, cutoff);
					// FIXME: There is no internationalisation for adding the TITLE_ECLIPSE.
					titleText += TITLE_ECLIPSE;
				}
			}
		}
		
		String title = objectId + ":" ;
		// Result is "ID:" alone when there is no text, otherwise "ID: text"; for example an id X
		// with text "Start pump" gives "X: Start pump".
		title = StringUtils.hasText(titleText) ? title + " " + titleText : title;
		return title;
	}

	public String getTitleForRequirementCollectionAsPlainText(AttributeValueList attributeValueList, String viewDisplayName, Guid docGuid) {
		final String xhtmlTitle = this.getTitleForRequirementCollectionAsXhtmlWithoutMarkup(attributeValueList, viewDisplayName, docGuid);
		final String plainTextTitle = StringEscapeUtils.unescapeHtml4(xhtmlTitle);
		return plainTextTitle;
	}

	public String getTitleForRequirementCollectionAsXhtmlWithoutMarkup(AttributeValueList attributeValueList, String viewDisplayName, Guid docGuid) {

		final OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();

		// The view name is HTML-escaped so it matches the escaped XHTML title it is appended to; a
		// null or blank name is left as it is and not appended.
		viewDisplayName = StringUtils.hasText(viewDisplayName) ? StringEscapeUtils.escapeHtml4(viewDisplayName) : viewDisplayName;
		String title = OslcV2RdfUtils.getAttributeValueAsString(RenderType.XHTML_WITHOUT_MARKUP, attributeValueList, oslcV2RmAttributeCollectionMappings.getDisplayName("TITLE"), docGuid);
		// A module title T with view name V gives "T: V"; without a view name the module title is
		// returned alone.
		title = StringUtils.hasText(viewDisplayName) ? title + ": " + viewDisplayName : title;
		return title;
	}

	/**
	 * Set the given requirement collection's Core Requirement Collection attributes.
	 *
	 * @param requirementCollection
	 * @param oslcRequirementCollection
	 * @param properties
	 */
	protected void setRmRequirementCollectionAttributes(Resource requirementCollection, OslcV2RequirementCollection oslcRequirementCollection, Properties properties){

		final String viewDisplayName = oslcRequirementCollection.getDisplayName();

		// description
		String viewDescription = oslcRequirementCollection.getViewDescription();

		final AttributeValueList attributeValueList = oslcRequirementCollection.getAttributeList();
		final String resourceShapeUri = oslcRequirementCollection.getResourceShapeUri();		
		final String serviceProviderUri = oslcRequirementCollection.getServiceProviderUri();

		// The view description is escaped once here and later written as is, while the module
		// description on the other branch comes already rendered as XHTML.
		viewDescription = StringUtils.hasText(viewDescription) ? StringEscapeUtils.escapeHtml4(viewDescription) : viewDescription;

		final OslcV2RmRequirementCollectionAttributeMapping oslcV2RmAttributeCollectionMappings = new OslcV2RmRequirementCollectionAttributeMapping();
		final Model model = requirementCollection.getModel();

		// Obtain the Requirement Collection attributes from DoorsModule
		final Resource resourceShapeUriResource = RdfUtils.createEscapedUri( model, resourceShapeUri);

		// instanceShape
		if (outputProperty(properties, false, OslcCore.instanceShape))
			requirementCollection.addProperty(OslcCore.instanceShape, resourceShapeUriResource);

		// serviceProvider
		if (outputProperty(properties, false, OslcCore.serviceProvider)) {
			final Resource serviceProviderUriResource = RdfUtils.createEscapedUri( model, serviceProviderUri);
			// Service provider and instance shape give every collection links back to its provider
			// and shape description.
			requirementCollection.addProperty(OslcCore.serviceProvider, serviceProviderUriResource);
		}
		// contributor
		if (outputProperty(properties, false, OslcDCTerms.contributor))
			OslcV2RdfUtils.addPersonResourceToResource(requirementCollection, OslcDCTerms.contributor, oslcRequirementCollection.getLastModifiedByUserRecord());
		// created
		if (outputProperty(properties, false, OslcDCTerms.created))
			requirementCollection.addProperty(OslcDCTerms.created, model.createTypedLiteral(OslcV2RdfUtils.getAttributeValueAsString(RenderType.PLAIN_TEXT, attributeValueList, oslcV2RmAttributeCollectionMappings.getDisplayName("CREATED_ON"), oslcRequirementCollection.getGuid()), XSDDatatype.XSDdateTime));
		// creator
		if (outputProperty(properties, false, OslcDCTerms.creator))
			OslcV2RdfUtils.addPersonResourceToResource(requirementCollection, OslcDCTerms.creator, oslcRequirementCollection.getCreatedByUserRecord());
		// modified
		if (outputProperty(properties, false, OslcDCTerms.modified))
			requirementCollection.addProperty(OslcDCTerms.modified, model.createTypedLiteral(OslcV2RdfUtils.getAttributeValueAsString(RenderType.PLAIN_TEXT, attributeValueList, oslcV2RmAttributeCollectionMappings.getDisplayName("LAST_MODIFIED_ON"), oslcRequirementCollection.getGuid()), XSDDatatype.XSDdateTime));
		// title
		final String title = getTitleForRequirementCollectionAsXhtmlWithoutMarkup(oslcRequirementCollection.getAttributeList(), viewDisplayName, oslcRequirementCollection.getGuid());
		if (outputProperty(properties, false, OslcDCTerms.title)) {
			// The title is computed before this check because the short title below is derived
			// from it even when the title itself is not exported.
			requirementCollection.addProperty(OslcDCTerms.title, RdfUtils.createEscapedLiteral( model, title));
		}

		if (outputProperty(properties, false, OslcCore.shortTitle)) {
			final String shortTitle = getRequirementCollectionShortTitle(title);
			// The short title is the collection title truncated by
			// getRequirementCollectionShortTitle, so it can include the escaped view name.
			requirementCollection.addProperty(OslcCore.shortTitle, RdfUtils.createEscapedLiteral( model, shortTitle, XSDDatatype.XSDstring));
		}

		// A null view description means a plain module, or a view without its own description, so
		// the module's DESCRIPTION attribute is used; this also keeps querying on the query
		// capability's description working.
		if (viewDescription == null) {
			// Not a view but could still be a query:
			// Needed to support querying via the QueryCapability description attribute.
			// description 
			if (outputProperty(properties, false, OslcDCTerms.description)) {
				requirementCollection.addProperty(OslcDCTerms.description, RdfUtils.createEscapedLiteral( model, OslcV2RdfUtils.getAttributeValueAsString(RenderType.XHTML, attributeValueList, oslcV2RmAttributeCollectionMappings.getDisplayName("DESCRIPTION"), oslcRequirementCollection.getGuid())));
			}
		} else {
			// View - Take View descripton which is different to Module description
			if (outputProperty(properties, false, OslcDCTerms.description)) {
				// For views the escaped view description is written instead of the module's, since
				// the two can differ.
				requirementCollection.addProperty(OslcDCTerms.description, RdfUtils.createEscapedLiteral( model, viewDescription));
			}
		}
	}

	/**
	 * Set the given requirement collection's requirement links.
	 *
	 * @param model
	 * @param requirementCollection
	 * @param requirementLinks
	 */
	protected void setRmRequirementCollectionLinks(Model model, Resource requirementCollection, Set<String> requirementLinks){
		// Add a uses link for each requirement URI
		if( requirementLinks != null ) {
			// One uses statement per requirement URI; the set input and the Jena model both
			// prevent duplicate links.
			for(String uri : requirementLinks) {
				requirementCollection.addProperty(OslcV2Rm.uses, RdfUtils.createEscapedUri( model, uri));		
			}
		}
	}

	public Map<String, String> getRmDoorsAttributes(Model model)
	{ 
		// Always a new empty, mutable HashMap; the model argument is not read.
		final Map<String, String> doorsAttributesWithValues = new HashMap<String, String>();
		return doorsAttributesWithValues;
	}

	public Model getDxlServiceInputModel(String rdfXml)
	{
		Model dxlServiceRequestModel = null;
		try {
			dxlServiceRequestModel = ModelFactory.createDefaultModel();
			// The string is encoded as UTF-8 and read with an empty base URI, using Jena's default
			// RDF/XML syntax.
			InputStream is = new ByteArrayInputStream(rdfXml.getBytes("UTF-8"));
			dxlServiceRequestModel.read(is, "");
			return dxlServiceRequestModel;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this branch exists only to satisfy the
			// checked exception; it wraps the cause in XML_COMMAND_GENERATION_ERROR.
			LogSystem.error(OslcV2RdfResourceGenerator.class,"Unable to handle encoding for rdf xml <{0}>",new Object[] {rdfXml});
			throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR, e);		
		}
	}

	public Model getDxlServiceResultModel(String rdfAboutUrl, String resultString)
	{
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(DoorsV2.getNsPrefix(), DoorsV2.getURI());

		final Resource resource = RdfUtils.createEscapedUri( model, rdfAboutUrl);
		// Result and help models share the DxlServiceResult type and differ only in whether the
		// text goes under result or help.
		resource.addProperty(RDF.type, DoorsV2.DxlServiceResult);
		resource.addProperty(DoorsV2.result, RdfUtils.createEscapedLiteral( model, resultString));

		return model;
	}

	public Model getDxlServiceHelpModel(String rdfAboutUrl, String helpString) 
	{
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(DoorsV2.getNsPrefix(), DoorsV2.getURI());

		final Resource resource = RdfUtils.createEscapedUri( model, rdfAboutUrl);
		resource.addProperty(RDF.type, DoorsV2.DxlServiceResult);
		resource.addProperty(DoorsV2.help, RdfUtils.createEscapedLiteral( model, helpString));

		return model;
	}

	/**
	 * Check if this AttributeDefinition can accept multiple values. 
	 * @param attrDef
	 * @return true if the attribute has a multi-valued enumeration constraint
	 */
	private boolean isMultiEnum(AttributeDefinition attrDef){
		boolean isMultiEnum = false;
		// The value type is rebuilt from the definition; the attribute counts as multi-valued as
		// soon as any enumeration constraint allows multiple values.
		ValueType vt = RmVoBuilderUtils.makeValueType(attrDef);
		ValueTypeImpl.Constraint<?>[]  constraints = vt.getConstraints();
		for (ValueTypeImpl.Constraint<?> constraint : constraints) {
			if (constraint instanceof ValueTypeImpl.EnumerationConstraint) {
				if (((ValueTypeImpl.EnumerationConstraint)constraint).isMultiValue()){
					isMultiEnum = true;
					break;
				}
			}
		}
		return isMultiEnum;
	}


	/**
	 * Remove all statements that aren't really editable.
	 * @param model
	 * @param predicateToAttributeDefintionMapping
	 * @param topLevelResource
	 * @param rmPropertyUri
	 */
	private void removeNonEditableAttributeTypes(
			Model model,
			RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping,
			Resource topLevelResource,
			String rmPropertyUri){
		
		if (model == null){
			// A null model is ignored so callers need not check first.
			return;
		}
		
		// Get the top level Requirement Statement
		StmtIterator topLevelStmtIter = model.listStatements(null, RDF.type, topLevelResource);

		// Only the first subject typed as topLevelResource is pruned; any further resources of
		// that type keep all their statements.
		if (topLevelStmtIter.hasNext()){

			// Go through all the Requirement sub properties and place any 
			// attributes that need to be removed into a list of statements to be removed.
			Statement topLevelStmt = topLevelStmtIter.next();

			// Statements are collected and removed after the loop, because changing the model
			// while iterating listProperties would invalidate the iterator.
			Collection<Statement> stmtsToRemove = new ArrayList<Statement>();

			StmtIterator subStmtIter = topLevelStmt.getSubject().listProperties();	
			while (subStmtIter.hasNext()){

				Statement subStmt = subStmtIter.next();

				// The rdf:type statement that identified the subject is kept.
				if (!topLevelStmt.equals(subStmt)){

					String predicateUri = subStmt.getPredicate().toString();
					final AttributeDefinition attrDef = predicateToAttributeDefintionMapping.getAttrDefForPredicate(predicateUri);

					// Don't allow literals that are not attribute values to be imported.
					if(attrDef == null) {
						// Literals with no matching attribute definition are dropped, while
						// resource objects without a definition, such as links, stay for the link
						// edit step.
						if (subStmt.getObject().isLiteral()) {	
							stmtsToRemove.add(subStmt);
							continue;
						}
					}
					
					if (null == attrDef){
						continue;
					}
					// Only allow attributes that are not system maintained, not layout or attribute dxl
					// and not the last modified time attribute to be imported.
					if (attrDef.getDisplayName().equals("Last Modified Time")) {
						// Ignore Last modified time attribute
						stmtsToRemove.add(subStmt);
						// "Last Modified Time" is matched by display name and always removed,
						// since the store maintains it.
						continue;
					}
					// System-maintained attributes and those flagged by isLayoutDxl or
					// isAttributeDxl hold computed values, so incoming values for them are
					// discarded.
					if (attrDef.isSystemMaintained() || attrDef.isLayoutDxl() || attrDef.isAttributeDxl()) {
						stmtsToRemove.add(subStmt);
					}

				}

			}

			for (Statement stmt : stmtsToRemove){
				model.remove(stmt);	
			}
		}


	}

	private void convertEnumValuesToIndex(Model model,
			RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping,
			Resource topLevelResource,
			String rmPropertyUri){

		// A null mapping skips conversion entirely, leaving enum values as URIs or booleans.
		if (model == null || predicateToAttributeDefintionMapping == null){
			return;
		}

		// Get the top level Requirement Statement
		StmtIterator topLevelStmtIter = model.listStatements(null, RDF.type, topLevelResource);
		// Unlike the pruning step, every subject typed as topLevelResource is processed, each with
		// its own store and removal list.
		while (topLevelStmtIter.hasNext()){

			// Go through all the Requirement sub properties and place any eum attributes into a list of statements to be removed.
			// All eum attributes will temporarily added again, but now they will have a data type of string and the value will be the enum index(/s).
			Statement topLevelStmt = topLevelStmtIter.next();
			// Collects the index strings per enum predicate for the current subject; for
			// single-valued enums it also catches duplicates.
			KeyValueRdfPropertyStore store = new KeyValueRdfPropertyStore();
			Collection<Statement> stmtsToRemove = new ArrayList<Statement>();

			StmtIterator subStmtIter = topLevelStmt.getSubject().listProperties();	
			while (subStmtIter.hasNext()){

				Statement subStmt = subStmtIter.next();

				if (!topLevelStmt.equals(subStmt)){

					String predicateName = subStmt.getPredicate().toString();
					final AttributeDefinition attrDef = predicateToAttributeDefintionMapping.getAttrDefForPredicate(predicateName) ;
					if (attrDef != null && attrDef.getFundamentalType() == AttributeDefinition.Type.ENUMERATION) {

						// Multiple values are allowed.
						boolean isMultiEnum = isMultiEnum(attrDef);						
						// A single-valued enum may appear once: a second value on the same
						// predicate throws INVALID_PROPERTY. Only values already stored count, so
						// empty literals, which are never stored, do not trigger it.
						if (!isMultiEnum) {
							if(store.getValue(subStmt.getPredicate()) != null){
								// A duplicate was found so log error and throw an exception
								LogSystem.debug(getClass(), "Error attempting to write multiple values to the single enum type <{0}>", new Object[] { predicateName });
								throw new OslcException(OslcException.Reason.INVALID_PROPERTY, predicateName);
							}
						}

						// Boolean enums are given as boolean literals, other enums as value URIs
						if(attrDef.getAttributeType().getDisplayName().equals("Boolean")){
							// Boolean-type enums arrive as xsd:boolean literals, so they are
							// chosen by the attribute type's display name "Boolean"; every other
							// enum is expected as a value URI.
							convertEnumBooleanToIndex(store, stmtsToRemove, topLevelStmt, subStmt, attrDef, rmPropertyUri);
						}else{
							convertEnumResourceUriToIndex(store, stmtsToRemove, topLevelStmt, subStmt, attrDef, rmPropertyUri);
						}
					} 
				}
			}
			// Remove the enum statements; their values are inserted again below as indexes.
			for (Statement stmt : stmtsToRemove){
				// The original enum statements are removed only after the loop, for the same
				// iterator reason as in pruning.
				model.remove(stmt);	
			}

			// finally insert the enum values as indexes.
			for (Property property : store.getKeys()) {
				// Indexes for one predicate are joined with commas in store order, so values 1 and
				// 3 become "1,3"; compareEnumValue later splits on the same comma.
				Collection<String> indexes = store.getValues(property);
				StringBuilder enumIndexes = new StringBuilder();
				for (String index : indexes) {
					if (enumIndexes.length() > 0) {
						enumIndexes.append(",");
					}
					enumIndexes.append(index);
				}
				// The joined string is added with topLevelResource as the subject and is flagged
				// as well-formed XML. The command loop lists every statement in the model whatever
				// its subject, so these still become commands, and their string form is passed
				// through unchanged.
				model.add(topLevelResource, property, model.createLiteral(enumIndexes.toString(), true));
			}
		}
	}

	private void convertEnumBooleanToIndex(
			KeyValueStore<Property, String> propertyValueStore,
			Collection<Statement> stmtsToRemove,
			Statement topLevelStmt,
			Statement subStmt, AttributeDefinition attrDef, String rmPropertyUri)
	{
		final String predicateName = subStmt.getPredicate().toString();

		// A boolean enum value must be a literal; a resource object fails with INVALID_PROPERTY.
		if (!subStmt.getObject().isLiteral()){
			LogSystem.debug(getClass(), "Error attempting to parse boolean literal <{0}>", new Object[] { predicateName });
			throw new OslcException(OslcException.Reason.INVALID_PROPERTY, predicateName);
		}

		Literal literal = subStmt.getObject().asLiteral();

		// An empty literal is neither stored nor removed, so it stays in the model as an empty
		// string and is handled by the command loop like any other literal.
		if (literal.getString().equals("")){
			return;
		}

		// Check data
		if (!literal.getDatatypeURI().equals(XSDDatatype.XSDboolean.getURI())) {
			// Only xsd:boolean is accepted; a string such as "true" with another datatype is
			// rejected instead of being coerced.
			LogSystem.debug(getClass(), "Invalid data type <{0}> encountered when attempting to parse boolean literal <{1}>", new Object[] { literal.getDatatypeURI(), predicateName });
			throw new OslcException(OslcException.Reason.INVALID_PROPERTY, predicateName);
		}

		// Convert to enum index
		final int FALSE = 1;
		// Boolean enums use index 1 for false and 2 for true, so an incoming true is stored as
		// "2".
		final int TRUE = 2;

		final boolean isTrue = literal.getBoolean();
		Integer enumIndex = isTrue ? TRUE : FALSE;
		propertyValueStore.addValue(subStmt.getPredicate(), enumIndex.toString());

		if (LogSystem.isDebugEnabled(getClass())) {
			LogSystem.trace(getClass(),"Temporarily removing enum statement <{0}> in <{1}>."
					+ " All enum <{2}> values will be inserted as indexes.", new Object[] { topLevelStmt, subStmt, subStmt.getPredicate() });
		}
		// The statement is queued for removal only after its index is stored, so no value is lost
		// between the two.
		stmtsToRemove.add(subStmt);
	}

	private void convertEnumResourceUriToIndex(
			KeyValueStore<Property, String> propertyValueStore,
			Collection<Statement> stmtsToRemove,
			Statement topLevelStmt,
			Statement subStmt, AttributeDefinition attrDef, String rmPropertyUri)
	{
		final String predicateName = subStmt.getPredicate().toString();

		if (!subStmt.getObject().isURIResource()){
			// A literal that is not a URI is allowed only when empty, and is then left in the
			// model; any other literal throws INVALID_PROPERTY.
			if (subStmt.getObject().asLiteral().getString().equals(""))
				return;

			LogSystem.debug(getClass(), "Error attempting to parse enum <{0}>", new Object[] { predicateName });
			throw new OslcException(OslcException.Reason.INVALID_PROPERTY, predicateName);
		}

		String enumeValuePredicateUri = subStmt.getObject().asResource().getURI();
		
		// The position of the incoming URI in the definition's value URI list becomes the enum
		// index; -1 means it is not in the list.
		List<String> enumValuePredicateUriList = attrDef.getEnumValuePredicateUriList(rmPropertyUri);		
		Integer enumIndex = OslcV2AttributeValueRenderer.getEnumValueUriIndex(enumeValuePredicateUri, enumValuePredicateUriList);
		if (enumIndex > -1) {
			// A found URI is converted to its index and its statement is queued for removal, to be
			// re-added later as index text.
			propertyValueStore.addValue(subStmt.getPredicate(), enumIndex.toString());

			if (LogSystem.isDebugEnabled(getClass())) {
				LogSystem.trace(getClass(),"Temporarily removing enum statement <{0}> in <{1}>."
						+ " All enum <{2}> values will be inserted as indexes.", new Object[] { topLevelStmt, subStmt, subStmt.getPredicate() });
			}
			stmtsToRemove.add(subStmt);
		}
		else{

			// Try looking up override if there is one.
			String overriddenEnumValuePredicateUri = attrDef.getPreferredEnumValuePredicateUri(rmPropertyUri, enumeValuePredicateUri);
			// When the URI is not a current value URI but maps to a preferred override, the
			// request is rejected with OVERRIDDEN_PREDICATE_IN_QUERY, naming both URIs so the
			// caller can resend the preferred one.
			if (overriddenEnumValuePredicateUri != null){
				throw new OslcException(OslcException.Reason.OVERRIDDEN_PREDICATE_IN_QUERY, enumeValuePredicateUri, overriddenEnumValuePredicateUri);
			}

			// An unknown URI with no override is left in place as a resource, so it never produces
			// an attribute command.
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),"Unable to extract enum index for enum <{0}>.  Skipping.", new Object[] { predicateName });
			}
		}
	}

	private boolean compareEnumValue(Collection<String> currentEnumValues, String newEnumValue){
		final String TOKEN = ",";
		// The new value is the comma-joined index string from conversion; split gives one entry
		// per index.
		String[] attributeValues = newEnumValue.split(TOKEN);

		// Unequal counts mean a change. Example: current {"1","3"} against "3,1" has the same size
		// and both entries are present, so it counts as unchanged; order does not matter.
		if (attributeValues.length != currentEnumValues.size()) {
			return false;
		} else{
			if( attributeValues.length > 0){
				for( String singleValue : attributeValues){
					if (!currentEnumValues.contains(singleValue)) {
						return false;
					}
				}
			}
		}

		// Reaching here means every new index was found among the current ones.
		return true;
	}

	/**
	 * Return true if attribute value is modified else false.
	 * Writes debug info if no change.
	 * @param attrDef
	 * @param attrValue
	 * @param newAttrValAsDrmlString
	 * @param resourceGuid
	 * @return true if the new value differs from the current value
	 */
	private boolean isAttributeValueModified(
			AttributeDefinition attrDef,
			AttributeValue attrValue,
			String newAttrValAsDrmlString,
			Guid resourceGuid) {
		/* ENUM */
		if (attrDef.getFundamentalType() == AttributeDefinition.Type.ENUMERATION){
			// Enum values are compared as sets of rendered indexes because the incoming value is
			// an unordered comma list.
			final Collection<String> enumCurrentValues = OslcV2AttributeValueRenderer.getAttributeValueAsCollection(RenderType.DRML_COMPARISON, attrValue, resourceGuid);
			if (compareEnumValue(enumCurrentValues, newAttrValAsDrmlString)) {
				LogSystem.debug(getClass(), "No Change in attribute value. Skipping <{0}>.",new Object[] { attrDef.getDisplayName()});
				return false;
			}
		} 
		/* OTHER */
		else{
			// Other types are compared as whole strings in DRML comparison form, which must match
			// the incoming value exactly, including its DRML conversion for text attributes.
			final String attrCurrentval =  OslcV2AttributeValueRenderer.getAttributeValueAsString(RenderType.DRML_COMPARISON, attrValue, resourceGuid);
			if (attrCurrentval.equals(newAttrValAsDrmlString)) {
				LogSystem.debug(getClass(), "No Change in attribute value. Skipping <{0}>.",new Object[] { attrDef.getDisplayName()});
				return false;
			}
		}
		return true;
	}
	
	protected void createDOORSAttributeEditCommands(Model model,
			XMLStreamWriter writer, Guid resourceGuid, Guid moduleGuid,
			RmCore rmCore, String rmPropertyUri,
			Collection<AttributeDefinition> attrDefs,
			AttributeValueList avl,
			Resource topLevelResource)
					throws XMLStreamException{

		// With no model or no attribute definitions nothing can be mapped, so no commands are
		// written and the model is left untouched.
		if (model == null || attrDefs == null || attrDefs.size() == 0){
			return;
		}

		// Place all editable attributes in a collection for easy look up.
		RdfAttributeDefinitionMapping predicateToAttributeDefintionMapping = new RdfAttributeDefinitionMapping(attrDefs, rmPropertyUri);
		
		// Delete any attributes that made it into the update system that aren't really editable.
		removeNonEditableAttributeTypes(model, predicateToAttributeDefintionMapping, topLevelResource, rmPropertyUri  );

		// Replace enum values with their indexes.
		convertEnumValuesToIndex(model, predicateToAttributeDefintionMapping, topLevelResource, rmPropertyUri );

		// Create the EditAttribute Expressions
		StmtIterator iter = model.listStatements();
		// By now pruning and enum conversion have run in that order, so non-editable enums are
		// never validated and enum literals hold index text; the loop walks every statement in the
		// model, whatever its subject.
		while (iter.hasNext()) {
			Statement stmt = iter.nextStatement();
			final String predicateUri = stmt.getPredicate().toString();
			// Predicates with no matching attribute definition, such as links and core properties,
			// produce no attribute command.
			final AttributeDefinition attrDef = predicateToAttributeDefintionMapping.getAttrDefForPredicate(predicateUri);
			if( attrDef != null) {
				if(stmt.getPredicate().toString().equals(predicateUri)){
					final String attrDefName = attrDef.getDisplayName();

					RDFNode res = stmt.getObject();
					// Only literal objects become attribute edits; resource objects, including
					// enum URIs that failed conversion, are skipped here.
					if (res.isLiteral()) { // Literal

						String value = null;
						// String and Text attributes are converted to DRML so their current values
						// can be compared in the same form; other types use the literal's lexical
						// string.
						if( (AttributeDefinition.Type.STRING == attrDef.getAttributeType().getFundamentalType()) || (AttributeDefinition.Type.TEXT == attrDef.getAttributeType().getFundamentalType()) ){
							value = getLiteralValueAsDrmlString(stmt);
						} else {
							final Literal literal = stmt.getLiteral();
							value = literal.getString();
						}

						// Without a current value list there is no change or permission check, so
						// every mapped literal produces a command.
						if(avl != null){
							//Checking Attribute Value is already present
							AttributeValue attrValue = avl.getAttributeValue(attrDefName);
							//if value is against attribute is null, skip the update and log information
							if(attrValue == null){
								// A definition with no current value under that name is skipped
								// rather than failing the whole update.
								LogSystem.debug(getClass(), "Skipping editing Doors attribute <{0}> because unable to find attribute definition for <{1}>.", new Object[] {stmt, attrDefName});
								continue;
							}
							// Unchanged values are skipped, so resending the full resource only
							// writes the attributes that actually changed.
							if (!isAttributeValueModified(attrDef, attrValue, value, resourceGuid)) {
								continue;
							}

							//Getting user privileges on attribute value
							AttributeValuePermissions acl = attrValue.getUserPermissions();
							//if value is already set and write permission is not set skip the update and log information
							if(!acl.isModifiable()){
								// Attributes the user cannot modify are skipped quietly instead of
								// failing the update.
								LogSystem.debug(getClass(), "No Write Access for the attribute <{0}>.", new Object[]{attrDefName});
								continue;
							}
						}
						// The command is issued against the module GUID; the resource GUID is used
						// only in the value comparison above.
						createAttributeEditCommand(writer, moduleGuid, rmCore, attrDefName, value);
					} 
				} else {
					LogSystem.debug(getClass(), "Skipping editing Doors attribute <{0}>.", new Object[] {stmt});
				}

			} 
		}		
	}

	private String getLiteralValueAsDrmlString(Statement stmt) {
		final Literal literal = stmt.getLiteral();
		String value = literal.getString();
		// Decode non-breaking spaces.
		value = RmEscapeUtils.decodeNbsp(value);

		RDFDatatype dataType = literal.getDatatype();
		// Only XML literals go through XHTML-to-DRML conversion; other plain or typed literals of
		// String or Text attributes are used as they are.
		if (dataType instanceof XMLLiteralType) {
			// Wrap the XHTML in a div before converting it to DRML.
			XhtmlOslcToDrmlConverter converter = new XhtmlOslcToDrmlConverter();

			if (0 == value.length()) {
				// Examples: "" becomes "<div/>", "ab" becomes "<div>ab</div>", and "<p>x</p>" is
				// wrapped because it does not start with "<div>". "<div>x</div>" is left alone,
				// while "<div class=...>" starts with "<div " and so is wrapped again.
				value = "<div/>";
			}
			else if ( value.length() < 5 ) {
				value = startDiv + value + endDiv;
			}
			else if ( !value.substring(0, 5).equals( startDiv ) ) {
				value = startDiv + value + endDiv;
			}

			DrmlValue drmlValue = converter.transform(value);
			// The DRML string is what gets compared with the current value and written into the
			// command.
			value = drmlValue.getDrmlValueAsString();
		}
		return value;
	}

	protected void createAttributeEditCommand(XMLStreamWriter writer,
			Guid moduleGuid, RmCore rmCore, String attrDefString, String value)
					throws XMLStreamException 
	{
		// Attribute DXL and layout DXL attributes are not edited
		final boolean isAttributeDxl = rmCore.isAttributeDefinitionAttributeDxl(moduleGuid, attrDefString);
		// The DXL flags are checked again through the store for this module, and an empty
		// attribute name writes nothing.
		final boolean isLayoutDxl = rmCore.isAttributeDefinitionLayoutDxl(moduleGuid, attrDefString);
		if(!isAttributeDxl && !isLayoutDxl && (attrDefString.length() > 0)){
			// Each command is one empty EditAttribute element with value and attrName attributes;
			// the stream writer escapes both attribute values.
			writer.writeStartElement("EditAttribute");
			writer.writeAttribute("value", value);
			writer.writeAttribute("attrName", attrDefString);
			writer.writeEndElement(); 
		}
	}

	/**
	 * Add the given requirements to the query response as members.
	 * 
	 * @param containerModel
	 * @param queryResponse
	 * @param members
	 * @param properties
	 * @param shape
	 */
	private void addResourceToQueryResponse(Model containerModel, Resource queryResponse, Set<OslcV2Requirement> members, Properties properties, Shapes shape)
	{
		for (OslcV2Requirement entry : members) {
			final Resource requirement = RdfUtils.createEscapedUri( containerModel, entry.getRdfAboutUrl());
			requirement.addProperty(RDF.type, OslcV2Rm.Requirement);
			// Query members use isQuery true and no access context or project area, and each is
			// linked from the response with rdfs:member.
			addRequirement(containerModel, requirement, entry, shape, properties, true, null, null);		
			queryResponse.addProperty(RDFS.member, requirement);
		}		
	}

	/**
	 * Add the given requirements to the response model.
	 * 
	 * @param containerModel
	 * @param queryResponse
	 * @param members
	 * @param properties
	 * @param shape
	 */
	private void addResourceToResponse(Model containerModel, Resource queryResponse, Set<OslcV2Requirement> members, Properties properties, Shapes shape)
	{

		for (OslcV2Requirement entry : members) {
			final Resource requirement = RdfUtils.createEscapedUri( containerModel, entry.getRdfAboutUrl());
			requirement.addProperty(RDF.type, OslcV2Rm.Requirement);
			// Collection members are built with isQuery false and linked through uses rather than
			// rdfs:member.
			addRequirement(containerModel, requirement, entry, shape, properties, false, null, null);	
			queryResponse.addProperty(OslcV2Rm.uses, requirement);
		}		
	}

	public Model getResourceShapeModel(String rdfAboutUrl, String title, Resource describes, Collection<OslcV2ResourceShapeProperty> properties, Collection<OslcV2Resource.Specialisation> specialisations)
	{
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());

		final Resource resourceShape = RdfUtils.createEscapedUri( model, rdfAboutUrl);
		resourceShape.addProperty(RDF.type, OslcCore.ResourceShape);		
		// Title is added as a plain string, and each shape property below builds its own resource
		// for the given specialisations.
		resourceShape.addProperty(OslcV2DCTerms.title, title);
		resourceShape.addProperty(OslcCore.describes, describes);

		for (OslcV2ResourceShapeProperty property : properties) {
			final Resource resourceShapeProperty = property.createRdfResource(model, specialisations);
			resourceShape.addProperty(OslcCore.property, resourceShapeProperty);
		}
		return model;
	}

	public Model getProjectModel(OslcV2Project oslcV2Project)
	{		
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());

		final Resource project = RdfUtils.createEscapedUri( model, oslcV2Project.getRdfAboutUrl());
		project.addProperty(RDF.type, Rm.DoorsProject);
		project.addProperty(OslcV2DCTerms.title, oslcV2Project.getTitle());
		// Title and description are added as plain strings, and the ACP URI is set with no
		// selection and isQuery false, so the non-query rule applies.
		project.addProperty(OslcV2DCTerms.description, oslcV2Project.getDescription());
		project.addProperty(OslcCore.instanceShape, RdfUtils.createEscapedUri( model, oslcV2Project.getResourceShapeUri()));

		setAcpUri( model, project, oslcV2Project.getAcpUri(), null, false );
		return model;
	}

	public Model getUserModel(UserRecord userRecord)
	{
		// A null record or a missing or invalid resource URI fails with CODE_INVARIANT_VIOLATION
		// before any model is built.
		if (userRecord == null) {
			LogSystem.debug(getClass(), "Unable to create the user model because the user record is null.", new Object[0]);
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The user record is missing");
		}
		else if (userRecord.getResourceUri() == null || !UriUtils.isValidUri(userRecord.getResourceUri())) {
			LogSystem.debug(getClass(), "The resource uri is invalid for user record <{0}>", new Object[] {userRecord.getUserName()});
			throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The user resource uri is invalid");
		}

		final Model model = ModelFactory.createDefaultModel();		
		model.setNsPrefix(OslcV2Foaf.getNsPrefix(), FOAF.getURI());

		// Person and account URIs are both derived from the same user resource URI, only with
		// different resource types.
		final String userDetailsUri = uriBuilder.getUserResourceUri(OslcUriBuilder.UserResourceType.UserDetails, userRecord.getResourceUri());
		final Resource person = model.createResource(userDetailsUri);
		person.addProperty(RDF.type, FOAF.Person);

		final String accountDetailsUri = uriBuilder.getUserResourceUri(OslcUriBuilder.UserResourceType.AccountDetails, userRecord.getResourceUri());
		final Resource onlineAccount = model.createResource(accountDetailsUri);
		onlineAccount.addProperty(RDF.type, FOAF.OnlineAccount);
		onlineAccount.addProperty(FOAF.accountName, userRecord.getUserName());

		person.addProperty(OslcV2Foaf.account, onlineAccount);
		person.addProperty(FOAF.nick, userRecord.getUserName());

		final String userFullName = userRecord.getUserFullName();
		// The full name is optional; null or empty names add no foaf:name.
		if (userFullName != null && userFullName.length() > 0) {
			person.addProperty(FOAF.name, userFullName);
		}

		final String encodedEmail = RmEscapeUtils.encodeEmail(userRecord.getEmail());
		if( encodedEmail != null ) {
			// The mailbox is added only when encodeEmail returns a value, as a mailto: resource
			// around the encoded address.
			person.addProperty(FOAF.mbox, model.createResource("mailto:" + encodedEmail));
		}

		return model;
	}

	public Model getResponseQueryModel(String rdfAboutUrl, String queryBaseUri, String moduleUri, String responseTitle, Set<OslcV2Requirement> members, QueryWriter query, Shapes shape)
	{
		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());		
		model.setNsPrefix("foaf", FOAF.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());

		if (moduleUri != null) {
			final String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
			// The rm_property prefix is registered only when a module URI is known; without it
			// attribute predicates are written with full URIs.
			model.setNsPrefix("rm_property", rmPropertyUri);
		}

		final Resource queryResult = RdfUtils.createEscapedUri( model, rdfAboutUrl);	
		queryResult.addProperty(RDF.type, OslcV2Rm.ResponseInfo);
		queryResult.addProperty(OslcV2DCTerms.title, responseTitle);

		// The response resource listing the members is separate from the ResponseInfo resource;
		// this method adds no statement linking the two.
		final Resource queryResponse = RdfUtils.createEscapedUri( model, queryBaseUri );    		
		Properties properties = (null == query) ? null : query.getProperties();
		// A null member set gives a response with only the ResponseInfo statements.
		if (members != null) {
			addResourceToQueryResponse(model, queryResponse, members, properties, shape);
		}
		return model;
	}

	public Model getRequirementCollectionModel(OslcV2RequirementCollection oslcRequirementCollection, Shapes shape, boolean avoidFormatChanges, Properties properties, Set<OslcV2Requirement> members, String accessContext, String projectArea)
	{
		final String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(),oslcRequirementCollection.getModuleUri());

		final Model model = ModelFactory.createDefaultModel();
		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(OslcV2Rm.getNsPrefix(), OslcV2Rm.getURI());		
		model.setNsPrefix("foaf", FOAF.getURI());
		model.setNsPrefix(Acp.getNsPrefix(), Acp.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(RmDoorsAttributes.getNsPrefix(), RmDoorsAttributes.getURI());
		model.setNsPrefix(AccessContext.getNsPrefix(), AccessContext.getURI());
		model.setNsPrefix(Process.getNsPrefix(), Process.getURI());

		final Collection<OslcV2Resource.Specialisation> specialisations = oslcRequirementCollection.getSpecialisations();
		// Specialisation is not null and is reportable then remove this property
		if( specialisations != null && (specialisations.contains( OslcV2Resource.Specialisation.REPORTING_RR11 ) || specialisations.contains( OslcV2Resource.Specialisation.REPORTING_LQE ))  ) {
			//do nothing!!!
		}else {
			model.setNsPrefix("rm_property", rmPropertyUri);
		}

		final Resource requirementCollection = RdfUtils.createEscapedUri( model, oslcRequirementCollection.getRdfAboutUrl());    		
		requirementCollection.addProperty(RDF.type, OslcV2Rm.RequirementCollection);

		// Requirement Collection Links to Requirements
		if (outputProperty(properties, false, OslcV2Rm.uses)) {
			// With no members supplied, the collection only links to the requirement URLs; with
			// members, each is embedded using the selection nested under uses.
			if (null == members) { // no members given, so link to the requirement URLs
				setRmRequirementCollectionLinks(model, requirementCollection, oslcRequirementCollection.getRequirementURLs());
			} else { // add the member requirements with their nested properties
				// The nested selection for uses applies to member requirements; a null top-level
				// selection leaves them with no selection, so they export everything.
				final Properties requirementProperties = (null != properties) ? properties.getNestedProperties(OslcV2Rm.uses.getURI()) : null;
				addResourceToResponse(model, requirementCollection, members, requirementProperties, shape);
			}
		}

		// Requirement Collection CoreAttributes
		setRmRequirementCollectionAttributes(requirementCollection, oslcRequirementCollection, properties);

		// Requirement Collection DoorsAttributes
		setRmDoorsAttributesForRequirementCollection(model, requirementCollection, oslcRequirementCollection, shape, properties);

		final Set<String> linkTypePredicateUris = (shape != null) ? shape.getRequirementCollectionLinkTypePredicateUris() : null;

		// Requirement Collection external links
		Collection<OslcLinkTypeGroup> externalLinks = oslcRequirementCollection.getExternalLinks();
		setOslcLinks(model, requirementCollection, externalLinks, linkTypePredicateUris, properties, false);

		//get Acp uri
		setAcpUri(model, requirementCollection, oslcRequirementCollection.getAcpUri(), properties, false );

		if (null != accessContext) {
			requirementCollection.addProperty(AccessContext.accessContext, RdfUtils.createEscapedUri( model, accessContext));
		}

		if ( outputProperty(properties, false, OslcDCTerms.isPartOf) ) {
			final String projectUri = oslcRequirementCollection.getProjectUri();
			// isPartOf is written only for a project URI that passes URI validation, so a missing
			// project leaves the property out.
			if (UriUtils.isValidUri(projectUri)) {
				requirementCollection.addProperty(OslcDCTerms.isPartOf, RdfUtils.createEscapedUri( model, projectUri));
			}
		}

		if (!avoidFormatChanges) {
			// When the caller asks to avoid format changes, the applied view type and
			// isAppliedViewOf statements are left out.
			setDoorsModuleTypeForRequirementCollection(model, requirementCollection, oslcRequirementCollection, properties);
		}
		else {
			if (LogSystem.isTraceEnabled(getClass())) {
				LogSystem.trace(getClass(),"Skipping adding Doors Project details which may modify the requirement collections serialised data format for uri <{0}>.",new Object[] { oslcRequirementCollection.getRdfAboutUrl() });
			}
		}

		if (null != projectArea) {
			requirementCollection.addProperty(Process.projectArea, RdfUtils.createEscapedUri( model, projectArea));
		}

		return model;
	}

	public Model getProjectAreaModel(String rdfAboutUrl, String resourceShapeUri, String title, String description, String accessContextUri, String serviceProviderUri)
	{
		final Model model = ModelFactory.createDefaultModel();

		model.setNsPrefix(OslcCore.getNsPrefix(), OslcCore.getURI());
		model.setNsPrefix(OslcV2DCTerms.getNsPrefix(), OslcDCTerms.getURI());
		model.setNsPrefix(Rm.getNsPrefix(), Rm.getURI());
		model.setNsPrefix(AccessContext.getNsPrefix(), AccessContext.getURI());
		model.setNsPrefix(Process.getNsPrefix(), Process.getURI());

		final Resource project = RdfUtils.createEscapedUri( model, rdfAboutUrl);
		project.addProperty(RDF.type, Process.ProjectArea);
		// Description feeds both the description and summary properties.
		project.addProperty(OslcV2DCTerms.title, RdfUtils.createEscapedLiteral( model, title));
		project.addProperty(OslcV2DCTerms.description, RdfUtils.createEscapedLiteral( model, description));
		project.addProperty(OslcCore.instanceShape, RdfUtils.createEscapedUri( model, resourceShapeUri));

		if (accessContextUri != null){
			project.addProperty(AccessContext.accessContext, model.createResource(accessContextUri));	
		}

		project.addProperty(Process.summary, RdfUtils.createEscapedLiteral( model, description));
		// The access flags, the archived flag and the modified time are fixed literals, not read
		// from any input.
		project.addProperty(Process.isAccessPublic, model.createTypedLiteral("false", XSDDatatype.XSDboolean));
		project.addProperty(Process.isAccessVisibleToAccessList, model.createTypedLiteral("true", XSDDatatype.XSDboolean));
		project.addProperty(Process.isAccessVisibleToMembers, model.createTypedLiteral("false", XSDDatatype.XSDboolean));
		project.addProperty(OslcCore.serviceProvider, RdfUtils.createEscapedUri(model, serviceProviderUri));
		project.addProperty(DCTerms.modified, model.createTypedLiteral("1970-01-01T00:00:00.000Z", XSDDatatype.XSDdateTime));
		project.addProperty(OslcCore.archived, model.createTypedLiteral("false", XSDDatatype.XSDboolean));

		return model;
	}
}
