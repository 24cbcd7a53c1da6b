/*
 * Converts OSLC RM value objects to Jena RDF models and converts posted RDF/XML back into XML edit
 * commands. On the outbound side, getRequirementModel and getRequirementCollectionModel create a
 * typed subject resource and add link triples, one blank attrVal node per DOORS attribute, and
 * Dublin Core properties looked up through the attribute mappings. On the inbound side, the
 * create…CommandListFromRDF methods parse the RDF into a fresh model and write EditAttribute and
 * link edit elements through one XMLStreamWriter, returned as a single string. The DOORS edit
 * parser and getRmDoorsAttributes read back the same attrVal → attrDef(name "kind/…", baseType)
 * shape that setRmDoorsAttributes writes.
 */
package com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.v1;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.torlavex.dwa.web.mvc.model.rdf.resource.RdfAttributeMapping;
import com.torlavex.dwa.web.mvc.model.rdf.resource.oslc.AbstractOslcRdfResourceGenerator;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v1.OslcV1AttributeValueRenderer;
import com.torlavex.dwa.web.mvc.model.rdf.util.oslc.v1.OslcV1RdfUtils;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.Calm;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.DoorsV1;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcDCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1DCTerms;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV1Rm;
import com.torlavex.festival.adapter.ers.identity.IdentityConverter;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.ValueType;
import com.torlavex.festival.rmservices.vo.view.OslcV1Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV1RequirementCollection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.springframework.util.StringUtils;

/**
 * Generates Oslc RDF XML from Oslc RM VO.
 * 
 */
public class OslcV1RdfResourceGenerator extends AbstractOslcRdfResourceGenerator
{

    // Attribute definition name prefix
    private static final String ATTR_DEF_PREFIX = "kind/";


    /**
     * Creates the command list without any previous links and edits.
     * 
     * @param newRdfXml
     * @param urn
     * @param knownLinkTypes
     * @return
     */
    public String createRequirementCommandListFromRDF(String newRdfXml, TorlavexUrn urn, Map<String, String> knownLinkTypes,
        RmCore rmCore)
    {
        // Passes null as the previous links model, so link edits are generated with nothing
        // earlier to compare against.
        return createRequirementCommandListFromRDF(newRdfXml, null, urn, knownLinkTypes, rmCore);
    }

    /**
     * Emits commands in a fixed order into one writer: DOORS attribute edits, then title and
     * description edits, then link edits. A null or zero-length input returns "" before urn,
     * rmCore or knownLinkTypes are used.
     */
    public String createRequirementCommandListFromRDF(String newRdfXml, Model oldLinksAndEdited, TorlavexUrn urn,
        Map<String, String> knownLinkTypes, RmCore rmCore)
    {

        String retVal = null;
        if (null != newRdfXml && newRdfXml.length() != 0)
        {
            StringWriter writer = new StringWriter();
            XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
            XMLStreamWriter xmlWriter = null;
            try
            {
                // The stream writer wraps the StringWriter, so every element written by the helper
                // methods below ends up in the returned string.
                xmlWriter = outputFactory.createXMLStreamWriter(writer);

                Guid moduleGuid = IdentityConverter.getInstance().toGuid(urn);
                // The converted text replaces the parameter, so the encoding error log below
                // prints the converted RDF/XML, not the text the caller sent.
                newRdfXml = OslcV1RdfUtils.revertRdfXmlToRootElement(newRdfXml, true);
                Model newLinksAndEdits = ModelFactory.createDefaultModel();
                // The text is encoded as UTF-8 and then parsed as RDF/XML (Jena's default syntax)
                // with an empty base URI.
                InputStream is = new ByteArrayInputStream(newRdfXml.getBytes("UTF-8"));
                newLinksAndEdits.read(is, "");

                // The element order in the output follows this call order; moving a call reorders
                // the commands the caller receives.
                createDOORSAttributeEditCommands(newLinksAndEdits, xmlWriter, moduleGuid, rmCore);

                createOSLCAttributeEdits(newLinksAndEdits, xmlWriter, moduleGuid);

                // The retrieved UriToKnownLinkType map is passed into the
                // below Calm edit generation method. It is not needed
                // in the DOORS/OSLC specific methods above.
                createCALMLinkEdits(newLinksAndEdits, oldLinksAndEdited, xmlWriter, moduleGuid, knownLinkTypes);

                // Flushing pushes any buffered StAX output into the StringWriter before it is
                // read; without it the string could be missing its final elements.
                xmlWriter.flush();
                retVal = writer.toString();
            }
            catch (XMLStreamException e)
            {
                // The stream exception is logged and replaced with an internal command-generation
                // error, so callers only need to handle InternalException.
                LogSystem.error(OslcV1RdfResourceGenerator.class, "Unable to process rdf xml", new Object[] {});
                throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR, new Object[] {});
            }
            catch (UnsupportedEncodingException e)
            {
                LogSystem.error(OslcV1RdfResourceGenerator.class,
                    "Unable to handle encoding for rdf xml <{0}>", new Object[] { newRdfXml });
                throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR, e, new Object[] {});
            }

        }
        else
        {
            // A missing or empty document yields an empty command list rather than null.
            retVal = "";
        }

        return retVal;
    }

    /**
     * Collection updates produce link edits only; no DOORS or Dublin Core edits are generated.
     * existingRequirementCollection must be non-null whenever newRdfXml has content, because it is
     * compared against the parsed model.
     */
    public String createRequirementCollectionCommandListFromRDF(String newRdfXml, Model existingRequirementCollection,
        TorlavexUrn urn, final Map<String, String> knownLinkTypes)
    {

        String retVal = null;
        if (null != newRdfXml && newRdfXml.length() != 0)
        {
            StringWriter writer = new StringWriter();
            XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
            XMLStreamWriter xmlWriter = null;
            try
            {
                xmlWriter = outputFactory.createXMLStreamWriter(writer);

                Guid moduleGuid = IdentityConverter.getInstance().toGuid(urn);
                newRdfXml = OslcV1RdfUtils.revertRdfXmlToRootElement(newRdfXml, true);
                Model newLinksAndEdits = ModelFactory.createDefaultModel();
                InputStream is = new ByteArrayInputStream(newRdfXml.getBytes("UTF-8"));
                newLinksAndEdits.read(is, "");

                // Isomorphism compares the graphs while matching blank nodes by structure, so
                // posting back an unchanged collection produces "" and no commands.
                if (!existingRequirementCollection.isIsomorphicWith(newLinksAndEdits))
                {
                    createCALMLinkEdits(newLinksAndEdits, existingRequirementCollection, xmlWriter, moduleGuid, knownLinkTypes);
                    xmlWriter.flush();
                    retVal = writer.toString();
                }
                else
                {
                    //It turns out there were no updates required.
                    //Return back the empty string.
                    return "";
                }

            }
            catch (XMLStreamException e)
            {
                LogSystem.error(OslcV1RdfResourceGenerator.class, "Unable to process rdf xml", new Object[] {});
                throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR, new Object[] {});
            }
            catch (UnsupportedEncodingException e)
            {
                LogSystem.error(OslcV1RdfResourceGenerator.class,
                    "Unable to handle encoding for rdf xml <{0}>", new Object[] { newRdfXml });
                throw new InternalException(InternalException.Reason.XML_COMMAND_GENERATION_ERROR, e, new Object[] {});
            }

        }
        else
        {
            //No changes were sent, return 
            //empty string in order for client to not
            //execute anything.
            return "";
        }

        // Reached only on the changed path; both empty-input and unchanged-graph paths return ""
        // earlier.
        return retVal;
    }

    /**
     * Generates the Jena Model for the OSLC Requirement Vo.
     * 
     * @param oslcRequirement
     * @return Jena Model containing the populated rdf resources.
     */
    public Model getRequirementModel(OslcV1Requirement oslcRequirement, List<String> oslcAttributeNames)
    {

        // Builds a new model on each call, binding four namespace prefixes, where the Dublin Core
        // prefix name comes from OslcV1DCTerms and its namespace URI from OslcDCTerms. Attributes
        // whose display names are in oslcAttributeNames are left out of the DOORS attrVal nodes;
        // the Dublin Core properties are still read from the full attribute list.
        Model model = ModelFactory.createDefaultModel();

        // Set the Default namespace prefixes.
        model.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
        model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
        model.setNsPrefix(Calm.getNsPrefix(), Calm.getURI());
        model.setNsPrefix(DoorsV1.getNsPrefix(), DoorsV1.getURI());

        // The subject URI is the value object's rdfAbout URL, and every property below hangs off
        // this one resource.
        Resource requirement = model.createResource(oslcRequirement.getRdfAboutUrl());
        requirement.addProperty(RDF.type, OslcV1Rm.Requirement);

        // Set Calm attributes
        setRmCalmLinks(model, requirement, oslcRequirement.getCalmLinkTypeGroups());

        // Set Doors attributes.
        setRmDoorsAttributes(model, requirement, oslcRequirement.getAttributeList(), oslcAttributeNames);

        // Set Oslc RM specific attributes.
        setRmRequirementAttributes(requirement, oslcRequirement.getAttributeList());

        return model;
    }

    /**
     * Generates the Jena Model for the OSLC RequirementCollection Vo.
     * 
     * @param oslcRequirementCollection
     * @return Jena Model containing the populated rdf resources.
     */
    public Model getRequirementCollectionModel(OslcV1RequirementCollection oslcRequirementCollection, List<String> oslcAttributeNames)
    {

        // Same construction as the requirement model, with rdf:li member links added first and a
        // collection-specific set of Dublin Core properties.
        Model model = ModelFactory.createDefaultModel();

        // Set the Default namespace prefixes.
        model.setNsPrefix(OslcV1DCTerms.getNsPrefix(), OslcDCTerms.getURI());
        model.setNsPrefix(OslcV1Rm.getNsPrefix(), OslcV1Rm.getURI());
        model.setNsPrefix(Calm.getNsPrefix(), Calm.getURI());
        model.setNsPrefix(DoorsV1.getNsPrefix(), DoorsV1.getURI());

        Resource requirementCollection = model.createResource(oslcRequirementCollection.getRdfAboutUrl());
        requirementCollection.addProperty(RDF.type, OslcV1Rm.RequirementCollection);

        // Set Requirement Collection Links
        setRmRequirementCollectionLinks(model, requirementCollection, oslcRequirementCollection.getRequirementURLs());

        // Set Calm attributes
        setRmCalmLinks(model, requirementCollection, oslcRequirementCollection.getCalmLinkTypeGroups());

        // Set Doors attributes.
        setRmDoorsAttributes(model, requirementCollection, oslcRequirementCollection.getAttributeList(), oslcAttributeNames);

        // Set Oslc RM specific attributes.
        setRmRequirementCollectionAttributes(requirementCollection, oslcRequirementCollection.getDisplayName(),
            oslcRequirementCollection.getAttributeList());

        return model;
    }

    /**
     * Returns a new mapping instance on each call, so callers do not share or mutate a common one.
     */
    public RdfAttributeMapping getRequirementAttributeMapping()
    {
        RdfAttributeMapping oslcV1RmAttributeMappings = new OslcV1RmRequirementAttributeMapping();
        return oslcV1RmAttributeMappings;
    }

    public RdfAttributeMapping getRequirementCollectionAttributeMapping()
    {
        RdfAttributeMapping oslcV1RmAttributeMappings = new OslcV1RmRequirementCollectionAttributeMapping();
        return oslcV1RmAttributeMappings;
    }

    /**
     * Each Dublin Core property is filled by resolving a mapping key to a DOORS display name and
     * then reading that attribute's value from the list, e.g. "TITLE" → "Object Heading" → its
     * value becomes dcterms:title.
     */
    protected void setRmRequirementAttributes(Resource requirement, AttributeValueList attributeValueList)
    {
        OslcV1RmRequirementAttributeMapping oslcV1RmAttributeMappings = new OslcV1RmRequirementAttributeMapping();

        requirement.addProperty(OslcDCTerms.contributor,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("CONTRIBUTOR")));
        requirement.addProperty(OslcDCTerms.created,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("CREATED_ON")));
        requirement.addProperty(OslcDCTerms.creator,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("CREATED_BY")));
        requirement.addProperty(OslcDCTerms.modified,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("LAST_MODIFIED_ON")));
        requirement.addProperty(OslcDCTerms.description,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("DESCRIPTION")));
        requirement
            .addProperty(OslcDCTerms.title, OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("TITLE")));
    }

    /**
     * Collections carry only creator, created, modified and title; there is no description or
     * contributor.
     */
    protected void setRmRequirementCollectionAttributes(Resource requirementCollection, String viewDisplayName,
        AttributeValueList attributeValueList)
    {
        OslcV1RmRequirementCollectionAttributeMapping oslcV1RmAttributeMappings = new OslcV1RmRequirementCollectionAttributeMapping();

        requirementCollection.addProperty(OslcDCTerms.creator,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("CREATED_BY")));
        requirementCollection.addProperty(OslcDCTerms.created,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("CREATED_ON")));
        requirementCollection.addProperty(OslcDCTerms.modified,
            OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("LAST_MODIFIED_ON")));
        String title = OslcV1RdfUtils.getAttributeValue(attributeValueList, oslcV1RmAttributeMappings.getDisplayName("TITLE"));
        // hasText rejects null, empty and whitespace-only names, so only a real view name is
        // appended: title "Reqs" and view "Standard" give "Reqs - Standard", while a blank view
        // name leaves "Reqs".
        title = StringUtils.hasText(viewDisplayName) ? title + " - " + viewDisplayName : title;
        requirementCollection.addProperty(OslcDCTerms.title, title);
    }


    /**
     * Creates the Edit Attribute command for a DOORS attribute resource.
     * 
     * @param writer
     * @param moduleGuid
     * @throws XMLStreamException
     */
    protected void createAttributeEditCommand(Resource res, XMLStreamWriter writer, Guid moduleGuid, RmCore rmCore) throws XMLStreamException
    {

        // Reads one attrVal node back into a name and a value and writes a single EditAttribute
        // element for it, unless the module reports the attribute as attribute or layout DXL. The
        // name and base type come from the attrDef node, and the value comes from rdf:value
        // interpreted with them.
        final boolean DO_UNESCAPE = true;
        final boolean IS_NOT_REQUIRED = false;

        String attrDefString = "";
        String value = "";
        String baseType = "";
        String typeName = "";

        // Without an attrDef node, attrDefString stays "" and no element is written, although
        // rmCore is still queried below with the empty name.
        if (res.hasProperty(DoorsV1.attrDef))
        {
            Statement stmt = null;

            try
            {
                // getRequiredProperty throws PropertyNotFoundException when the property is
                // absent; that exception is turned into an OslcException that names the attrDef
                // property.
                stmt = res.getRequiredProperty(DoorsV1.attrDef);
            }
            catch (PropertyNotFoundException e)
            {
                throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, new Object[] { DoorsV1.attrDef.toString() });
            }

            Resource attrDefResource = stmt.getResource();

            // name property
            typeName = OslcV1RdfUtils.getPropertyValue(attrDefResource, DoorsV1.name, IS_NOT_REQUIRED, DO_UNESCAPE);
            // Only names carrying the "kind/" prefix are accepted: "kind/Priority" gives
            // "Priority", while a name without the prefix leaves attrDefString empty and
            // suppresses the command.
            if (typeName.startsWith(ATTR_DEF_PREFIX))
            {
                attrDefString = typeName.substring(ATTR_DEF_PREFIX.length());
            }

            // baseType property
            baseType = OslcV1RdfUtils.getPropertyValue(attrDefResource, DoorsV1.baseType);
        }

        if (res.hasProperty(RDF.value))
        {
            // The full prefixed typeName is passed with the base type, which matters for
            // enumerations written outbound as "kind/Name#value".
            value = OslcV1RdfUtils.getDoorsPropertyValue(res, RDF.value, baseType, typeName);
        }

        // Both DXL checks are made for every attrVal node, including ones whose name came out
        // empty.
        final boolean isAttributeDxl = rmCore.isAttributeDefinitionAttributeDxl(moduleGuid, attrDefString);
        final boolean isLayoutDxl = rmCore.isAttributeDefinitionLayoutDxl(moduleGuid, attrDefString);

        // An EditAttribute element is written only for a non-empty name that is neither kind of
        // DXL.
        if (!isAttributeDxl && !isLayoutDxl && (attrDefString.length() > 0))
        {

            // Attributes must be written right after writeStartElement and before writeEndElement,
            // or the StAX writer rejects them.
            writer.writeStartElement("EditAttribute");
            writer.writeAttribute("value", value);
            writer.writeAttribute("attrName", attrDefString);
            writer.writeEndElement();
        }
    }


    /**
     * Creates the Edit Attribute commands for every DOORS attribute value in the model.
     * 
     * @param model
     * @param writer
     * @param moduleGuid
     * @throws XMLStreamException
     */
    protected void createDOORSAttributeEditCommands(Model model, XMLStreamWriter writer, Guid moduleGuid, RmCore rmCore)
        throws XMLStreamException
    {

        RDFNode rdfNode = null;
        Resource res = null;

        // Visits every object of attrVal anywhere in the model, whatever its subject; each object
        // must be a resource, because the cast to Resource fails on a literal.
        NodeIterator iter = model.listObjectsOfProperty(DoorsV1.attrVal);
        while (iter.hasNext())
        {
            rdfNode = iter.nextNode();
            res = rdfNode.as(Resource.class);

            createAttributeEditCommand(res, writer, moduleGuid, rmCore);
        }
    }

    /**
     * Maps every dcterms:title literal to an "Object Heading" edit and every dcterms:description
     * literal to an "Object Short Text" edit, matching the display names used by
     * OslcV1RmRequirementAttributeMapping. The subject is not checked, and each object must be a
     * literal for the cast to succeed.
     */
    protected void createOSLCAttributeEdits(Model model, XMLStreamWriter writer, Guid moduleGuid) throws XMLStreamException
    {

        RDFNode rdfNode = null;

        NodeIterator iter = model.listObjectsOfProperty(OslcDCTerms.title);
        while (iter.hasNext())
        {
            rdfNode = iter.nextNode();
            Literal literal = rdfNode.as(Literal.class);

            // The literal text goes through stripXhtmlFlags before it is written as the attribute
            // value.
            String value = OslcV1RdfUtils.stripXhtmlFlags(literal.getString());

            writer.writeStartElement("EditAttribute");
            writer.writeAttribute("value", value);
            writer.writeAttribute("attrName", "Object Heading");
            writer.writeEndElement();

        }

        iter = model.listObjectsOfProperty(OslcDCTerms.description);
        while (iter.hasNext())
        {
            rdfNode = iter.nextNode();
            Literal literal = rdfNode.as(Literal.class);

            String value = OslcV1RdfUtils.stripXhtmlFlags(literal.getString());

            writer.writeStartElement("EditAttribute");
            writer.writeAttribute("value", value);
            writer.writeAttribute("attrName", "Object Short Text");
            writer.writeEndElement();
        }
    }

    /**
     * Adds the requirements links to the rm requirement collection resource.
     * 
     * @param model
     * @param requirementCollection
     */
    protected static void setRmRequirementCollectionLinks(Model model, Resource requirementCollection, Set<String> requirementLinks)
    {

        // A null set adds no member links; an empty set has the same effect.
        if (requirementLinks != null)
        {
            // Container indexes start at 1, so two URIs become rdf:_1 and rdf:_2, numbered in the
            // set's iteration order.
            int index = 1;
            Resource resourceUri = null;
            for (String uri : requirementLinks)
            {
                resourceUri = model.createResource(uri);
                requirementCollection.addProperty(RDF.li(index++), resourceUri);
            }
        }
    }

    /**
     * Adds all the doors attributes to the specified resource via the specified jena model.
     * 
     * @param model
     * @param resource
     * @param attributeValueList
     */
    protected void setRmDoorsAttributes(Model model, Resource resource, AttributeValueList attributeValueList)
    {

        // empty list specifies that all attributes are needed even AttributeNames.
        List<String> oslcAttributeNames = new ArrayList<String>();
        // Passing an empty exclusion list means no attribute is skipped.
        setRmDoorsAttributes(model, resource, attributeValueList, oslcAttributeNames);
    }

    /**
     * Adds the doors attributes to the specified resource via the specific jena model, skipping those whose display
     * name is in the oslcAttributeNames list. If the list is empty, all attributes are added.
     * 
     * @param model
     * @param resource
     * @param attributeValueList
     * @param oslcAttributeNames
     */
    protected void setRmDoorsAttributes(Model model, Resource resource, AttributeValueList attributeValueList, List<String> oslcAttributeNames)
    {
        // This local constant shadows the class field and holds the same "kind/" prefix.
        final String ATTR_DEF_PREFIX = "kind/";
        final String ENUMERATED_TOKEN = "#";

        for (AttributeValue attributeValue : attributeValueList.getValues())
        {
            // skip attributes whose displayName is in the specified list
            if (oslcAttributeNames.contains(attributeValue.getDisplayName()))
            {
                continue;
            }

            String encodedName = null;
            try
            {
                String displayName = attributeValue.getDisplayName();
                // URL encoding turns spaces into '+', so "Object Text" becomes the name
                // "kind/Object+Text".
                encodedName = URLEncoder.encode(displayName, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                LogSystem.warn(AbstractOslcRdfResourceGenerator.class,
                    "Unable to encode the Doors attribute name: <{0}>",
                    new Object[] { attributeValue.getDisplayName() });
                throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, new Object[] { attributeValue.getDisplayName() });
            }
            String name = ATTR_DEF_PREFIX + encodedName;
            ValueType type = attributeValue.getType();
            // The base type is the name of the fundamental type's enum constant.
            String baseType = type.getFundamentalType().name();
            String value;
            try
            {
                value = OslcV1AttributeValueRenderer.getAttributeValueAsString(attributeValue);
                // Enumeration values are qualified with the attribute name, e.g. attribute
                // "Status" with value "Open" becomes "kind/Status#Open"; other types keep the
                // rendered value as it is.
                value = type.getFundamentalType() == ValueType.FundamentalType.ENUMERATION ? name + ENUMERATED_TOKEN + value : value;
            }
            catch (Exception e)
            {
                LogSystem.warn(AbstractOslcRdfResourceGenerator.class,
                    "Unable to retreive the value for the Doors attribute: <{0}>",
                    new Object[] { attributeValue.getDisplayName() });
                throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, new Object[] { attributeValue.getDisplayName() });
            }

            // Create attribute for each doors attribute under the resource
            Resource attributeResource = model.createResource();
            Resource attrDefResource = model.createResource();

            // The boolean argument makes Jena treat the value as a well-formed XML literal.
            attributeResource.addProperty(RDF.value, model.createLiteral(value, true));
            attrDefResource.addProperty(DoorsV1.baseType, baseType);
            attrDefResource.addProperty(DoorsV1.name, name);

            // Add the attrDefResource as object attribute of the attribute
            // resource
            attributeResource.addProperty(DoorsV1.attrDef, attrDefResource);

            // This links the blank value node from the subject; the inbound parsers start from
            // this attrVal triple.
            resource.addProperty(DoorsV1.attrVal, attributeResource);
        }
    }

    @Override
    protected void setRmCalmLinks(Model model, Resource resource, Map<String, List<String>> calmLinkTypeGroups)
    {
        // A null map adds no links.
        if (calmLinkTypeGroups == null)
            return;

        for (Map.Entry<String, List<String>> value : calmLinkTypeGroups.entrySet())
        {
            String calmLinkType = value.getKey();
            // Looking the key up again returns the same list as the entry; each list must be
            // non-null or the loop below throws.
            List<String> calmLinks = calmLinkTypeGroups.get(calmLinkType);
            for (String uri : calmLinks)
            {
                // The group key is used as the property URI and each listed URI becomes an object
                // resource, so a key with two URIs adds two triples.
                resource.addProperty(model.createProperty(calmLinkType), model.createResource(uri));
            }
        }
    }


    /**
     * Retrieves all the doors attributes and its values in a map from the specified model.
     * 
     * @param model
     * @return
     */
    public Map<String, String> getRmDoorsAttributes(Model model)
    {
        // A HashMap is used, so if two nodes decode to the same name, the one processed later wins
        // and iteration order is not defined.
        Map<String, String> doorsAttributesWithValues = new HashMap<String, String>();
        RDFNode rdfNode = null;
        Resource res = null;
        Pair<String, String> doorsAttribute = null;

        NodeIterator iter = model.listObjectsOfProperty(DoorsV1.attrVal);
        while (iter.hasNext())
        {
            rdfNode = iter.nextNode();
            res = rdfNode.as(Resource.class);
            doorsAttribute = getRmDoorsAttributeResourceValue(res);
            // Nodes without a usable name or value produce null and are left out of the map.
            if (doorsAttribute != null)
            {
                doorsAttributesWithValues.put(doorsAttribute.getFirst(), doorsAttribute.getSecond());
            }
        }
        return doorsAttributesWithValues;
    }


    /**
     * Retrieves the doors attribute display name and its value from the specified Jena resource and return this
     * doorsAttribute name to value pair.
     * 
     * @param res
     * @return
     */
    private Pair<String, String> getRmDoorsAttributeResourceValue(Resource res)
    {
        final boolean DO_UNESCAPE = true;
        final boolean IS_NOT_REQUIRED = false;

        // Parses a node the same way as createAttributeEditCommand, but with no DXL checks and
        // nothing written to a stream.
        String attrDefString = "";
        String value = "";
        String baseType = "";
        String typeName = "";

        Pair<String, String> doorsAttribute = null;

        if (res.hasProperty(DoorsV1.attrDef))
        {
            Statement stmt = null;

            try
            {
                stmt = res.getRequiredProperty(DoorsV1.attrDef);
            }
            catch (PropertyNotFoundException e)
            {
                throw new OslcException(OslcException.Reason.INVALID_DOCUMENT_PROPERTY, new Object[] { DoorsV1.attrDef.toString() });
            }

            Resource attrDefResource = stmt.getResource();

            // name property
            typeName = OslcV1RdfUtils.getPropertyValue(attrDefResource, DoorsV1.name, IS_NOT_REQUIRED, DO_UNESCAPE);
            if (typeName.startsWith(ATTR_DEF_PREFIX))
            {
                attrDefString = typeName.substring(ATTR_DEF_PREFIX.length());
            }

            // baseType property
            baseType = OslcV1RdfUtils.getPropertyValue(attrDefResource, DoorsV1.baseType);
        }

        if (res.hasProperty(RDF.value))
        {
            value = OslcV1RdfUtils.getDoorsPropertyValue(res, RDF.value, baseType, typeName);
        }

        // Both parts must contain non-whitespace text, so a node with a missing prefix, an empty
        // value or a whitespace-only value yields null.
        if (StringUtils.hasText(attrDefString) && StringUtils.hasText(value))
        {
            doorsAttribute = new Pair<String, String>(attrDefString, value);
        }

        return doorsAttribute;
    }

}
