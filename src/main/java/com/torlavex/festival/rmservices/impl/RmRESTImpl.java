package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.DataModelUtilities;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.DocumentImp;
import com.torlavex.festival.datamodel.impl.data.UserRecord;
import com.torlavex.festival.generalservices.addressing.Address;
import com.torlavex.festival.generalservices.addressing.ContainerAddress;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.exception.AddressingException;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.filter.FilterDefinitionType;
import com.torlavex.festival.generalservices.identity.ETag;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;
import com.torlavex.festival.generalservices.xmlutil.XmlUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.util.RmAttributeValueRenderer;
import com.torlavex.festival.rmservices.impl.util.RmServicesCommons;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueListImpl;
import com.torlavex.festival.rmservices.impl.vo.view.OslcV2RequirementImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.oslc.RmAclInfo;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;
import com.torlavex.festival.rmservices.vo.view.OslcV2Requirement;
import com.torlavex.festival.rmservices.vo.view.OslcV2Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("Duplicates")
public class RmRESTImpl implements RmREST {
    /** DML object used for retrieving data model objects. */
    private DataModelFinder dataModelFinder;

    public enum OslcBackLinkConstants {
        CALM_1_IMPLEMENTED_BY_LINK_TYPE("http://jazz.net/xmlns/prod/jazz/calm/1.0/implementedBy"),
        CALM_1_VALIDATED_BY_LINK_TYPE("http://jazz.net/xmlns/prod/jazz/calm/1.0/validatedBy"),
        CALM_1_ELABORATED_BY_LINK_TYPE("http://jazz.net/xmlns/prod/jazz/calm/1.0/elaboratedBy"),
        CALM_1_CM_BACKLINK("implementsRequirement"),
        CALM_1_QM_BACKLINK("validatesRequirement"),
        CALM_1_RM_BACKLINK("elaboratesRequirement"),
        CALM_1_NAMESPACE("calm"),
        CALM_1_NAMESPACE_URI("http://jazz.net/xmlns/prod/jazz/calm/1.0/"),
        RTC_CM_1_NAMESPACE("rtc_cm"),
        RTC_CM_1_NAMESPACE_URI("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/"),
        RDF_RESOURCE_ATTRIBUTE_NAME("rdf:resource"),
        RDF_LABEL_ATTRIBUTE_NAME("rdf:label");

        private final String value;

        OslcBackLinkConstants(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    private RmServicesCommons rmServicesCommons;
    private final RmAddressing rmaddressing;
    private final RmCore rmCore;
    private final RmView rmView;
    /**
     * Logger specified in configuration.
     */
    private final Logger logger = LogManager.getLogger(this.getClass());
    /**
     * Constructor.
     *
     * @param dataModelFinder the object used for finding objects in the data model
     * @param rmCore Core data access
     * @param rmView Specific handling for CRUD operations on Documents and RequirementCollections.
     */
    public RmRESTImpl(DataModelFinder dataModelFinder,
                      RmServicesCommons rmServicesCommons,
                      RmAddressing rmaddressing,
                      RmCore rmCore, RmView rmView) {
        this.dataModelFinder = dataModelFinder;
        this.rmServicesCommons = rmServicesCommons;
        this.rmaddressing = rmaddressing;
        this.rmCore = rmCore;
        this.rmView = rmView;
    }

    @Override
    public void postRequirementFactory(Guid guid, RelativePlacement placement, String commandXML){
        HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(guid);
        rmServicesCommons.assertDeleteState(hierarchyObject);
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(guid);
        utilities.createRequirement(guid, placement, commandXML);
    }

    @Override
    public void putRequirement(Guid guid, String commandXML) {
        HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(guid);
        rmServicesCommons.assertDeleteState(hierarchyObject);
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(guid);
        utilities.editRequirement(guid, commandXML);
    }

    @Override
    public void putRequirementCollection(Guid moduleGuid, Guid viewGuid, String commandXML) {
        Document hierarchyObject = (Document) dataModelFinder.findHierarchyObject(moduleGuid);
        rmServicesCommons.assertDeleteState(hierarchyObject);
        DataModelUtilities utilities = dataModelFinder.getDataModelUtilities(moduleGuid);
        utilities.editRequirementCollection(moduleGuid, viewGuid, commandXML);
    }

    @Override
    public Set<String> getRequirementCollectionRequirementUris(Guid moduleGuid, Guid viewGuid, String view){
        return getRequirementCollectionRequirementUris(moduleGuid, viewGuid, view,false);
    }

    @Override
    public Set<String> getRequirementCollectionRequirementUris(Guid moduleGuid,
                                                               Guid viewGuid,
                                                               String view,
                                                               boolean isRepositoryIdPresent){
        // A null view falls back to the module's standard view before the filter is derived.
        if(viewGuid == null){
           viewGuid = rmView.getStandardViewGuid(moduleGuid);
        }
        FilterDefinitionType filterDefinitionType = determineFilterDefinition(viewGuid, null);
        HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(moduleGuid);
        Document module = (Document) hierarchyObject;
        List<ViewContentElement> vhc = module.getRequirementCollection(viewGuid, filterDefinitionType);
        // LinkedHashSet keeps view order and drops duplicate URIs.
        Set<String> requirementUris = new LinkedHashSet<>();
        for (ViewContentElement element : vhc) {
            String uri = rmaddressing.makeDoorsResourceUri(moduleGuid, element.getGuid(), isRepositoryIdPresent);
            requirementUris.add(uri);
        }
        return requirementUris;

    }

    /**
     * The filterDefinition argument is ignored; the filter comes only from whether the view guid
     * is a filter guid.
     */
    private FilterDefinitionType determineFilterDefinition(Guid viewGuid, String filterDefinition){
        FilterDefinitionType filterDefinitionType = null;
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(viewGuid);
        filterDefinitionType = guidHelper.isGuidAFilter(viewGuid) ? new DocumentImp.AppliedFilterDefinition(viewGuid) : FilterDefinitionType.NO_FILTER_DEFINED;
        return filterDefinitionType;
    }

    @Override
    public DocumentAddress getDocumentAddress(TorlavexUrn urn) {
        return getDocumentAddress(urn, null);
    }

    @Override
    public DocumentAddress getDocumentAddress(TorlavexUrn urn, String viewId) {
        return getDocumentAddress(urn, viewId, "");
    }

    @Override
    public DocumentAddress getDocumentAddress(TorlavexUrn urn, String viewId, String configurationContext) {
        return getDocumentAddress(urn, viewId, configurationContext, false);
    }

    @Override
    public DocumentAddress getDocumentAddress(TorlavexUrn urn, String viewId, String configurationContext, boolean ignoreOptedinError) {
        DocumentAddress docAddress = null;
        // The address must resolve to a module, and the module must not be soft-deleted, or this
        // throws.
        Address address = rmaddressing.getAddress(urn, viewId, configurationContext, ignoreOptedinError);
        verifyAddressType(Address.DestinationType.MODULE, address);
        docAddress = (DocumentAddress)address;
        verifyRequirementCollectionExists(docAddress);
        return docAddress;
    }

    @Override
    public ObjectAddress getObjectAddress(TorlavexUrn urn) {
        return getObjectAddress(urn, "");
    }

    @Override
    public ObjectAddress getObjectAddress(TorlavexUrn urn, String configContext) {
        return getObjectAddress(urn, configContext, false);
    }

    @Override
    public ObjectAddress getObjectAddress(TorlavexUrn urn, String configContext, boolean ignoreOptedinError) {
        ObjectAddress objectAddress = null;
        Address address = rmaddressing.getAddress(urn, null, configContext, ignoreOptedinError);
        verifyAddressType(Address.DestinationType.OBJECT, address);
        objectAddress = (ObjectAddress)address;
        return objectAddress;
    }

    @Override
    public String getUri(TorlavexUrn urn, String viewId) {
        // Resolves the address once just to branch on its type, then resolves it again with the
        // typed getter, which also runs its checks. Other destination types yield an empty string.
        Address address = rmaddressing.getAddress(urn, viewId);
        String url = "";
        if(address.getDestinationType() == Address.DestinationType.OBJECT){
            ObjectAddress objectAddress = getObjectAddress(urn);
            url = rmCore.getUri(objectAddress.getObjectGuid());
        } else if(address.getDestinationType() == Address.DestinationType.MODULE){
            DocumentAddress documentAddress = getDocumentAddress(urn, viewId);
            url = rmView.getUri(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
        }
        return url;
    }

    @Override
    public String getConceptUri(TorlavexUrn urn, String viewId) {
        Address address = rmaddressing.getAddress(urn, viewId);
        String conceptUri = "";
        if(address.getDestinationType() == Address.DestinationType.OBJECT){
            ObjectAddress objectAddress = getObjectAddress(urn);
            conceptUri = rmCore.getUri(objectAddress.getObjectGuid());
        } else if(address.getDestinationType() == Address.DestinationType.MODULE){
            DocumentAddress documentAddress = getDocumentAddress(urn, viewId);
            conceptUri = rmView.getUri(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
        }
        return conceptUri;
    }

    @Override
    public String getVersionedUrl(TorlavexUrn urn, String viewId, String configurationContext){
        return getVersionedUrl(urn, viewId, configurationContext, false);
    }

    public String getVersionedUrl(
            TorlavexUrn urn,
            String viewId,
            String configurationContext,
            boolean ignoreOptedinError) {
        // Unlike getUri, this casts directly and skips the deleted checks.
        Address address = rmaddressing.getAddress(urn, viewId, configurationContext, ignoreOptedinError);
        String versionedUrl = "";
        if (address.getDestinationType() == Address.DestinationType.OBJECT) {
            ObjectAddress objectAddress = (ObjectAddress) address;
            versionedUrl = rmCore.getUrl(objectAddress.getObjectGuid());
        } else if (address.getDestinationType() == Address.DestinationType.MODULE) {
            DocumentAddress documentAddress = (DocumentAddress) address;
            versionedUrl = rmCore.getUrl(documentAddress.getDocumentGuid(), documentAddress.getViewGuid());
        }
        return versionedUrl;
    }

    @Override
    public String getUri(Guid guid) {
        String url =  getUri(guid, null);
        return url;
    }

    @Override
    public String getUri(Guid guid, Guid viewGuid){
        String url = "";
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
        // Module guids include the view in the URI, and a null view is passed through. Other guids
        // ignore viewGuid.
        if(guidHelper.isGuidAModule(guid)){
           url = rmCore.getUri(guid, viewGuid);
        } else {
          url = rmCore.getUri(guid);
        }
        return url;
    }

    @Override
    public String getBackLinkResourceUri(String linkTypeUri, String xml) {
        String uri = "";
        // Only the implementedBy link type is supported; any other link type throws
        // UNKNOWN_LINK_TYPE_URI.
        if (linkTypeUri.equals(OslcBackLinkConstants.CALM_1_IMPLEMENTED_BY_LINK_TYPE.getValue())) {
            String RTC_BACKLINK_URI = "oslc_cm:collref";
            org.w3c.dom.Document document = XmlUtils.buildDocumentFromString(xml, true);
            Element root = document.getDocumentElement();
            NodeList nameList = root.getElementsByTagNameNS(OslcBackLinkConstants.CALM_1_NAMESPACE_URI.getValue(), OslcBackLinkConstants.CALM_1_CM_BACKLINK.getValue());
            // Takes the first calm:implementsRequirement element whose oslc_cm:collref attribute
            // has text. If none has one, the last attribute read is returned, which is empty when
            // the attribute is absent.
            for (int i = 0; i < nameList.getLength(); i++) {
                Node node = nameList.item(i);
                uri = ((Element) node).getAttribute(RTC_BACKLINK_URI);
                if (StringUtils.hasText(uri)) {
                    break;
                }
            }
            logger.debug("Extracted back link resource uri: " + uri);
            return uri;
        } else {
            logger.debug("Unable to extract the back link resource uri because the link type was unexpected: " + linkTypeUri);
            throw new ResourceException(ResourceException.Reason.UNKNOWN_LINK_TYPE_URI, new Object[] {linkTypeUri});
        }
    }

    @Override
    public AttributeValueList getPublicAttributeValues(Guid guid, List<String> additionalAttributeNames){

        HierarchyObject node = dataModelFinder.findHierarchyObject(guid);

        if (null == node) {
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, new Object[] {guid});
        }

        // Null additional names are treated as none, so every private attribute is skipped.
        if(additionalAttributeNames == null)
            additionalAttributeNames = new ArrayList<>();
        boolean deleted = node.isSoftDeleted() || node.isHardDeleted();
        boolean isBaselinedDocument = node.getKind().getBaseType() == Kind.KindType.BASELINE;

        // Unreadable objects yield an empty list but still carry the deleted and baselined flags.
        if(node.getUserPermissions().isReadable()) {

            List<String>  skippedAttributes = new ArrayList<String>();
            List<AttributeValue> namedValues = new ArrayList<>();

            Kind kind = node.getKind();
            Collection<AttributeDefinition> attrs = kind.getAttributeDefinitions();

            for (AttributeDefinition ad : attrs) {

                // Skip Object Number as we have unique identifier
                if(Kind.KindType.INFORMATION_OBJECT == kind.getBaseType() &&
                    ad.getGuid().isVersionOf(node.getBaseKind().getObjectNumberAttributeDefinition().getGuid())) {
                    continue;
                }

                boolean isAttributeDxl = rmCore.isAttributeDefinitionAttributeDxl(guid,ad.getDisplayName());
                if (isAttributeDxl) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;//skip
                }
                boolean isLayoutDxl = rmCore.isAttributeDefinitionLayoutDxl(guid,ad.getDisplayName());
                if (isLayoutDxl) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;//skip
                }
                if (ad.isPrivate() && !additionalAttributeNames.contains(ad.getDisplayName()) ) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;
                }

                final AttributeValue nav = rmServicesCommons.makeAttributeValue(node, ad);
                namedValues.add(nav);
            }

            if (skippedAttributes.size() > 0) {
                LogSystem.debug(this.getClass(), "getPublicAttributeValues skipped the following attributes: {0}", new Object[] { skippedAttributes });
            }
            return new AttributeValueListImpl(namedValues,deleted,isBaselinedDocument);
        }
        //when no visible attributes of this object empty list is returned
        List<AttributeValue> empty = Collections.emptyList();
        return new AttributeValueListImpl(empty,deleted,isBaselinedDocument);
    }

    /**
     * Retrieves the operation-specific collection of public attribute values contained by the object with the given
     * Guid.
     * <p>
     * The object not found exception:<br />
     * A data model exception will be thrown if the given Guid does not reference a valid data model object.
     * <p>
     * The empty attribute value list:<br />
     * If the object is defined for the project but contains no public attributes, then this method will return an
     * empty Collecion of {@link AttributeValue}s.
     *
     * @param guid the Guid of the data model object to retrieve attribute values from
     * @param additionalAttributeNames collection containing additional Attribute names which should be considered visible
     * @param requiredAttrPredicates predicate required for Override hierarchy, by default all available attributes are
     * returned in AttributeValueList
     * @param includeAll return all attributes if it is true
     *
     * @return the collection of public attribute values
     *
     * @throws DataModelException if the given object or its underlying project(s) are not found
     */
    @Override
    public AttributeValueList getPublicAttributeValues(Guid guid, List<String> additionalAttributeNames
                                                       , Collection<String> requiredAttrPredicates
                                                       , boolean includeAll
            , String moduleNamespace, HierarchyObject node){

        // A node passed in avoids a second lookup; it is assumed to belong to guid.
        if (null == node) {
            node = dataModelFinder.findHierarchyObject(guid);
        }

        if (null == node) {
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, new Object[] {guid});
        }

        Set<String> additionalAttributeNamesForLookup  = null;

        // Names are copied into a set so lookups are fast and the caller's list is never modified.
        if(additionalAttributeNames == null) {
            additionalAttributeNamesForLookup =  new LinkedHashSet<>();
        } else {
            additionalAttributeNamesForLookup = new LinkedHashSet<>(additionalAttributeNames);
        }


        if(null == requiredAttrPredicates ) {
            requiredAttrPredicates = new LinkedHashSet<>();
        }





        boolean deleted = node.isSoftDeleted() || node.isHardDeleted();
        boolean isBaselinedDocument = node.getKind().getBaseType() == Kind.KindType.BASELINE;

        if(node.getUserPermissions().isReadable()) {

            List<String>  skippedAttributes = new ArrayList<String>();
            List<AttributeValue> namedValues = new ArrayList<>(200);

            Kind kind = node.getKind();
            Collection<AttributeDefinition> attrs = kind.getAttributeDefinitions();
            Kind baseAttrs = node.getBaseKind();
            StringBuffer eTag = new StringBuffer();
            eTag.append(ETag.Token.START_ETAG.getToken());
            StringBuffer valueEtag = new StringBuffer();
            for (AttributeDefinition ad : attrs) {

                // Skip Object Number as we have unique identifier
                if(Kind.KindType.INFORMATION_OBJECT == kind.getBaseType() &&
                        ad.getGuid().isVersionOf(baseAttrs.getObjectNumberAttributeDefinition().getGuid())) {
                    continue;
                }


                boolean isAttributeDxl = ad.isAttributeDxl();
                if (isAttributeDxl) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;//skip
                }
                boolean isLayoutDxl = ad.isLayoutDxl();
                if (isLayoutDxl) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;//skip
                }

                // The value ETag accumulates across attributes, and each step appends the whole
                // accumulation so far. This covers skipped private attributes too. Example:
                // attribute ETags a, b give "Va" then "Vab". The result depends on attribute
                // order, not only on the values.
                DrmlValue drml = node.getValue(ad);
                valueEtag.append(drml.getEtag());
                eTag.append("V"+valueEtag.toString());//changed attributes can be known using this ETag
                // Private attributes stay hidden unless named explicitly or requested by their
                // plain predicate URI. The namespaced predicate is only consulted in the filter
                // below.
                if (ad.isPrivate() && !additionalAttributeNamesForLookup.contains(ad.getDisplayName())
                        && !requiredAttrPredicates.contains(ad.getPredicateUri())) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;
                }

                // When a predicate list is given and includeAll is false, only attributes whose
                // module-namespaced predicate is listed, or whose name is in the additional names,
                // are returned. An empty predicate list means every non-private attribute is
                // returned.
                if(!includeAll && !requiredAttrPredicates.isEmpty()
                        && !requiredAttrPredicates.contains(ad.getPredicateUri(moduleNamespace))
                        && !additionalAttributeNamesForLookup.contains(ad.getDisplayName())) {
                    continue;
                }


                final AttributeValue nav = rmServicesCommons.makeAttributeValue(node, ad);
                namedValues.add(nav);
            }

            if (skippedAttributes.size() > 0) {
                LogSystem.debug(this.getClass(), "getPublicAttributeValues skipped the following attributes: {0}", new Object[] { skippedAttributes });
            }
            // The ETag ends with the deleted and baselined flags, so a change in either changes
            // the tag even when no attribute value changed. The tag is only built for readable
            // nodes; unreadable nodes return a list without one.
            eTag.append(ETag.Token.ELEMENT.getToken());
            eTag.append("D"+Boolean.valueOf(deleted).toString());// if there is any deleted change can be known using this ETag
            eTag.append(ETag.Token.ELEMENT.getToken());
            eTag.append("B"+Boolean.valueOf(isBaselinedDocument).toString());// if there is any baselined change can be known using this ETag
            eTag.append(ETag.Token.END_ETAG.getToken());
            return new AttributeValueListImpl(namedValues,deleted,isBaselinedDocument, eTag.toString());
        }
        //when no visible attributes of this object empty list is returned
        List<AttributeValue> empty = Collections.emptyList();
        return new AttributeValueListImpl(empty,deleted,isBaselinedDocument);
    }

    /**
     * Retrieves operation-specific attribute definitions of a module (document / baseline).
     * <p>
     * The document / baseline not found exception:<br />
     * A data model exception will be thrown if the given Guid does not reference a valid data model object.
     *
     * @param documentGuid the Guid of the module (document / baseline) to retrieve the attribute definitions for
     * @param isRequirement true if this is a requirement
     *
     * @return a collection of attribute definitions
     *
     * @throws DataModelException if the module / baseline is not found
     */
    @Override
    public Collection<AttributeDefinition> getPublicAttributeDefinitions(Guid documentGuid, boolean isRequirement) {
        // An empty list means every private attribute is skipped.
        List<String> additionalAttributeNames = new ArrayList<>();
        return getPublicAttributeDefinitions(documentGuid, isRequirement, additionalAttributeNames);
    }

    @Override
    public Collection<AttributeDefinition> getPublicAttributeDefinitions(
            Guid documentGuid,
            boolean isRequirement,
            List<String> additionalAttributeNames
    ) {

        HierarchyObject node = dataModelFinder.findHierarchyObject(documentGuid);

        if (null == node) {
            throw new DataModelException(DataModelException.Reason.DOCUMENT_NOT_FOUND, new Object[] {documentGuid});
        }

        Collection<AttributeDefinition>  visibleAttributes = new ArrayList<AttributeDefinition>();


        if (node.getUserPermissions().isReadable()) {

            List<String>  skippedAttributes = new ArrayList<String>();


            Kind kind = null;
            // For requirements the information-object kind under the document is used, not the
            // document's own kind.
            if(isRequirement) {
                kind = node.getKind(documentGuid,Kind.KindType.INFORMATION_OBJECT);
            } else {
                kind = node.getKind();
            }
            Collection<AttributeDefinition> attrs = kind.getAttributeDefinitions();

            for (AttributeDefinition ad : attrs) {
                if (ad.isAttributeDxl()) {

                    skippedAttributes.add(ad.getDisplayName());
                    continue;//skip
                }
                if (ad.isLayoutDxl()) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;//skip
                }
                if (ad.isPrivate() && !additionalAttributeNames.contains(ad.getDisplayName())) {
                    skippedAttributes.add(ad.getDisplayName());
                    continue;
                }

                // Skip Object Number as we have unique identifier
                AttributeDefinition  attr = node.getBaseKind().getObjectNumberAttributeDefinition();
                if(null != attr) {
                    Guid guid = attr.getGuid();
                    if (ad.getGuid().isVersionOf(guid)) {
                        continue;
                    }
                }
                visibleAttributes.add(ad);

            }
            if (skippedAttributes.size() > 0)
            {
                LogSystem.debug(this.getClass(), "The resource shape process skipped the following attribute definitions: {0}" , new Object[] {skippedAttributes});
            }
        }
        return visibleAttributes;
    }

    /**
     * Verifies if the type of the data model object matching the given Urn matches one of the destination types provided by the expected list.
     *
     * @param expectedDestinationTypes a set of expected destination types to verify the address type against
     * @param urn the urn of the data model object
     *
     * @return verified data model object type
     */
    @Override
    public Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Urn urn) {
        return verifyAddressType(expectedDestinationTypes,urn, "");
    }

    /**
     * Verifies if the type of the data model object matching the given Urn matches one of the destination types provided by the expected list.
     *
     * @param expectedDestinationTypes a set of expected destination types to verify the address type against
     * @param urn the urn of the data model object
     *
     * @return verified data model object type
     */
    @Override
    public Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Urn urn, String configContxet) {
        return verifyAddressType(expectedDestinationTypes, urn, configContxet, false);
    }

    /**
     * Verifies if the type of the data model object matching the given Urn matches one of the destination types provided by the expected list.
     *
     * @param expectedDestinationTypes a set of expected destination types to verify the address type against
     * @param urn the urn of the data model object
     *
     * @return verified data model object type
     */
    @Override
    public Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Urn urn, String configContxet, boolean ignoreOptedInError) {

        // A URN that is not a TorlavexUrn fails on the cast below.
        if(urn == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,new Object[] { "Urn to verify address type for is null"});
        }
        Address address = rmaddressing.getAddress((TorlavexUrn) urn, null, configContxet, ignoreOptedInError);


        return verifyAddressType(expectedDestinationTypes, address);
    }

    /**
     * Verifies if the type of the data model object matching the given Urn matches the given destination type.
     *
     * @param expectedDestinationType the expected destination types to verify the address type against
     * @param urn the urn of the data model object
     */
    @Override
    public void verifyAddressType(Address.DestinationType expectedDestinationType, Urn urn) {

        if(urn == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,new Object[] { "Urn to verify address type for is null"});
        }
        Address address = rmaddressing.getAddress((TorlavexUrn) urn);
        verifyAddressType(expectedDestinationType, address);
    }



    private void verifyAddressType(Address.DestinationType expectedDestinationType, Address address) {

        if(address == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,new Object[] { "Object address is null"});
        }

        // Unlike the set overload, a single expected type is strict and a mismatch throws.
        if(address.getDestinationType() != expectedDestinationType) {
            throw new AddressingException(AddressingException.Reason.RESOURCE_TYPE_UNEXPECTED,  new Object[] { expectedDestinationType, address.getDestinationType()});
        }
    }

    /**
     * Verifies if the type of the data model object matching the given Urn matches one of the destination types provided by the expected list.
     *
     * @param expectedDestinationTypes a set of expected destination types to verify the address type against
     * @param address the address of the data model object
     *
     * @return verified data model object type
     */
    private Address.DestinationType verifyAddressType(Set<Address.DestinationType> expectedDestinationTypes, Address address) {

        if(address == null) {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,new Object[] { "Address is null"});
        }

        // Returns null rather than throwing when the address type is not among the expected ones.
        // Callers must check the result.
        Address.DestinationType verifiedAddressType = null;
        // Certain REST services can be queried with different address types( e.g. ModuleAddress or ObjectAddress).
        for(Address.DestinationType addressType: expectedDestinationTypes) {
            if(addressType == address.getDestinationType()) {
                verifiedAddressType = addressType;
                break;
            }
        }
        return verifiedAddressType;
    }


    /**
     * Verifies whether the underlying objects can be retrieved from the given address and it is not deleted. If allowSoftDeleted is true, allow deleted objects.
     *
     * @param type To check conditions for an ObjectAddress or an DocumentAddress
     * @param urn The address to check the conditions of
     */
    @Override
    public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn)  {
        boolean allowSoftDeleted = false;
        verifyResourceExists(type, urn, allowSoftDeleted);
    }

    /**
     * Verifies whether the underlying objects can be retrieved from the given address and it is not deleted. If allowSoftDeleted is true, allow deleted objects.
     *
     * @param type To check conditions for an ObjectAddress or an DocumentAddress
     * @param urn The address to check the conditions of
     * @param allowSoftDeleted allow deleted objects
     */
    @Override
    public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted)  {
        verifyResourceExists( type,  urn,  allowSoftDeleted, "");
    }

    /**
     * Verifies whether the underlying objects can be retrieved from the given address and it is not deleted. If allowSoftDeleted is true, allow deleted objects.
     *
     * @param type To check conditions for an ObjectAddress or an DocumentAddress
     * @param urn The address to check the conditions of
     * @param allowSoftDeleted allow deleted objects
     */
    @Override
    public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted, String configContext)  {
        verifyResourceExists( type,  urn,  allowSoftDeleted, configContext, false);
    }

    /**
     * Verifies whether the underlying objects can be retrieved from the given address and it is not deleted. If allowSoftDeleted is true, allow deleted objects.
     * @param type To check conditions for an ObjectAddress or an DocumentAddress
     * @param urn The address to check the conditions of
     * @param allowSoftDeleted allow deleted objects
     */
    @Override
    public void verifyResourceExists(Address.DestinationType type, TorlavexUrn urn, boolean allowSoftDeleted, String configContext, boolean ignoreOptedinError)  {
        Address address = rmaddressing.getAddress(urn, null, configContext, ignoreOptedinError);
        // The address is cast to the type the caller names, not the type the URN resolves to, so a
        // mismatching type fails on the cast.
        if(type == Address.DestinationType.OBJECT) {
            ObjectAddress objAddress = (ObjectAddress) address;
            verifyRequirementExists(objAddress, allowSoftDeleted);
        } else if (type == Address.DestinationType.MODULE) {
            DocumentAddress docAddress = (DocumentAddress) address;
            verifyRequirementCollectionExists(docAddress, allowSoftDeleted);
        } else if (type == Address.DestinationType.CONTAINER) {
            ContainerAddress containerAddress = (ContainerAddress)address;
            verifyContainerExists(containerAddress);
        } else {
            //Unknown type.
            throw new AddressingException(AddressingException.Reason.RESOURCE_TYPE_UNEXPECTED,  new Object[] { Address.DestinationType.OBJECT +" or "+ Address.DestinationType.MODULE, type});
        }
    }

    private void verifyRequirementExists(ObjectAddress objAddress, boolean allowSoftDeleted) {
        boolean isDocumentSoftDeleted = rmCore.isSoftDeleted(objAddress.getDocumentGuid());
        boolean isObjectSoftDeleted = rmCore.isSoftDeleted(objAddress.getObjectGuid());
        boolean objectShownInView = rmView.isObjectShownInView(objAddress.getObjectGuid(),objAddress.getViewGuid());

        // Checks run in order: document deleted, then object deleted, then object not shown in the
        // view. allowSoftDeleted bypasses all three, including the view check.
        if (isDocumentSoftDeleted && !allowSoftDeleted) {
            throw new DataModelException(DataModelException.Reason.DOCUMENT_DELETED);
        } else if (isObjectSoftDeleted && !allowSoftDeleted) {
            throw new DataModelException(DataModelException.Reason.OBJECT_DELETED);
        } else if(!objectShownInView && !allowSoftDeleted) {
            throw new DataModelException(DataModelException.Reason.OBJECT_DELETED);
        }
    }

    private void verifyRequirementCollectionExists(DocumentAddress docAddress) {
        boolean allowSoftDeleted = false;
        verifyRequirementCollectionExists(docAddress, allowSoftDeleted);
    }

    private void verifyRequirementCollectionExists(DocumentAddress docAddress, boolean allowSoftDeleted) {
       boolean isDocumentSoftDeleted = rmCore.isSoftDeleted(docAddress.getDocumentGuid());
       // A deleted module reports OBJECT_DELETED, not DOCUMENT_DELETED.
       if (isDocumentSoftDeleted && !allowSoftDeleted) {
            throw new DataModelException(DataModelException.Reason.OBJECT_DELETED);
        }
    }
    private void verifyContainerExists(ContainerAddress containerAddress) {
        boolean allowSoftDeleted = false;
        verifyContainerExists(containerAddress, allowSoftDeleted);
    }
    private void verifyContainerExists(ContainerAddress containerAddress, boolean allowSoftDeleted) {
        boolean isSoftDeleted = rmCore.isSoftDeleted(containerAddress.getContainerGuid());
        if (isSoftDeleted && !allowSoftDeleted) {
            throw new DataModelException(DataModelException.Reason.CONTAINER_DELETED);
        }
    }

    @Override
    public Urn getDefaultRepositoryUrn() {
        return UrnUtils.getDefaultRepositoryUrn();
    }

    @Override
    public String getDefaultRepositoryName() {
        Configuration configuration = ConfigurationImpl.getInstance();
        Urn urn = getDefaultRepositoryUrn();
        Map<String, String> repositoryUrnDetails = configuration.getRepositoryUrnDetails(urn);
        // Returns null when the repository details have no "name" entry.
        String repositoryName = repositoryUrnDetails.get("name");
        return repositoryName;
    }

    /**
     * Get title of Module/Baseline/Requirement using guid of Module/Baseline/Requirement
     * @param guid Module/Baseline/Requirement guid
     * @return title of module
     */
    @Override
    public String getTitle(Guid guid) {
        HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(guid);
        rmServicesCommons.assertDeleteState(hierarchyObject);
        String title = hierarchyObject.getPrimaryAttribute();
        return title;
    }

    /**
     * Get title of Module/Baseline/Requirement using urn of Module/Baseline/Requirement
     * @param urn Module/Baseline/Requirement urn
     * @return title of module
     */
    @Override
    public String getTitle(Urn urn){
        Guid guid = rmCore.getGuid(urn);
        return getTitle(guid);
    }

    /**
     * Get description of Module/Baseline using its guid
     * @param guid of Module/Baseline
     * @return description of Module/Baseline
     */
    @Override
    public String getDescription(Guid guid)  {
        String description = "";
        HierarchyObject hierarchyObject = dataModelFinder.findHierarchyObject(guid);
        rmServicesCommons.assertDeleteState(hierarchyObject);
        description = hierarchyObject.getAttribute("Description");
        return description;
    }

    @Override
    public String getLinkLabel(Guid guid){
        return getLinkLabel(guid, null);
    }

    @Override
    public String getLinkLabel(Guid guid, Guid viewGuid){
        // Module labels read "Title (View name)" and object labels read "Module title (Absolute
        // Number)". Any other guid type throws.
        if (guid == null)
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"Error getting link label for invalid guid"});
        String label = "";
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
        if(guidHelper.isGuidAModule(guid)){ //Links to the module should use the format: Module Title (View name)
            String moduleName = getTitle(guid);
            // A view guid that is not a view, such as a filter, gives just the module title.
            if(viewGuid != null && guidHelper.isGuidAView(viewGuid)){
                DocumentViewDefinition viewDefinition = (DocumentViewDefinition)rmView.getViewDefinition(guid, viewGuid);
                String viewName = viewDefinition.getViewName();
                label = moduleName + " (" + viewName + ")";
            } else {
                label = moduleName;
            }
        } else if(guidHelper.isGuidAnObject(guid)){ //Links to an object in the module should use the format: Module Title (Absolute Number)
            //Get the absolute number
            AttributeValueList avlObject = rmCore.getAllAttributeValues(guid);
            AttributeValue absNoAttribute = avlObject.getAttributeValue("Absolute Number");
            String absNo = RmAttributeValueRenderer.getAttributeValueAsString(absNoAttribute);
            //Find the module the object belongs to
            Urn urn = rmCore.getUrn(guid);
            ObjectAddress objectAddress = (ObjectAddress)rmaddressing.getAddressForLinkRender((TorlavexUrn) urn,null);
            String moduleName = getTitle(objectAddress.getDocumentGuid());
            label = moduleName + " (" + absNo + ")";
        } else {
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, new Object[] {"Error getting label for unrecognised guid: " + guid});
        }
        return label;
    }

    @Override
    public DrmlValue getPictureValue(Guid guid, HierarchyObject node){
        if (null == node) {
            node = dataModelFinder.findHierarchyObject(guid);
        }
        if (null == node) {
            throw new DataModelException(DataModelException.Reason.OBJECT_NOT_FOUND, new Object[] {guid});
        }

        // retrieve the attribute value
        DrmlValue pictureValue = null;
        // Unreadable nodes return a null picture, not an exception.
        if(node.getUserPermissions().isReadable()) {

            pictureValue = node.getPicture();
        }
        return pictureValue;
    }

    @Override
    public OslcV2Requirement getOslcRequirement(
            RmCore rmCore,
            RmREST rmRest,
            TorlavexUrn urn,
            String resourceURI,
            Collection<OslcV2Resource.Specialisation> specialisations,
            List<String> additionalAttributeNames,
            Collection<String> propertyList,
            boolean includeAll,
            String  rmPropertyUri,
            String queryString,
            RmOSLC rmOslc,
            String configContext,
            boolean ignoreOptedinError,
            String projectUri,
            boolean projectAreaIsPublished) {
        HierarchyObject object = null;
        HierarchyObject document = null;

        ObjectAddress objAddress = getObjectAddress(urn,configContext,ignoreOptedinError);
        Guid objectGuid = objAddress.getObjectGuid();
        // The object lookup uses the query string, but the document lookup does not.
        object = dataModelFinder.findHierarchyObject(objectGuid,queryString);
        Guid documentGuid = objAddress.getDocumentGuid();
        document = dataModelFinder.findHierarchyObject(documentGuid);

        // A null specialisations collection makes both flags false.
        boolean hasAllFlag = specialisations != null && specialisations.contains(OslcV2Resource.Specialisation.ALL_FLAG);
        boolean isReporting = specialisations != null &&
                (specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11)
                || specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE));

        // URI of the parent Module/Baseline
        String moduleUri = rmCore.getUri(document.getGuid());

        AttributeValueList documentAttrs = rmCore.getAllAttributeValues(document.getGuid());
        AttributeValue prefix = documentAttrs.getAttributeValue("Prefix");

        OslcUriBuilder uriBuilder = new OslcUriBuilder();
        TorlavexUrn moduleUrn = UriUtils.extractUrn(moduleUri);
        // The LQE reporting check takes precedence over RR11 when both are present. A null
        // specialisations collection gives the plain requirement shape.
        OslcUriBuilder.ResourceShapeType resourceShapeType = specialisations != null && specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE) ? OslcUriBuilder.ResourceShapeType.LqeReportingRequirement :
                specialisations != null && specialisations.contains(OslcV2Resource.Specialisation.REPORTING_RR11) ? OslcUriBuilder.ResourceShapeType.ReportingRequirement : OslcUriBuilder.ResourceShapeType.Requirement;

        String resourceShapeUri = null;
        String serviceProviderUri = null;

        // For LQE reporting the shape and service provider are scoped to the project area, and
        // only when it is published; otherwise a null project URN is passed. Other requirements
        // are scoped to the parent module URN.
        if(specialisations != null && specialisations.contains(OslcV2Resource.Specialisation.REPORTING_LQE)){
            // Example: a published project area passes the URN extracted from projectUri, while an
            // unpublished one passes null.
            resourceShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), resourceShapeType, projectAreaIsPublished ? UriUtils.extractUrnFromUri(projectUri) : null);
            serviceProviderUri = uriBuilder.getProjectAreaServiceProviderUri(projectAreaIsPublished ? UriUtils.extractUrnFromUri(projectUri) : null);
        }else {
            serviceProviderUri = uriBuilder.getServiceProviderUri(moduleUrn.toUrnString(), hasAllFlag);
            resourceShapeUri = uriBuilder.getResourceShapeUri(OslcVersion.V2.getVersion(), resourceShapeType, moduleUrn.toUrnString());
        }

        // URI of the oslc acp for the resource
        RmAclInfo aclInfo = rmCore.getAppliedAclInfo(object.getGuid(), object);
        String acpUri = uriBuilder.getAcpUri(aclInfo.getResourceUri() , aclInfo.getHash());

        // oslc link type predicate mappings
        Map<Guid, String>  linkModulePredicateUrisMappings = rmCore.getLinkModulePredicateMappings();
        String defaultLinkTypePredicateUri = rmCore.getDefaultLinkPredicateMapping();




        // oslc attributes
        AttributeValueList avl = this.getPublicAttributeValues(object.getGuid(), additionalAttributeNames,propertyList,includeAll,rmPropertyUri,object);

        Kind kind = object.getKind();

        // revision id
        String eTag = "";
        eTag =  object.getEtag();

        String rdfAboutUrl = null;
        // A non-empty caller-supplied resource URI overrides the object's own URI for rdf:about.
        if(resourceURI!=null && !resourceURI.isEmpty()){
            rdfAboutUrl = resourceURI;
        }else{
            rdfAboutUrl = object.getUri();
        }
        //Add links information for the RM artifacts
        RmLinkUtils rmLinkUtils = new RmLinkUtils(dataModelFinder, rmCore, rmaddressing, rmOslc, rmRest);
        Collection<OslcLinkTypeGroup> externalLinks;
        externalLinks = rmLinkUtils.getOslcExternalLinks(object, null, isReporting);
        Collection<OslcLinkTypeGroup> internalLinks;
        internalLinks = rmLinkUtils.getOslcInternalLinks(object, linkModulePredicateUrisMappings , defaultLinkTypePredicateUri);
        boolean isObjectSoftDeleted = object.isSoftDeleted();

        // userName carries over, so a missing "Created By" value reuses the "Last Modified By"
        // name. If both are missing, the empty name is looked up.
        String userName = "";
        AttributeValue av = avl.getAttributeValue("Last Modified By");
        if (null != av) {
            userName = av.getValue().toString();
        }
        UserRecord lastModifiedByUserRecord = rmCore.getUserRecord(userName);

        av = avl.getAttributeValue("Created By");
        if (null != av) {
            userName = av.getValue().toString();
        }
        UserRecord createdByUserRecord = rmCore.getUserRecord(userName);
        DrmlValue pictureDrmlValue = getPictureValue(object.getGuid(),object);
        // create the Oslc Requirement resource object associated with the DOORS object.
        OslcV2Requirement requirement = new OslcV2RequirementImpl(
                rdfAboutUrl,
                moduleUri,
                resourceShapeUri,
                serviceProviderUri,
                acpUri,
                object.getGuid(),
                kind,
                prefix,
                avl,
                externalLinks,
                internalLinks,
                isObjectSoftDeleted,
                lastModifiedByUserRecord,
                createdByUserRecord,
                specialisations,
                pictureDrmlValue,
                eTag
                );

        return requirement;
    }
}
