/*
 * Turns server XML result streams into cached hierarchy objects (plain objects, containers,
 * documents, baseline documents and links), and writes attribute changes back out as XML.
 * updateObjects walks a stream and sends object tags to updateObject and typed document tags to
 * the document builder. updateObject finds the object by guid in the ObjectManager or makes one
 * through create, copies XML attributes, kind and child elements onto it, and then fires
 * UPDATED_FROM_SERVER. Guids referenced along the way, such as parents, containers, children and
 * link ends, are reported to the object manager. Link parsing keeps the in and out link sets on
 * both ends of a link consistent. writeModify serializes the value changes of one operation's
 * primary object.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.datamodel.impl.data.BaselineDocumentImpl;
import com.torlavex.festival.datamodel.impl.data.ContainerObjectImp;
import com.torlavex.festival.datamodel.impl.data.DocumentImp;
import com.torlavex.festival.datamodel.impl.data.ExternalLinkImp;
import com.torlavex.festival.datamodel.impl.data.HierarchyObjectImp;
import com.torlavex.festival.datamodel.impl.data.LinkObjectImp;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.ViewContentElementImpl;
import com.torlavex.festival.datamodel.impl.operations.ModifyAttributeValueOperation;
import com.torlavex.festival.datamodel.impl.operations.Operation;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.XmlException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to create and update objects from XML.
 */
public class ErsHierarchyObjectBuilder implements ErsConstants
{
    /**
     * Handles the typed document tags that updateObjects meets; it is not used for plain object
     * tags.
     */
    private final ErsDocumentBuilder ersDocumentBuilder;
    /**
     * Maps an XML element name to the base kind type, which chooses the implementation class when
     * updateObject must create an object.
     */
    private final ErsKindBuilder ersKindBuilder;
    /**
     * Builds each view definition found under a document's views element.
     */
    private final ErsViewDefinitionBuilder ersViewDefinitionBuilder;

    /**
     * Creates its own document, kind and view builders, so nothing is shared with other builders.
     */
    public ErsHierarchyObjectBuilder()
    {
        ersDocumentBuilder = new ErsDocumentBuilder();
        ersKindBuilder = new ErsKindBuilder();
        ersViewDefinitionBuilder = new ErsViewDefinitionBuilder();
    }

    /**
     * Gives the same attribute definition builder to the kind builder and the document builder,
     * and passes this kind builder and this instance on, so the document builder can call back
     * into the object parsing here.
     */
    public ErsHierarchyObjectBuilder(ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder)
    {
        ersKindBuilder = new ErsKindBuilder(ersAttributeDefinitionBuilder);
        ersViewDefinitionBuilder = new ErsViewDefinitionBuilder();
        ersDocumentBuilder = new ErsDocumentBuilder(ersAttributeDefinitionBuilder, this, ersKindBuilder);
    }

    /**
     * Uses the caller's document and kind builders so they can be shared with other code; the view
     * definition builder is created fresh in every constructor.
     */
    public ErsHierarchyObjectBuilder(ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder,
            ErsDocumentBuilder ersDocumentBuilder, ErsKindBuilder ersKindBuilder) {
        this.ersKindBuilder = ersKindBuilder;
        this.ersViewDefinitionBuilder = new ErsViewDefinitionBuilder();
        this.ersDocumentBuilder = ersDocumentBuilder;
    }


    /**
     * create a new object.
     *
     * @param guid new object's guid
     * @param kindType new object's base kind type
     * @param objectManager used for storing the object
     * @return temporary hierarchy object (not fully initialized. This
     *         is used as an argument for updateObject).
     */
    public HierarchyObject create(Guid                guid,
                                  Kind.KindType       kindType,
                                  ObjectManager       objectManager)
    {
        // Stays null for kind types with no case below, which triggers the exception after the
        // switch.
        HierarchyObject newObject = null;

        // The four content kinds share one implementation class, while the three container kinds
        // differ only in the type passed to the constructor. A DOCUMENT becomes a baseline
        // document when the guid's helper reports a baseline guid. Any other kind type, for
        // example BASELINE, falls through to default and is rejected below.
        switch (kindType)
        {
        case INFORMATION_OBJECT:
        case REQUIREMENT:
        case HEADING:
        case BACKGROUND:
            newObject = new HierarchyObjectImp(guid);
            break;
        case LINK:
            newObject = new LinkObjectImp(guid);
            break;
        case PROJECT:
            newObject = new ContainerObjectImp(guid, HierarchyObject.HierarchyObjectType.PROJECT);
            break;
        case FOLDER:
            newObject = new ContainerObjectImp(guid, HierarchyObject.HierarchyObjectType.FOLDER);
            break;
        case DATABASE:
            newObject = new ContainerObjectImp(guid, HierarchyObject.HierarchyObjectType.DATABASE);
            break;
        case DOCUMENT:
            // The guid itself, and not the kind type, decides between a live and a baseline
            // document implementation.
            GuidHelper gh = GuidFactory.getGuidTypeHelper(guid);
            if (gh.isGuidABaseline(guid)) {
                newObject = new BaselineDocumentImpl(guid);
            }
            else {
                newObject = new DocumentImp(guid);
            }
            break;
        default:
            break;
        }

        if (newObject == null)
        {
            throw new AdapterException(AdapterException.Reason.UNKNOWN_BASE_KIND_TYPE_RECEIVED, new Object[] {kindType.toString()});
        }
        // The object is registered with the object manager before its local data is reset, so
        // later find calls by guid return this same instance.
        objectManager.introduce(newObject, kindType);
        // Local state is reached through the RemoteObject view that InterfaceBroker returns for
        // the new object.
        final RemoteObject ro = InterfaceBroker.getRemoteObject(newObject);
        ro.resetLocalData();
        return newObject;
    }

    public IdentifiableObjectSet<HierarchyObject> updateObjects(XmlResultIterator result,
                                    ObjectManager objectManager,
                                    TypeSystemAccesser typeSystemManager)
    {
        // Only objects parsed from object tags or typed document tags are added to the set;
        // OLD_PARENTS and unknown elements add nothing.
        final IdentifiableObjectSet<HierarchyObject> list = new IdentifiableObjectSet<HierarchyObject>();

        while (result.hasElement()) {
            final Element theElement = Element.getElement(result.getElementName());
            // Object tags go through the full find-or-create update here, and typed document tags
            // go to the document builder.
            if (theElement.isObjectTag())
            {
                list.add(updateObject(result, objectManager, typeSystemManager));
            }
            else if (theElement.isTypedDocumentTag())
            {
                Document document = ersDocumentBuilder.updateObject(result, objectManager, typeSystemManager);
                // The document builder can return null, and such entries are left out of the
                // result.
                if (null != document)
                {
                    list.add(document);
                }
            }
            else
            {
                switch (theElement)
                {
                    case OLD_PARENTS:
                        // Only reports the listed guids to the object manager; no object is
                        // created or changed for them.
                        objectManager.notifyServerGuids(ErsXmlUtils.getGuidList(result));
                        break;
                    default:
                        LogSystem.warn(ErsHierarchyObjectBuilder.class, "Unknown element in update objects: {0}", new Object[] {theElement.getXmlTag()});
                        break;
                }
            }
            // The iterator is advanced after every element, including unknown ones, so one bad
            // element does not stop the loop.
            result.getNext();
        }
        return list;
    }

    /**
     * Updates already cached objects from a deferred data stream.
     *
     * Reads:
     *  attribute     : guid, kind-id, parent-id (if present)
     *  child element : attributes
     *
     * @param result the result iterator pointing to "objects" tag
     */
    public void updatePartialObjects(XmlResultIterator result, ObjectManager objectManager, TypeSystemAccesser typeSystemManager)
    {
        // Unlike updateObjects, this loop never creates objects; it only refreshes kind, parent
        // and attribute values of objects already in the cache.
        while (result.hasElement()) {
            Element theElement = Element.getElement(result.getElementName());

            // A non-object element is logged as an error and skipped, and the stream is still
            // advanced below.
            if (! theElement.isObjectTag())
            {
                LogSystem.error(ErsHierarchyObjectBuilder.class, "Invalid XML in deferred data stream", new Object[0]);
            }
            else
            {
                Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(result);
                // A guid missing from the cache is logged and skipped without reading its kind or
                // children.
                HierarchyObject ho = objectManager.find(guid);
                if (null == ho)
                {
                    LogSystem.error(ErsHierarchyObjectBuilder.class, "Deferred attribute update failed: Could not find object {0} in the cache!", new Object[] {guid});
                }
                else
                {
                    // The kind id is mandatory here; it is read and applied only after the object
                    // has been found.
                    Kind kind = typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(result, Attribute.KIND_ID));
                    ho.setKind(kind);
                    if (result.hasAttribute(Attribute.PARENT_ID)) {
                        Guid parentGuid = ErsXmlUtils.getMandatoryAttributeGuid(result, Attribute.PARENT_ID);
                        ho.setParentGuid(parentGuid);
                        objectManager.notifyServerGuid(parentGuid);
                    }

                    // Only the attributes child is processed in a deferred stream; every other
                    // child element is passed over.
                    XmlResultIterator children = result.getChildIterator();
                    while (children.hasElement()) {
                        switch (Element.getElement(children.getElementName())) {
                            case ATTRIBUTES:
                                updateAttributes(children,
                                                 ho,
                                                 typeSystemManager);
                                break;

                            default:
                                // do nothing
                                break;
                        }
                        children.getNext();
                    }
                }
            }

            result.getNext();
        }

    }


    /**
     * Finds or creates an object and updates it in one step.
     *
     * @param result the result iterator
     * @return the updated object.
     */
    public HierarchyObject updateObject(XmlResultIterator result, ObjectManager objectManager, TypeSystemAccesser typeSystemManager)
    {
        // Passes a null view content element, so no table cell settings are read.
        final HierarchyObject ro = updateObject(result, objectManager, typeSystemManager, null);
        return ro;
    }

    /**
     * Finds or creates an object and updates it in one step.
     *
     * @param result the result iterator
     * @param viewContentElement the element in the view content to be updated.
     * @return the updated object.
     */
    public HierarchyObject updateObject(XmlResultIterator result,
                                        ObjectManager objectManager,
                                        TypeSystemAccesser typeSystemManager,
                                        ViewContentElement viewContentElement)
    {
        // The guid attribute is mandatory; find returns the cached instance when one exists, so
        // repeated updates reuse one object.
        final Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(result);
        HierarchyObject ro = objectManager.find(guid);

        if (ro == null) {
            // The element name, not the kind id attribute, picks the base kind type used to create
            // the object.
            final Kind.KindType kindType = ersKindBuilder.getBaseKindType(Element.getElement(result.getElementName()));
            ro = create(guid, kindType, objectManager);
            // a newly created object starts without permissions
            final UserPermissions userPermissions = ErsUserPermissions.NONE;
            // NONE stays in place only if the object rejects the update below; otherwise the
            // permissions are set again from the XML or default to R.
            ro.setUserPermissions(userPermissions);
        }

        // Both the found and the newly created object go through the same full update.
        updateObject(result, ro, objectManager, typeSystemManager, viewContentElement);

        return ro;
    }

    /**
     * Update the element by parsing it's xml representation.
     *
     * @param ri the result iterator
     * @param ho object to be updated based on the result iterator.
     */
     public void updateObject(XmlResultIterator ri,
                              HierarchyObject ho,
                              ObjectManager objectManager,
                              TypeSystemAccesser typeSystemManager)

    {
        // Passes a null view content element, so table cell attributes are ignored.
        updateObject(ri, ho, objectManager, typeSystemManager, null);
    }

     /**
      * Update the element by parsing it's xml representation.
      *
      * @param ri the result iterator
      * @param ho object to be updated based on the result iterator.
      */
      public void updateObject(XmlResultIterator ri,
                               HierarchyObject ho,
                               ObjectManager objectManager,
                               TypeSystemAccesser typeSystemManager,
                               ViewContentElement viewContentElement)

    {
        // The RemoteObject view carries the guid, the update gate, the local data reset and event
        // firing for this object.
        final RemoteObject ro = InterfaceBroker.getRemoteObject(ho);

        // set guid
        ro.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));
        // When the object refuses an update, only the guids it references are reported and its
        // kind is acquired; no field changes and no UPDATED_FROM_SERVER event is fired.
        if (!ro.canTakeUpdate())
        {
            notifyGuids(ri, ho, objectManager, typeSystemManager);
            return;
        }
        // Local data is reset only after the update gate has passed, so a rejected update leaves
        // the earlier state in place.
        ro.resetLocalData();

        // set various simple attributes
        if (ri.hasAttribute(Attribute.USER_PERMISSIONS)) {
            // Permissions computed here are also copied into every attribute value built later by
            // getAttributeValue, so they must be set before the children loop.
            final UserPermissions userPermissions = ErsUserPermissions.computePermissions(ri.getAttribute(Attribute.USER_PERMISSIONS));
            ho.setUserPermissions(userPermissions);
        }
        else {
            // With no permissions attribute the object gets R, which replaces the NONE given to
            // newly created objects.
            final UserPermissions userPermissions = ErsUserPermissions.R;
            ho.setUserPermissions(userPermissions);
        }


        // Each optional attribute from here on is written only when it is present in the XML.
        if (ri.hasAttribute(Attribute.ABSOLUTE_NUMBER)) {
            ho.setAbsoluteNumber(ri.getAttributeInt(Attribute.ABSOLUTE_NUMBER));
        }

        if (ri.hasAttribute(Attribute.CHILD_SEQUENCE)) {
            ho.setChildSequence(ri.getAttributeInt(Attribute.CHILD_SEQUENCE));
        }

        if (ri.hasAttribute(Attribute.SOFT_DELETE_SET)) {
            ho.setSoftDeleteSet(ri.getAttribute(Attribute.SOFT_DELETE_SET));
        }

        if (ri.hasAttribute(Attribute.PICTURE)) {
            // The picture attribute text is wrapped unchanged as a DRML value.
            ho.setPicture(new DrmlValueImpl(ri.getAttribute(Attribute.PICTURE)));
        }

        if (ri.hasAttribute(Attribute.URL)) {
            final String urlString = ri.getAttribute(Attribute.URL);
            ho.setUrl(urlString);
        }

        if (ri.hasAttribute(Attribute.URI)) {
            final String uriString = ri.getAttribute(Attribute.URI);
            ho.setUri(uriString);
        }

        if (ri.hasAttribute(Attribute.ETAG)) {
            final String etag = ri.getAttribute(Attribute.ETAG);
            ho.setEtag(etag);
        }

        if (ri.hasAttribute(Attribute.ACL_RESOURCE_URL)) {
            final String aclResourceUrl = ri.getAttribute(Attribute.ACL_RESOURCE_URL);
            ho.setAclResourceUrl(aclResourceUrl);
        }

        if (ri.hasAttribute(Attribute.ACL_HASH)) {
            final String aclHash = ri.getAttribute(Attribute.ACL_HASH);
            ho.setAclHash(aclHash);
        }




        if (ri.hasAttribute(Attribute.REPORTABLE)) {
            final String reportable = ri.getAttribute(Attribute.REPORTABLE);
            // Boolean.parseBoolean gives true only for the text true in any letter case; any other
            // text gives false.
            ho.setReportable(Boolean.parseBoolean(reportable));
        }

        if (ri.hasAttribute(Attribute.WORKING_SETS)) {
            ho.setWorkingSets(ri.getAttributeInt(Attribute.WORKING_SETS));
        }

        // updating the view content element attributes
        if (null != viewContentElement)
        {
            // The cell flag gates all table settings, so a row-end or table-end attribute without
            // it is ignored.
            if (ri.hasAttribute(Attribute.IS_CELL))
            {
                final String isCellValue = ri.getAttribute(Attribute.IS_CELL);
                ((ViewContentElementImpl) viewContentElement).setIsCell(Boolean.parseBoolean(isCellValue));

                // These values are read without a presence check and applied only when
                // getAttribute returns non-null.
                final String isTableEndValue = ri.getAttribute(Attribute.IS_TABLE_END);
                if (null != isTableEndValue)
                {
                    ((ViewContentElementImpl) viewContentElement).setIsTableEnd(Boolean.parseBoolean(isTableEndValue));
                }

                final String isRowEnd = ri.getAttribute(Attribute.IS_ROW_END);
                if (null != isRowEnd)
                {
                    ((ViewContentElementImpl) viewContentElement).setIsRowEnd(Boolean.parseBoolean(isRowEnd));
                }

                final String tableAttrDisplayValue = ri.getAttribute(Attribute.TABLE_ATTR_DISPLAY);
                if (null != tableAttrDisplayValue)
                {
                    ((ViewContentElementImpl) viewContentElement).setTableAttrDisplay(tableAttrDisplayValue);
                }
                final String tableAttrGuidValue = ri.getAttribute(Attribute.TABLE_ATTR_GUID);
                // The table attribute guid text is wrapped as an ErsGuid without being checked.
                if (null != tableAttrGuidValue)
                {
                    ((ViewContentElementImpl) viewContentElement).setTableAttrGuid(new ErsGuid(tableAttrGuidValue));
                }

            }
        }

    // Documents take extra attributes; a baseline document is also a Document, so it passes
    // through both blocks.
    if (ho instanceof Document)
        {
            Document document = (Document)ho;

            if (ri.hasAttribute(Attribute.PARTIAL_LOAD)) {
                document.setPartial(ri.getAttributeBool(Attribute.PARTIAL_LOAD));
            }

            if (ri.hasAttribute(Attribute.BASIC_INFO)) {
                document.setBasicInfo(ri.getAttributeBool(Attribute.BASIC_INFO));
            }


            if (ri.hasAttribute(Attribute.BASELINE_INDEX)) {
                document.setBaselineIndex(new BaselineIndexType(ri.getAttribute(Attribute.BASELINE_INDEX)));
            }

            else
            {
                // A missing baseline index only fails when assertions are enabled; otherwise the
                // document keeps no index from this update.
                assert false : "Required attribute " + Attribute.BASELINE_INDEX + " not found";
            }


            if (ri.hasAttribute(Attribute.MAY_CREATE_DISCUSSIONS)) {
                document.setMayCreateDiscussions(ri.getAttributeBool(Attribute.MAY_CREATE_DISCUSSIONS));
            }

            if (ri.hasAttribute(Attribute.PROJECT_URI)) {
                document.setProjectUri(ri.getAttribute(Attribute.PROJECT_URI));
            }


            if (ri.hasAttribute(Attribute.OPTED_IN)) {
                 document.setOptedIn(ri.getAttributeBool(Attribute.OPTED_IN));
            }

            if (ri.hasAttribute(Attribute.IS_BASELINE_PRESENT)) {
                 document.setIsBaselinePresent(ri.getAttributeBool(Attribute.IS_BASELINE_PRESENT));
           }
        }


        if (ho instanceof BaselineDocument)
        {
            BaselineDocument baselineDocument = (BaselineDocument)ho;

            if (ri.hasAttribute(Attribute.LIVE_DOCUMENT)) {
                // The live document guid is stored on the baseline and reported, so the object
                // manager knows of the live document it belongs to.
                final Guid liveDocument = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.LIVE_DOCUMENT);
                ((BaselineDocumentImpl)baselineDocument).setLiveDocument(liveDocument);
                objectManager.notifyServerGuid(liveDocument);
            }
        }


        if (ri.hasAttribute(Attribute.CONTAINER_ID)) {
            // A container id found here is stored and also reported to the object manager.
            final Guid aContainerGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.CONTAINER_ID);
            ho.setContainerGuid(aContainerGuid);
            objectManager.notifyServerGuid(aContainerGuid);
        }

        // updating the Kind
        final Kind kind = typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.KIND_ID));

        ho.setKind(kind);

        // Updating the baseline state
        if (ri.hasAttribute(Attribute.NODE_CHANGED_STATE)) {
            final String baselineState = ri.getAttribute(Attribute.NODE_CHANGED_STATE);
            // Only these two exact strings are recognized; any other value leaves the baseline
            // state unchanged.
            if (baselineState.equals("BASELINED")) {
                ho.setBaselineState(HierarchyObject.BaselineState.BASELINED);
            }
            else if (baselineState.equals("MODIFIED SINCE BASELINE")) {
                ho.setBaselineState(HierarchyObject.BaselineState.MODIFIED_SINCE_BASELINE);
            }
        }

        if (ri.hasAttribute(Attribute.PARENT_ID)) {
            // Parent guids are stored and reported the same way as container ids.
            final Guid parentGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.PARENT_ID);
            ho.setParentGuid(parentGuid);
            objectManager.notifyServerGuid(parentGuid);
        }

        if (ri.hasAttribute(Attribute.ROOT_NAME)) {
            final String rootName = ri.getAttribute(Attribute.ROOT_NAME);
            ho.setPathToRoot(rootName);
        }

        // update objects children
        XmlResultIterator children = ri.getChildIterator();
        while (children.hasElement()) {
            switch (Element.getElement(children.getElementName()))
            {
                case ATTRIBUTES:
                    updateAttributes(children, ho, typeSystemManager);
                    break;
                case SOURCE:
                    updateSource(children, ho, objectManager);
                    break;
                case TARGET:
                    updateTarget(children, ho, objectManager);
                    break;
                case LINKS:
                    updateLinks(children, ho, objectManager);
                    break;
                case VIEWS:
                    updateViewSettings(children, ho, typeSystemManager);
                    break;
                case CHILDREN:
                    // The child guid list replaces the object's children and is also reported as
                    // server guids.
                    final GuidList guids = ErsXmlUtils.getGuidList(children);
                    ho.setChildGuids(guids);
                    objectManager.notifyServerGuids(guids);
                    break;
                case CONTAINER_SETTINGS:
                    updateContainerSettings(children, ho, typeSystemManager);
                    break;
                case CONFIGURATION_ASSOCIATIONS:
                    updateAssociations(children, ho, typeSystemManager);
                    break;
                case ROUTE_TO_ROOT:
                    // The route to root is stored as the ancestor list, in the order the XML gives
                    // it.
                    final GuidList ancestorGuids = ErsXmlUtils.getGuidList(children);
                    ho.setAncestorGuids(ancestorGuids);
                    objectManager.notifyServerGuids(ancestorGuids);
                    break;
                default:
                    // do nothing
                    break;
            }
            children.getNext();
        }

        // set main column attributes and object type
        final Kind.KindType kindType = kind.getBaseType();
        final List<Guid> mainColumnAttributes = new ArrayList<Guid>();
        // The switch is labelled so each case can break sw explicitly.
        sw:
        switch (kindType)
        {
        case REQUIREMENT:
        case HEADING:
        case BACKGROUND:
        case INFORMATION_OBJECT:
            // Content kinds show two main columns, heading first and text second, taken from the
            // definitions named Object Heading and Object Text.
            final AttributeDefinition headText = ho.getKind().getAttributeDefinition("Object Heading");
            final AttributeDefinition reqText = ho.getKind().getAttributeDefinition("Object Text");
            mainColumnAttributes.add(headText.getGuid());
            mainColumnAttributes.add(reqText.getGuid());
            ho.setMainColumnAttributes(mainColumnAttributes);
            ho.setType(HierarchyObject.HierarchyObjectType.OBJECT);
            break sw;

        // Containers and modules get a type but no main column attributes from this switch.
        case PROJECT:
            ho.setType(HierarchyObject.HierarchyObjectType.PROJECT);
            break sw;

        case FOLDER:
            ho.setType(HierarchyObject.HierarchyObjectType.FOLDER);
            break sw;

        // Both baseline and document kinds are shown as the MODULE type.
        case BASELINE:
        case DOCUMENT:
            ho.setType(HierarchyObject.HierarchyObjectType.MODULE);
            break sw;

        // All other base types, for example LINK or DATABASE, get the kind's primary attribute as
        // the only main column, and their type is not set here.
        default:
            // use primary attribute
            mainColumnAttributes.add(kind.getPrimaryAttribute().getGuid());
            ho.setMainColumnAttributes(mainColumnAttributes);
            break sw;
        }


        // The event is fired last, after every field and child list has been applied.
        ro.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
    }

    /**
     * Does the guid-reporting part of the full update without changing the object, so references
     * are still reported when the object refuses an update.
     */
    public void notifyGuids(XmlResultIterator ri, HierarchyObject ro, ObjectManager objectManager, TypeSystemAccesser typeSystemManager)
    {
        if (ri.hasAttribute(Attribute.CONTAINER_ID)) {
            objectManager.notifyServerGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.CONTAINER_ID));
        }
        // The kind is acquired and the result discarded; acquiring it is the point of the call.
        typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.KIND_ID));

        if (ri.hasAttribute(Attribute.PARENT_ID)) {
            objectManager.notifyServerGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.PARENT_ID));
        }

        // update objects children
        XmlResultIterator children = ri.getChildIterator();
        while (children.hasElement()) {
            switch (Element.getElement(children.getElementName()))
            {
                // Both link ends are taken from the element's own guid attribute.
                case SOURCE:
                case TARGET:
                    objectManager.notifyServerGuid(ErsXmlUtils.getMandatoryAttributeGuid(children));
                    break;
                case LINKS:
                    XmlResultIterator link = children.getChildIterator();
                    while (link.hasElement()) {
                        // Only link-embedded entries are read; for each one, the source, target
                        // and link module guids are reported when non-null.
                        if (Element.getElement(link.getElementName())==Element.LINK_EMBEDDED) {
                            Guid source = ErsXmlUtils.getMandatoryAttributeGuid(link, Attribute.SOURCE);
                            if (source != null)
                            {
                                objectManager.notifyServerGuid(source);
                            }
                            Guid   target = ErsXmlUtils.getMandatoryAttributeGuid(link, Attribute.TARGET);
                            if (target != null)
                            {
                                objectManager.notifyServerGuid(target);
                            }
                            Guid   linkmodule = ErsXmlUtils.getMandatoryAttributeGuid(link, Attribute.LINK_MODULE);
                            if (linkmodule != null)
                            {
                                objectManager.notifyServerGuid(linkmodule);
                            }
                        }

                        link.getNext();
                    }
                    break;
                case CHILDREN:
                    // The child guid list is reported but not stored on the object.
                    objectManager.notifyServerGuids(ErsXmlUtils.getGuidList(children));
                    break;

                default:
                    // do nothing
                    break;
            }
            children.getNext();
        }
        return;
    }


    /**
     * Sets attribute definitions and kinds in the container object
     *
     * @param implicitDefinitions the result iterator
     * @param container  object to be updated based on the result iterator.
     */
    private void updateImplicitDefinitions(XmlResultIterator implicitDefinitions, ContainerObject container, TypeSystemAccesser typeSystemManager)
    {
        LogSystem.debug(ErsHierarchyObjectBuilder.class, "updateImplicitDefinitions", new Object[0]);

        // The iterator must be positioned on the implicit definitions element.
        implicitDefinitions.assertElement(Element.IMPLICIT_DEFINITIONS);

        // Null means the set was absent, and leads to a null on the container; a present but empty
        // set gives an empty collection instead.
        GuidList kinds = null;
        GuidList attributes = null;
        XmlResultIterator iterator = implicitDefinitions.getChildIterator();

        while (iterator.hasElement())
        {
            Element theElement = Element.getElement(iterator.getElementName());
            switch (theElement)
            {
                case ATTRIBUTE_DEFINITION_SET:
                    // If a set appears more than once, the last occurrence wins.
                    attributes = ErsXmlUtils.getGuidList(iterator);
                    break;

                case KIND_SET:
                    kinds = ErsXmlUtils.getGuidList(iterator);
                    break;

                default:
                    break;
            }
            iterator.getNext();
        }

        // The container's specialized definitions and kinds are set every time, to null when the
        // XML had no matching set.
        if (attributes == null)
        {
            container.setSpecializedAttributeDefinitions(null);
        }
        else
        {
            container.setSpecializedAttributeDefinitions(aquireAttributeDefinitions(attributes, typeSystemManager));
        }

        if (kinds == null)
        {
            container.setSpecializedKinds(null);
        }
        else
        {
            container.setSpecializedKinds(aquireKinds(kinds, typeSystemManager));
        }
    }


    /**
     * Acquires each attribute definition through the type system in list order; duplicate guids
     * give duplicate entries.
     */
    private Collection<AttributeDefinition> aquireAttributeDefinitions(Collection<Guid> guids, TypeSystemAccesser tsm)
    {
        Collection<AttributeDefinition> list = new ArrayList<AttributeDefinition>();

        for (Guid guid : guids)
        {
            list.add(tsm.aquireAttributeDefinition(guid));
        }

        return list;
    }



    /**
     * Same as aquireAttributeDefinitions but for kinds.
     */
    private Collection<Kind> aquireKinds(Collection<Guid> guids, TypeSystemAccesser tsm)
    {
        Collection<Kind> list = new ArrayList<Kind>();

        for (Guid guid : guids)
        {
            list.add(tsm.aquireKind(guid));
        }

        return list;
    }


    /**
     * Updates view settings from XML data
     *
     * @param parentIterator the result iterator pointing to the views element
     * @param obj the document to be updated
     * @param typeSystemManager the type system accessor
     */
    private void updateViewSettings(XmlResultIterator parentIterator, HierarchyObject obj, TypeSystemAccesser typeSystemManager)
    {
        // The iterator must point at the views element.
        parentIterator.assertElement(Element.VIEWS);

        // Views on a non-document are logged as an error and ignored, which leaves the default
        // view unchanged too.
        if (! (obj instanceof Document))
        {
            LogSystem.error(ErsHierarchyObjectBuilder.class, "Object {0} is not a Document!", new Object[] {obj.getGuid().toString()} );
            return;
        }

        Document document = (Document) obj;
        List<ViewDefinition> views = new ArrayList<ViewDefinition>();
        if (parentIterator.hasAttribute(Attribute.DEFAULT))
        {
            // The default view guid is taken from the views element itself, not from a child view.
            document.setDefaultView(new ErsGuid(parentIterator.getAttribute(Attribute.DEFAULT)));
        }

        XmlResultIterator iterator = parentIterator.getChildIterator();
        while (iterator.hasElement())
        {
            Element theElement = Element.getElement(iterator.getElementName());
            switch (theElement)
            {
                case VIEW:
                    // Each view definition is created with the document's guid as its owner.
                    ViewDefinition view = ersViewDefinitionBuilder.createViewDefinition(iterator, document.getGuid());
                    views.add(view);
                break;

                default:
                    break;
            }
            iterator.getNext();
        }

        // All parsed views are handed over in one call, in XML order.
        document.addViews(views);
    }


    /**
     * Updates configuration associations from XML data
     *
     * @param parentIterator the result iterator pointing to the configuration associations element
     * @param obj the document to be updated
     * @param typeSystemManager the type system accessor
     */
    private void updateAssociations(XmlResultIterator parentIterator, HierarchyObject obj, TypeSystemAccesser typeSystemManager)
    {
        // The iterator must point at the configuration associations element.
        parentIterator.assertElement(Element.CONFIGURATION_ASSOCIATIONS);

        if (! (obj instanceof Document))
        {
            LogSystem.error(ErsHierarchyObjectBuilder.class, "Object {0} is not a Document!", new Object[] {obj.getGuid().toString()} );
            return;
        }

        Document document = (Document) obj;
        // Maps each configuration URI to its baseline index; a repeated URI keeps the later index,
        // since HashMap.put replaces earlier values.
        Map<String, String> associationMap = new HashMap<String, String>();

        XmlResultIterator iterator = parentIterator.getChildIterator();
        while (iterator.hasElement())
        {
            Element theElement = Element.getElement(iterator.getElementName());
            switch (theElement)
            {
                case ASSOCIATION:
                    String configUri = iterator.getAttribute(Attribute.URI);
                    String baselineIndex = iterator.getAttribute(Attribute.BASELINE_INDEX);
                    associationMap.put(configUri, baselineIndex);
                break;

                default:
                    break;
            }
            iterator.getNext();
        }

        // The whole map is passed in one call, even when it is empty.
        document.addConfigurationAssociations(associationMap);
    }



    /**
     * Updates container header material
     *
     * @param parentIterator the result iterator pointing to the container settings element
     * @param obj the container to be updated
     * @param typeSystemManager the type system accessor
     */
    private void updateContainerSettings(XmlResultIterator parentIterator, HierarchyObject obj, TypeSystemAccesser typeSystemManager)
    {
        // The iterator must point at the container settings element.
        parentIterator.assertElement(Element.CONTAINER_SETTINGS);

        // Settings on a non-container are logged as an error and ignored.
        if (! (obj instanceof ContainerObject))
        {
            LogSystem.error(ErsHierarchyObjectBuilder.class, "Object {0} is not a container!", new Object[] {obj.getGuid().toString()} );
            return;
        }

        ContainerObject container = (ContainerObject) obj;

        XmlResultIterator iterator = parentIterator.getChildIterator();
        while (iterator.hasElement())
        {
            Element theElement = Element.getElement(iterator.getElementName());
            switch (theElement)
            {
                // Only implicit definitions are read from the container settings.
                case IMPLICIT_DEFINITIONS:
                    updateImplicitDefinitions(iterator, container, typeSystemManager);
                break;

                default:
                    break;
            }
            iterator.getNext();
        }
    }

    /**
     * Updates a link target
     *
     * @param ri the result iterator pointing to the target element
     * @param obj the link to be updated
     */
    private void updateTarget(XmlResultIterator ri, HierarchyObject obj, ObjectManager objectManager)
    {
        // Unlike the view and container helpers, a non-link is skipped here without logging.
        if (! (obj instanceof Link))
        {
            return;
        }

        Link link = (Link) obj;

        // The target guid is reported to the object manager as well as stored on the link.
        Guid aGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
        objectManager.notifyServerGuid(aGuid);
        link.setTargetGuid(ErsXmlUtils.getMandatoryAttributeGuid(ri));
    }


    /**
     * Updates a link source
     *
     * @param ri the result iterator pointing to the source element
     * @param obj the link to be updated
     */
    private void updateSource(XmlResultIterator ri, HierarchyObject obj, ObjectManager objectManager)
    {

        // A non-link is skipped without logging, as in updateTarget.
        if (! (obj instanceof Link))
        {
            return;
        }

        Link link = (Link) obj;

        // The same guid is reported and then stored as the link source.
        Guid aGuid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
        objectManager.notifyServerGuid(aGuid);
        link.setSourceGuid(aGuid);
    }

    /**
     * Updates link set
     *
     * @param parentIterator the result iterator pointing to the links element
     * @param obj the object whose links are updated
     */
    private void updateLinks(XmlResultIterator parentIterator, HierarchyObject obj, ObjectManager objectManager)
    {
        // The iterator must point at the links element.
        parentIterator.assertElement(Element.LINKS);

        // Fresh in and out sets are built from the XML and compared with the object's previous
        // sets at the end, before they replace them.
        final Guid currentObjectGuid = obj.getGuid();
        final IdentifiableObjectSet<Link> currentInLinks = new IdentifiableObjectSet<Link>();
        final IdentifiableObjectSet<Link> currentOutLinks = new IdentifiableObjectSet<Link>();

        XmlResultIterator ri = parentIterator.getChildIterator();
        while (ri.hasElement())
        {
            Element element = Element.getElement(ri.getElementName());
            switch (element)
            {
                case LINK_EMBEDDED:  // link-embedded
                    // A link module is required, and the exception below is raised when it is
                    // missing.
                    final Guid linkModule = ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.LINK_MODULE);
                    Guid source = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.SOURCE);
                    Guid target = ErsXmlUtils.getOptionalAttributeGuid(ri, Attribute.TARGET);
                    // Flags for current obj to determine if in and/or out link.
                    boolean isInLink = false;
                    boolean isOutLink = false;

                    if (linkModule == null) {
                        throw new XmlException(XmlException.Reason.XML_ATTRIBUTE_NOT_FOUND,
                                               new Object[] {Attribute.LINK_MODULE.getXmlTag()});
                    }
                    // A missing end defaults to the current object. For example, source X with no
                    // target makes an in link of the current object, and an entry with neither end
                    // makes a self link that counts as both in and out.
                    if (target == null) {
                        target = currentObjectGuid;
                    }
                    if (source == null) {
                        source = currentObjectGuid;
                    }
                    if (source.equals(currentObjectGuid)) {
                        isOutLink=true;
                    }
                    if (target.equals(currentObjectGuid)) {
                        isInLink=true;
                    }

                    // The link guid is derived from source, target and module, so the same triple
                    // yields the same guid on every update and matches a link cached earlier.
                    final Guid linkGuid = ErsGuid.createLinkGuid(source, target, linkModule);
                    // Reuse a link already known from the source or target object.
                    Link link = findExistingLink(linkGuid, source, target,
                                                 objectManager);
                    // Only a link not found on either end is created; an existing link is reused
                    // unchanged, and its ends and echo flag are not read again.
                    if (null == link) {
                        final LinkObjectImp createdLink =
                                                (LinkObjectImp)
                                                          create(linkGuid,
                                                                 Kind.KindType.LINK,
                                                                 objectManager);
                        createdLink.setSourceGuid(source);
                        createdLink.setTargetGuid(target);
                        // The link module guid becomes the new link's container guid.
                        createdLink.setContainerGuid(linkModule);
                        if (ri.hasAttribute(Attribute.IS_ECHO)) {
                            createdLink.setEcho(ri.getAttributeBool(Attribute.IS_ECHO));
                        }
                        // The event fires before the module URI and name are set, so listeners see
                        // the link without those two values.
                        createdLink.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);
                        if (ri.hasAttribute(Attribute.LINK_MODULE_URI)) {
                            createdLink.setLinkModuleUri(ri.getAttribute(Attribute.LINK_MODULE_URI));
                        }
                        if (ri.hasAttribute(Attribute.LINK_MODULE_NAME)) {
                            createdLink.setLinkModuleName(ri.getAttribute(Attribute.LINK_MODULE_NAME));
                        }

                        link = createdLink;

                        // A self link is in both of the current object's sets already, so no other
                        // object needs the reference.
                        if (! (isInLink & isOutLink) ) {
                            // If the current object is the source (an out link), the link goes
                            // into the target's in links; otherwise it goes into the source's out
                            // links. For A linking to B, parsing A adds the link to B's in links.
                            final boolean updateInLinks = isOutLink;
                            // If the new link is only out for current object
                            // then the whole link must be added to the in of
                            // target otherwise, vis a versa.
                            addLinkedNodeReference(updateInLinks, link,
                                                   objectManager);
                        }
                    }

                    // Fill in Link's reference in current objects Link list
                    // only if this is the current object's link.
                    if (isInLink) {
                        // Links in neither direction, where both ends were given and neither is
                        // the current object, are not added to the current object's sets.
                        currentInLinks.add(link);
                        // if the source is not the current obj, notify
                        if (!source.isEqualId(currentObjectGuid))
                        {
                            // Only the other end is reported; for a self link nothing is reported.
                            objectManager.notifyServerGuid(source);
                        }
                    }
                    if (isOutLink) {
                        currentOutLinks.add(link);
                        // if the target is not the current obj, notify
                        if (!target.isEqualId(currentObjectGuid))
                        {
                            objectManager.notifyServerGuid(target);
                        }
                    }
                break;

            case EXTERNAL_LINK:  // external-link
                // Each external link field defaults to empty text, or to false or OUT, when its
                // attribute is absent.
                String name = "";
                String description = "";
                String containingView = "";
                Boolean isUrl = false;
                ExternalLink.Direction direction = ExternalLink.Direction.OUT;
                String linkPath = "";
                String linkType = "";

                for (ErsAttribute attr : ErsXmlUtils.getAttributes(ri))
                {
                    switch (attr.getAttribute())
                    {
                    case NAME:
                        name = attr.getValue();
                        break;
                    case DESCRIPTION:
                        description = attr.getValue();
                        break;
                    case IS_URL:
                        isUrl = Boolean.parseBoolean(attr.getValue());
                        break;
                    case DIRECTION:
                        // Only the exact value in gives an IN direction; any other value leaves
                        // OUT.
                        if (attr.getValue().equals("in"))
                        {
                            direction = ExternalLink.Direction.IN;
                        }
                        break;
                    case LINK_PATH:
                        linkPath = attr.getValue();
                        break;
                    case TYPE:
                        linkType = attr.getValue();
                        break;
                    case CONTAINING_VIEW:
                        containingView = attr.getValue();
                        break;
                    default:
                        break;
                    }
                }
                // The link records the owning object's URI as well as the parsed fields.
                ExternalLinkImp imp = new ExternalLinkImp(name, description, linkPath, isUrl, direction, linkType, containingView, obj.getUri());
                // External links are appended to the object's list; this method does not remove
                // earlier entries.
                obj.getExternalLinks().add(imp);
                break;

            default:
                LogSystem.warn(ErsHierarchyObjectBuilder.class, "Unknown element in update objects: %1s", new Object[] {element.getXmlTag()});
                break;
            }
            ri.getNext();
        }
        // Previous links are checked for deletion before the new sets replace them; reversing
        // these steps would compare the new sets with themselves and nothing would be found
        // deleted.
        boolean forInLinks = true;
        removeDeletedLinksAndReferences(currentInLinks, obj, objectManager, forInLinks);
        forInLinks = false;
        removeDeletedLinksAndReferences(currentOutLinks, obj, objectManager, forInLinks);
        //  Once the previous lists of references of deleted Links
        //  (from this node through other nodes) are removed, add
        //  the new collection of references back.
        obj.setInLinks(currentInLinks);
        obj.setOutLinks(currentOutLinks);
    }

    /**
     * Find an existing link, and return it.
     * @param linkGuid
     *    Identity of the link.
     * @param source
     *    Source of the link, used to find a HierarchyObject with which it may
     *    have been associated
     * @param target
     *    Target of the link, used to find a HierarchyObject with which it may
     *    have been associated
     * @param objectManager
     *    Used to access previously found objects for link lookup.
     * @return
     *    The link if found; null if not found.
     */
    private Link findExistingLink(Guid linkGuid, Guid source, Guid target,
                                   ObjectManager objectManager) {
        // The search order is the source's in links, the source's out links, the target's in
        // links, then the target's out links; the first match is returned.
        Link existingLink = null;
        // An end that is not cached is skipped, so a link whose ends are both uncached is reported
        // as not found.
        HierarchyObject ho = objectManager.find(source);
        if (ho != null) {
            IdentifiableObjectSet<Link> existingLinks = ho.getInLinksForUpdate();
            existingLink = existingLinks.find(linkGuid);
            if (existingLink != null) {
                return existingLink;
            }
            existingLinks = ho.getOutLinksForUpdate();
            existingLink = existingLinks.find(linkGuid);
            if (existingLink != null) {
                return existingLink;
            }
        }
        ho = objectManager.find(target);
        if (ho != null) {
            IdentifiableObjectSet<Link> existingLinks = ho.getInLinksForUpdate();
            existingLink = existingLinks.find(linkGuid);
            if (existingLink != null) {
                return existingLink;
            }
            existingLinks = ho.getOutLinksForUpdate();
            existingLink = existingLinks.find(linkGuid);
            if (existingLink != null) {
                return existingLink;
            }
        }
        return null;
    }

    /**
     * Remove deleted links from the link list for the object based on current
     * in/out status of such links. Also, remove reference to the removed links
     * from the objects that no longer have references in the new, current object
     * link update information.
     * @param currentLinks
     *    Current set of links parsed from the server data.
     * @param currentObject
     *    Could be source or target object; work from the previous link list.
     * @param objectManager
     *    Manage the list of maintained objects.
     * @param forInLinks
     *    In/Out link indicator
     */
    private void removeDeletedLinksAndReferences(IdentifiableObjectSet<Link> currentLinks, HierarchyObject currentObject, ObjectManager objectManager, boolean forInLinks) {
        // The previous set is the one still held on the object, read before updateLinks replaces
        // it.
        final IdentifiableObjectSet<Link> previousLinks = forInLinks ? currentObject.getInLinksForUpdate() : currentObject.getOutLinksForUpdate();
        final Guid currentObjectGuid = currentObject.getGuid();
        // For each link in the previous set, determine if it has been
        // deleted.
        for (Link link : previousLinks) {
            // Membership is checked by link guid, so a link whose guid is still present is kept.
            if (currentLinks.contains(link.getGuid())) {
                continue;
            }
            // For an in link the other end is the source; for an out link it is the target.
            final Guid linkedObjectGuid = forInLinks?link.getSourceGuid():link.getTargetGuid();
            // The link is deleted; notify links state.
            final LinkObjectImp linkImp = (LinkObjectImp) link;
            linkImp.notifyEvent(RemoteObject.Event.NOT_FOUND_ON_SERVER);
            // Verify that the source or target node is not the same as
            // current object
            if (currentObjectGuid.isVersionOf(linkedObjectGuid)) {
                continue;
            }
            final HierarchyObject linkedObject = objectManager.find(linkedObjectGuid);
            // An other end that is not cached has no reference to remove.
            if (null == linkedObject) {
                continue;
            }
            // The opposite set on the other end holds the reference: out links of the source for
            // in links, and in links of the target for out links.
            final IdentifiableObjectSet<Link> linkedNodeCurrentLinks = forInLinks?(linkedObject.getOutLinksForUpdate()):(linkedObject.getInLinksForUpdate());
            // A copy is edited and set back, so the other object's set is replaced and not changed
            // in place. For example, when out link L from A to B is gone, B's in links become a
            // copy without L.
            final IdentifiableObjectSet<Link> linkedNodeUpdatedLinks = new IdentifiableObjectSet<Link>(linkedNodeCurrentLinks);
            linkedNodeUpdatedLinks.remove(link);
            if (forInLinks) {
                linkedObject.setOutLinks(linkedNodeUpdatedLinks);
            } else {
                linkedObject.setInLinks(linkedNodeUpdatedLinks);
            }
        }
    }

    /**
     * Adds the link to the in or out links of the object at its other end,
     * replacing an instance with the same guid.
     * @param updateInLinks
     *    true to add to the target's in links, false to add to the source's out links
     * @param link
     *    the link to add
     * @param objectManager
     *    used to find the linked object
     */
    private void addLinkedNodeReference(
                                 boolean updateInLinks, 
                                 Link link,
                                 ObjectManager objectManager) {
        // The other end is the target when its in links are updated and the source when its out
        // links are.
        final Guid linkedNodeGuid =
                                   updateInLinks
                                           ? link.getTargetGuid()
                                           : link.getSourceGuid();
        final HierarchyObject linkedNode = objectManager.find(linkedNodeGuid);
        // An uncached other end is left alone; it picks up the link when it is itself parsed.
        if (linkedNode == null) {
            return;
        }
        final IdentifiableObjectSet<Link> linksToUpdate =
                                             updateInLinks
                                                       ? linkedNode
                                                                    .getInLinksForUpdate()
                                                       : linkedNode
                                                                    .getOutLinksForUpdate();

        // A copy is edited and set back, as in removeDeletedLinksAndReferences.
        final IdentifiableObjectSet<Link> revisedLinks =
                                         new IdentifiableObjectSet<Link>(
                                                                         linksToUpdate);
        // A guid that is already present is logged, and the old instance is removed, so the set
        // keeps one entry per guid and the new instance wins.
        if (revisedLinks.contains(link.getGuid())) {
            LogSystem.error(getClass(), "Link instance already exists", new Object[0]);
            revisedLinks.remove(link.getGuid());
        }
        revisedLinks.add(link);
        if (updateInLinks) {
            linkedNode.setInLinks(revisedLinks);
        } else {
            linkedNode.setOutLinks(revisedLinks);
        }
    }

    /**
     * Updates a Hierarchy Objects list of attribute values from the 
     * XML data
     *
     * @param parentIterator the result iterator pointing to the attributes element
     * @param obj the object to be updated
     * @param typeSystemManager the type system accessor
     */
    private void updateAttributes(XmlResultIterator parentIterator, HierarchyObject obj, TypeSystemAccesser typeSystemManager)
    {
        // The iterator must point at the attributes element; each child is treated as one
        // attribute value, whatever its element name.
        parentIterator.assertElement(Element.ATTRIBUTES);

        XmlResultIterator ri = parentIterator.getChildIterator();
        while (ri.hasElement())
        {
            // The attribute definition id is mandatory on every child and is acquired through the
            // type system.
            AttributeDefinition ad = typeSystemManager.aquireAttributeDefinition(ErsXmlUtils.getMandatoryAttributeGuid(ri, Attribute.ATTRIBUTE_DEFINITION_ID));
            AttributeValue attributeValue = getAttributeValue(ri, obj, ad);
            // Each value is stored under its definition, so a repeated definition keeps the later
            // value.
            obj.setAttribute(ad, attributeValue);
            ri.getNext();
        }
    }


    private AttributeValue getAttributeValue(XmlResultIterator ri, HierarchyObject obj,
            AttributeDefinition attADG)
    {
        // Attribute values take the object's current permissions, so updateObject sets them before
        // parsing attributes; null permissions give NONE.
        final UserPermissions userPermissions = obj.getUserPermissions();
        final AttributeValueImpl av;
        if (null == userPermissions) {
            av = new AttributeValueImpl(ErsUserPermissions.NONE);
        } else {
            av = new AttributeValueImpl(userPermissions);
        }

        // An absent undefined flag reads as false.
        final boolean undefined = getBooleanXmlAttribute(Attribute.UNDEFINED, ri);
        av.setUndefined(undefined);
        // With assertions enabled, an undefined value stops here; otherwise the flag is stored and
        // parsing goes on.
        assert !undefined;

        final boolean deferred = getBooleanXmlAttribute(Attribute.DEFERRED, ri);

        DrmlValue cv = getDrmlValue(ri);
        av.setValue(cv);

        // The deferred mark is applied after the value is set, so a deferred value still holds
        // whatever text the element carried.
        if (deferred) {
            av.setDeferred();
        }
        return av;
    }


    public DrmlValue getDrmlValue(XmlResultIterator ri)
    {
        // The element's whole descendant text becomes the DRML value.
        return new DrmlValueImpl(ri.getDescendentText());
    }


    private boolean getBooleanXmlAttribute(Attribute attributeName,
            XmlResultIterator resultIterator)
    {
        // An absent attribute reads as false.
        boolean booleanValue = false;
        if (resultIterator.hasAttribute(attributeName)) {
            booleanValue = resultIterator.getAttributeBool(attributeName);
        }
        return booleanValue;
    }


    public void writeModify(ErsStream stream, Operation operation)
    {
        // Writes a data set element holding one object element with its guid and kind id; the two
        // closeElement calls at the end close them in reverse order.
        stream.openElement(Element.DATA_SET);
        stream.openElement(Element.OBJECT);
        HierarchyObject obj = operation.getPrimaryObject();
        stream.writeAttribute(obj.getGuid());
        stream.writeAttribute(Attribute.KIND_ID, obj.getKind().getGuid());

        writeObjectContents(stream, operation);

        stream.closeElement();
        stream.closeElement();
    }


    private void writeObjectContents(ErsStream stream, Operation operation)
    {
        // At most one operation is kept per attribute definition guid, in the order first met
        // during the walk below.
        Collection<ModifyAttributeValueOperation> attributeList = new ArrayList<ModifyAttributeValueOperation>();

        List<Operation> rolledupOps = operation.getRollupOperations();

        // Walk the rolled-up operations from last to first, then the operation
        // itself; only the first value change seen per attribute definition is kept
        for (int i = rolledupOps.size(); i >= 0; i--)
        {
            Operation thisOp;
            if (i == 0)
            {
                thisOp = operation;
            }
            else
            {
                thisOp = rolledupOps.get(i - 1);
            }

            // Operations of any type other than VALUE_CHANGE are skipped and write nothing.
            if (thisOp.getType() == Operation.OperationType.VALUE_CHANGE)
            {
                ModifyAttributeValueOperation thisMavo = (ModifyAttributeValueOperation) thisOp;
                boolean alreayExits = false;
                // A linear search per operation, so the cost grows with the square of the number
                // of value changes.
                for (ModifyAttributeValueOperation aMavo : attributeList)
                {
                    // Guids are compared by value, so two entries count as the same attribute
                    // when their attribute definition guids are equal.
                    if (aMavo.getAttributeDefinitionGuid().equals(thisMavo.getAttributeDefinitionGuid()))
                    {
                        alreayExits = true;
                        break;
                    }
                }
                if (!alreayExits)
                {
                    attributeList.add(thisMavo);
                }

            }

        }

        // With no value changes the object element is written without an attributes element.
        if (!attributeList.isEmpty())
        {
            writeAttributes(stream, attributeList);
        }

    }

    private void writeAttributes(ErsStream stream, Collection<ModifyAttributeValueOperation> attributeList)
    {
        // Writes one attribute element per operation, in list order.
        stream.openElement(Element.ATTRIBUTES);

        for (ModifyAttributeValueOperation mavo : attributeList)
        {
            stream.openElement(Element.ATTRIBUTE);
            stream.writeAttribute(Attribute.ATTRIBUTE_DEFINITION_ID, mavo.getAttributeDefinitionGuid());

            Object newValue = mavo.getNewValue();
            // The new value is sent as its toString text; null marks the attribute for removal.
            String serverValue = newValue == null ? null : newValue.toString();

            if (serverValue == null)
            {
                // A removal carries only the REMOVE flag and no value attributes.
                stream.writeAttribute(Attribute.REMOVE, true);
            }
            else
            {
                // Write both value and plain-value
                stream.writeAttribute(Attribute.VALUE, serverValue);
                stream.writeAttribute(Attribute.PLAIN_VALUE, serverValue);
                // Encoding none goes with the raw toString text written in both value attributes.
                stream.writeAttribute(Attribute.ENCODED, "none");
            }

            stream.closeElement();
        }
        stream.closeElement();
    }

}
