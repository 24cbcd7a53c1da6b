/*
 * Converts the links held by hierarchy objects into view objects for rendering and for OSLC
 * responses. External links are filtered by view and grouped first by link type and then by
 * provider name. Those groups can then be flattened into URI lists per CALM link type, or into
 * OSLC link type groups that carry a namespace URI and prefix. Internal links become one content
 * record per link, optionally filtered by the far-end module's global-configuration version, or
 * they are grouped by a per-link-module predicate URI for OSLC output. The finder, addressing,
 * core, OSLC and REST services are set only in the constructor, and the namespace table built
 * there is shared by every prefix lookup.
 */
package com.torlavex.festival.rmservices.impl;

import com.torlavex.festival.datalayer.DataModelFinder;
import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.ExternalLink;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Link;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.constants.vocabularies.DOORS;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.generalservices.util.KeyValueStringStore;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.impl.vo.core.ExternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.core.InternalLinkContentImpl;
import com.torlavex.festival.rmservices.impl.vo.view.OslcLinkImpl;
import com.torlavex.festival.rmservices.impl.vo.view.OslcLinkTypeGroupImpl;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;
import com.torlavex.festival.rmservices.vo.view.OslcLink;
import com.torlavex.festival.rmservices.vo.view.OslcLinkTypeGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

public class RmLinkUtils {

    private DataModelFinder dataModelFinder;
    private RmAddressing rmAddressing;
    private RmCore rmCore;
    private RmOSLC rmOslc;
    private RmREST rmRest;
    /**
     * Dublin Core reference predicates. In reporting mode, createExternalLinkContent regroups
     * links of these two types under the DOORS external link types when they do not point to a
     * known remote service.
     */
    final String EXTERNAL_LINK_TYPE_IN = "http://purl.org/dc/terms/isReferencedBy";
    final String EXTERNAL_LINK_TYPE_OUT = "http://purl.org/dc/terms/references";
    /**
     * Maps a namespace URI to a prefix and is filled once in the constructor. getLinkPrefixName
     * consults it before inventing a numbered prefix, and createOslcLinkTypeGroup falls back to it
     * when no configured CALM namespace matches.
     */
    private Map<String, String> predefinedNamespaces = new HashMap<String, String>();

    public RmLinkUtils(DataModelFinder dataModelFinder, RmCore rmCore,
            RmAddressing rmAddressing, RmOSLC rmOslc, RmREST rmRest) {
        this.dataModelFinder = dataModelFinder;
        this.rmCore = rmCore;
        this.rmAddressing = rmAddressing;
        this.rmOslc = rmOslc;
        this.rmRest = rmRest;
        predefinedNamespaces.put("http://jazz.net/xmlns/prod/jazz/calm/1.0/",
                "calm");
        predefinedNamespaces.put("http://open-services.net/ns/rm#", "oslc_rm");
        predefinedNamespaces.put("http://purl.org/dc/terms/", "dcterms");
        // Both lookups use the value returned by UriUtils.extractLinkTypeUri as the key, so these
        // keys only match when that extraction yields exactly these strings.
        predefinedNamespaces.put("doors://", "doors");
    }

    /**
     * Keeps only links whose containing view equals viewId exactly, in the input order. equals is
     * called on viewId, so a null containing view never matches, and viewId itself must not be
     * null.
     */
    private Collection<ExternalLink> getLinksForView(
            Collection<ExternalLink> allLinks, String viewId) {
        Collection<ExternalLink> objectExternalLinksForView = new ArrayList<ExternalLink>();
        for (ExternalLink el : allLinks) {
            if (viewId.equals(el.getContainingView())) {
                objectExternalLinksForView.add(el);
            }
        }
        return objectExternalLinksForView;
    }

    public List<ExternalLinkTypeGroup> makeExternalLinkContentFromHierarchyObject(
            HierarchyObject hierarchyObject) {
        // Passes the empty view id, so only links whose containing view is the empty string are
        // included, and reporting mode is off.
        return makeExternalLinkContentFromHierarchyObject(hierarchyObject, "",
                false);
    }

    public List<ExternalLinkTypeGroup> makeExternalLinkContentFromHierarchyObject(
            HierarchyObject hierarchyObject, String viewId) {
        return makeExternalLinkContentFromHierarchyObject(hierarchyObject,
                viewId, false);
    }

    public List<ExternalLinkTypeGroup> makeExternalLinkContentFromHierarchyObject(
            HierarchyObject hierarchyObject, String viewId, boolean isReporting) {
        // Null is mapped to the empty string so that getLinksForView can call equals on it; null
        // and "" therefore select the same links.
        viewId = (viewId == null) ? "" : viewId;

        Collection<ExternalLink> objectExternalLinksForView = getLinksForView(
                hierarchyObject.getExternalLinks(), viewId);
        // One permission object is computed for the whole hierarchy object and shared by every
        // link content created from it.
        LinkOperationPermissions permissions = OperationPermissionsManager
                .getExternalLinkOperationPermission(hierarchyObject);
        Collection<ExternalLinkTypeGroup> externalLinks = createExternalLinkContent(
                objectExternalLinksForView, permissions, isReporting);
        List<ExternalLinkTypeGroup> externalLinksList = new ArrayList<ExternalLinkTypeGroup>();
        // The type groups come out in the order of a hash map's values, not in the order of the
        // links.
        externalLinksList.addAll(externalLinks);
        return externalLinksList;
    }

    /**
     * Builds a two-level grouping: one type group per distinct link type, each holding one
     * provider group per distinct provider name in first-seen order, each holding the link
     * contents. For example, three links of type T from providers P, Q and P yield one group T
     * with provider group P holding two links and provider group Q holding one.
     */
    private Collection<ExternalLinkTypeGroup> createExternalLinkContent(
            Collection<ExternalLink> linkObjects,
            LinkOperationPermissions permissions, boolean isReporting) {
        Map<String, ExternalLinkTypeGroup> externalLinkMap = new HashMap<String, ExternalLinkTypeGroup>();
        ExternalLinkTypeGroup externalLinkTypeGroup = null;
        ExternalLinkProviderGroup externalLinkProviderGroup = null;
        ExternalLinkContent linkContent;
        // Resolved from the DOORS vocabulary on each call and used only by the reporting rewrite
        // below.
        final String DOORS_EXTERNAL_LINK_TYPE_IN = DOORS.externalLinkIn.getURI();
        final String DOORS_EXTERNAL_LINK_TYPE_OUT = DOORS.externalLinkOut.getURI();
        for (ExternalLink el : linkObjects) {
            String linkType = el.getLinkType();
            boolean linkPointsToKnowRemoteService = dataModelFinder.linkPointsToKnowRemoteService(el.getPath());
            // In reporting mode, a Dublin Core "references" link to a target that is not a known
            // remote service is filed under the DOORS external-out type, and an "isReferencedBy"
            // link under the DOORS external-in type. Any other type, and any link to a known
            // service, keeps its own type.
            if (isReporting && !linkPointsToKnowRemoteService) {
                if (0 == linkType.compareTo(this.EXTERNAL_LINK_TYPE_IN)
                        || 0 == linkType.compareTo(this.EXTERNAL_LINK_TYPE_OUT)) {
                    linkType = 0 == linkType.compareTo(this.EXTERNAL_LINK_TYPE_OUT) ? DOORS_EXTERNAL_LINK_TYPE_OUT : DOORS_EXTERNAL_LINK_TYPE_IN;
                }
            }
            // The provider name is derived from the link path, so links of one type but from
            // different providers end up in separate sub-groups.
            String providerName = dataModelFinder.getProviderName(el.getPath());

            // look up the link type group
            if (null == (externalLinkTypeGroup = externalLinkMap.get(linkType))) {
                // create it
                externalLinkTypeGroup = new ExternalLinkTypeGroup(linkType,
                        dataModelFinder.getDisplayString(linkType));
                externalLinkMap.put(linkType, externalLinkTypeGroup);
            }

            // now look for the provider name
            externalLinkProviderGroup = null;
            // Linear search through this type's provider groups; the cost grows with the number of
            // providers per type.
            for (ExternalLinkProviderGroup group : externalLinkTypeGroup) {
                if (group.getName().equals(providerName)) {
                    externalLinkProviderGroup = group;
                    break;
                }
            }

            // if provider name group not found, create it.
            if (null == externalLinkProviderGroup) {
                externalLinkProviderGroup = new ExternalLinkProviderGroup(
                        providerName);
                externalLinkTypeGroup.add(externalLinkProviderGroup);
            }

            // create and add external link content
            linkContent = new ExternalLinkContentImpl(el, permissions);
            externalLinkProviderGroup.add(linkContent);
        }
        return new ArrayList<ExternalLinkTypeGroup>(externalLinkMap.values());
    }

    public List<InternalLinkContent> makeInternalLinkContentFromHierarchyObject(
            HierarchyObject object) {
        String linkRenderingPath = "";
        return makeInternalLinkContentFromHierarchyObject(object,
                linkRenderingPath);
    }

    /**
     * In links come first and then out links, and each part keeps the order returned by the
     * object.
     */
    public List<InternalLinkContent> makeInternalLinkContentFromHierarchyObject(
            HierarchyObject object, String linkRenderingPath) {

        List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();

        Collection<Link> inLinks = object.getInLinks();
        Collection<Link> outLinks = object.getOutLinks();

        linkContentList.addAll(createInternalLinkContent(inLinks,
                LinkContent.Direction.IN, object.getGuid(), object,
                linkRenderingPath));
        linkContentList.addAll(createInternalLinkContent(outLinks,
                LinkContent.Direction.OUT, object.getGuid(), object,
                linkRenderingPath));
        return linkContentList;
    }

    /**
     * Works like makeInternalLinkContentFromHierarchyObject, but keeps a link only when the module
     * at its far end is valid in configurationContext. Validity is checked per direction: the
     * source module for in links and the target module for out links.
     */
    public List<InternalLinkContent> makeLinkContentFromHierarchyObjectAsPerConfiguration(
            HierarchyObject object, String linkRenderingPath,
            String configurationContext) {

        List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();

        Collection<Link> inLinks = new ArrayList<Link>();
        Collection<Link> outLinks = new ArrayList<Link>();

        for (Link link : object.getInLinks()) {
            if (isInternalLinkValidAsPerCurrentConfig(link, configurationContext,
                    LinkContent.Direction.IN)) {
                inLinks.add(link);
            }
        }

        for (Link link : object.getOutLinks()) {
            if (isInternalLinkValidAsPerCurrentConfig(link, configurationContext,
                    LinkContent.Direction.OUT)) {
                outLinks.add(link);
            }
        }

        linkContentList.addAll(createInternalLinkContent(inLinks,
                LinkContent.Direction.IN, object.getGuid(), object,
                linkRenderingPath));
        linkContentList.addAll(createInternalLinkContent(outLinks,
                LinkContent.Direction.OUT, object.getGuid(), object,
                linkRenderingPath));
        return linkContentList;
    }

    /**
     * Passes only opted-in documents. When the document has no version recorded for the
     * configuration, it passes if the configuration appears among its associations and its own
     * guid is not a baseline guid. Otherwise it passes if the recorded version equals its baseline
     * index, ignoring case. For example, version "4" against baseline index 4 passes, while "5"
     * does not.
     */
    private boolean isInternalLinkValidAsPerCurrentConfig(Link link,
            String configurationContext, LinkContent.Direction linkDirection) {
        Boolean isInternalLinkValidAsPerGC = false;
        HierarchyObject targetHierarchyObject;
        // The helper is chosen by the type of the link guid, and the module guids at either end
        // are derived from that guid, so the link object is not looked up again.
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(link.getGuid());

        if (linkDirection == LinkContent.Direction.IN) {
            Guid sourceModuleGuid = guidHelper.getLinkSourceModuleGuid(link
                    .getGuid());
            targetHierarchyObject = dataModelFinder.findHierarchyObject(
                    sourceModuleGuid, true);
        } else {
            Guid destinationModuleGuid = guidHelper
                    .getLinkTargetModuleGuid(link.getGuid());
            targetHierarchyObject = dataModelFinder.findHierarchyObject(
                    destinationModuleGuid, true);
        }

        // The far-end object is treated as a document because the checks below need its opt-in
        // flag, its per-configuration versions and its baseline index.
        Document targetDocument = (Document) targetHierarchyObject;
        if (targetDocument.getOptedIn()) {

            String associatedVersion = targetDocument
                    .getVersionForGC(configurationContext);
            if (null == associatedVersion || associatedVersion.isEmpty()) {
                if ((targetDocument.getGCAssociations())
                        .containsKey(configurationContext)) {
                    GuidHelper helper = GuidFactory
                            .getGuidTypeHelper(targetDocument.getGuid());
                    if (!helper.isGuidABaseline(targetDocument.getGuid())) {
                        isInternalLinkValidAsPerGC = true;
                    }
                }
            } else {
                String baselineIndex = targetDocument.getBaselineIndex()
                        .toString();
                if (associatedVersion.equalsIgnoreCase(baselineIndex)) {
                    isInternalLinkValidAsPerGC = true;
                }
            }
        }
        return isInternalLinkValidAsPerGC;
    }

    /**
     * Turns each link into one record and skips any null result. Permissions depend only on the
     * owning object and the direction, both of which are fixed for the call, yet they are fetched
     * again for every link.
     */
    private List<InternalLinkContent> createInternalLinkContent(
            Collection<Link> linkObjects,
            LinkContent.Direction linkDirection, Guid objectGuid,
            HierarchyObject linkObject, String linkRenderingPath) {
        List<InternalLinkContent> linkContentList = new ArrayList<InternalLinkContent>();
        InternalLinkContent linkContent;
        for (Link link : linkObjects) {
            boolean isEcho = link.isEcho();
            LinkOperationPermissions linkOperationPermissions = OperationPermissionsManager
                    .getInternalLinkOperationPermission(linkObject,
                            linkDirection);
            // The far end is whichever end of the link is not objectGuid.
            Guid otherEndGuid = link.getOppositeGuid(objectGuid);
            linkContent = createLinkContentFromEndpoint(link.getGuid(),
                    otherEndGuid, linkDirection, isEcho,
                    linkOperationPermissions, linkRenderingPath);

            if (linkContent != null) {
                linkContentList.add(linkContent);
            }
        }
        return linkContentList;
    }

    /**
     * Builds one internal link record for the far end of a link. A deleted or missing far-end
     * document does not fail the call: the module guid is used as the document guid, the name is
     * empty, no baseline name is set, and the record is marked invisible. Any other data model
     * error propagates to the caller.
     */
    private InternalLinkContent createLinkContentFromEndpoint(Guid linkGuid,
            Guid otherEndGuid, LinkContent.Direction linkDirection,
            boolean isEcho, LinkOperationPermissions opPermissions,
            String linkRenderingPath) {

        int absoluteNumber;
        // Link ends refer to objects inside a module, so the module guid is derived from the far
        // end in order to look up its document.
        Guid moduleGuid = GuidFactory.makeModuleGuid(otherEndGuid);
        Document document;
        Guid documentGuid;
        String documentName;
        boolean isDocumentVisible = true;
        try {
            document = ((Document) dataModelFinder
                    .findHierarchyObject(moduleGuid));
            documentGuid = document.getGuid();
            documentName = document.getPrimaryAttribute();
        } catch (DataModelException e) {
            if (DataModelException.Reason.DOCUMENT_DELETED.equals(e.getReason())
                    || DataModelException.Reason.DOCUMENT_NOT_FOUND.equals(e
                            .getReason())) {
                document = null;
                documentGuid = moduleGuid;
                documentName = "";
                isDocumentVisible = false;
            } else {
                throw e;
            }
        }

        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(linkGuid);

        // For an in link the far end is the source, so the source's absolute number is read; for
        // an out link the target's number is read.
        if (linkDirection == LinkContent.Direction.IN) {
            absoluteNumber = guidHelper.getLinkSourceAbsoluteNumber(linkGuid);
        } else {
            absoluteNumber = guidHelper.getLinkTargetAbsoluteNumber(linkGuid);
        }

        String baselineName = null;
        // The baseline name is set only for a document that was found and is baselined; otherwise
        // it stays null.
        if (null != document && document.isBaselined()) {
            BaselineMetadata metaData = getBaselineMetaDataForBaseline(document
                    .getGuid());
            baselineName = metaData.getName();
        }

        // Built even when the document was missing, with the module guid in place of the document
        // guid.
        String linkUrl = this.rmAddressing.makeLinkRenderingResourceUri(
                documentGuid, otherEndGuid, linkRenderingPath);
        InternalLinkContent linkContent = new InternalLinkContentImpl(
                absoluteNumber, documentName, documentGuid, linkDirection,
                linkGuid, otherEndGuid, isEcho, baselineName, opPermissions,
                isDocumentVisible, linkUrl);
        return linkContent;
    }

    /**
     * Looks the guid up as a baseline document and returns its metadata, or returns null when the
     * finder returns null.
     */
    private BaselineMetadata getBaselineMetaDataForBaseline(
            final Guid baselineGuid) {
        BaselineDocument baselineDocument = (BaselineDocument) dataModelFinder
                .findHierarchyObject(baselineGuid);

        if (null != baselineDocument) {
            return baselineDocument.getBaselineMetadata();
        }

        return null;
    }

    /**
     * Flattens the groups into a map from CALM link type to a list of URIs, skipping groups whose
     * type is null, empty or "Document" in any letter case. Each content's path is given a scheme
     * by UriUtils before it is added. Contents that share a CALM type share one list across all
     * groups and providers, in encounter order.
     */
    public Map<String, List<String>> getCalmLinksByGroups(
            List<ExternalLinkTypeGroup> linkTypeGroupList) {
        Map<String, List<String>> calmLinkTypeGroups = new HashMap<String, List<String>>();

        for (ExternalLinkTypeGroup linkTypeGroup : linkTypeGroupList) {
            if (linkTypeGroup.getType() != null
                    && linkTypeGroup.getType().length() > 0
                    && !linkTypeGroup.getType().equalsIgnoreCase("Document")) {

                for (ExternalLinkProviderGroup linkProviderGroup : linkTypeGroup) {

                    for (ExternalLinkContent linkContent : linkProviderGroup) {
                        String calmLinkType = linkContent.getCalmLinkType();
                        List<String> calmLinkTypeBucket = calmLinkTypeGroups
                                .get(calmLinkType);

                        // A new bucket is made only for an unseen key. The put below also runs for
                        // existing keys, where it stores the same list again.
                        if (calmLinkTypeBucket == null) {
                            calmLinkTypeBucket = new ArrayList<String>();
                        }
                        String uri = UriUtils.getUriWithScheme(linkContent.getPath());
                        calmLinkTypeBucket.add(uri);
                        calmLinkTypeGroups.put(calmLinkType, calmLinkTypeBucket);
                    }
                }
            }
        }

        return calmLinkTypeGroups;
    }

    /**
     * To group the links based on link type, so that this can be used to put in
     * triples
     */
    public Map<String, List<String>> getExternalLinksByGroups(
            List<ExternalLinkTypeGroup> linkTypeGroupList) {
        // Unlike getCalmLinksByGroups, this skips only null and "Document" types, so links in a
        // group with an empty type are bucketed by their CALM type as well.
        Map<String, List<String>> linkTypeGroups = new HashMap<String, List<String>>();

        for (ExternalLinkTypeGroup linkTypeGroup : linkTypeGroupList) {
            if (linkTypeGroup.getType() != null 
                    && !linkTypeGroup.getType().equalsIgnoreCase("Document")) {

                for (ExternalLinkProviderGroup linkProviderGroup : linkTypeGroup) {

                    for (ExternalLinkContent linkContent : linkProviderGroup) {
                        String calmLinkType = linkContent.getCalmLinkType();
                        List<String> linkTypeBucket = linkTypeGroups
                                .get(calmLinkType);

                        if (linkTypeBucket == null) {
                            linkTypeBucket = new ArrayList<String>();
                        }
                        String uri = UriUtils
                                .getUriWithScheme(linkContent.getPath());
                        linkTypeBucket.add(uri);
                        linkTypeGroups.put(calmLinkType, linkTypeBucket);
                    }
                }
            }
        }

        return linkTypeGroups;
    }

    /**
     * Converts the external link groups into OSLC link type groups, splitting each type into one
     * group for in links and one for out links, each created only if it is non-empty. An empty
     * type becomes dcterms isReferencedBy for the in group and dcterms references for the out
     * group. For example, a "" group with two in links and one out link yields two groups with
     * those two types.
     */
    public Collection<OslcLinkTypeGroup> getOslcExternalLinks(
            HierarchyObject object, String viewId, boolean isReporting) {

        Collection<OslcLinkTypeGroup> externalLinkTypes = new ArrayList<OslcLinkTypeGroup>();
        List<ExternalLinkTypeGroup> externalLinkTypeGroups = makeExternalLinkContentFromHierarchyObject(
                object, viewId, isReporting);

        for (ExternalLinkTypeGroup linkTypeGroup : externalLinkTypeGroups) {
            String linkType = linkTypeGroup.getType();

            if ((null != linkType)
                    && !linkType.equalsIgnoreCase("Document")) {
                List<OslcLink> oslcInLinks = new ArrayList<OslcLink>();
                List<OslcLink> oslcOutLinks = new ArrayList<OslcLink>();

                for (ExternalLinkProviderGroup linkProviderGroup : linkTypeGroup) {
                    for (ExternalLinkContent linkContent : linkProviderGroup) {

                        String path = linkContent.getPath();
                        if (UriUtils.isValidUri(path)) {
                            final String linkUri = UriUtils.getUriWithScheme(path);
                            if (linkContent.getDirection() == LinkContent.Direction.IN) {
                                OslcLink oslcLink = new OslcLinkImpl(linkUri,
                                        linkContent.getName(),
                                        linkContent.getDirection());
                                oslcInLinks.add(oslcLink);
                            } else {
                                OslcLink oslcLink = new OslcLinkImpl(linkUri,
                                        linkContent.getName(),
                                        linkContent.getDirection());
                                oslcOutLinks.add(oslcLink);
                            }
                        } else {
                            // An invalid path is logged and dropped rather than thrown, so the
                            // remaining links are still returned.
                            LogSystem.warn(this.getClass(), "Removed unsafe URI from response: {0}", new Object[] {path});
                        }
                    }
                }

                if (oslcInLinks.size() > 0) {
                    final String inLinkType = (linkType.length() == 0) ? "http://purl.org/dc/terms/isReferencedBy" : linkType;
                    OslcLinkTypeGroup oslcInLinkTypeGroup = createOslcLinkTypeGroup(inLinkType, oslcInLinks);
                    externalLinkTypes.add(oslcInLinkTypeGroup);
                }

                if (oslcOutLinks.size() > 0) {
                    final String outLinkType = (linkType.length() == 0) ? "http://purl.org/dc/terms/references" : linkType;
                    OslcLinkTypeGroup oslcOutLinkTypeGroup = createOslcLinkTypeGroup(outLinkType, oslcOutLinks);
                    externalLinkTypes.add(oslcOutLinkTypeGroup);
                }
            }
        }
        return externalLinkTypes;
    }

    /**
     * Gathers only the object's out links. Each link is filed under the predicate URI mapped to
     * its link module, or under the default predicate when the module has no mapping, and one OSLC
     * link type group is built per predicate.
     */
    public Collection<OslcLinkTypeGroup> getOslcInternalLinks(
            HierarchyObject object,
            Map<Guid, String> linkModulePredicateUrisMappings,
            String defaultLinkTypePredicateUri) {

        Collection<OslcLinkTypeGroup> internalLinkTypes = new ArrayList<OslcLinkTypeGroup>();

        // Group resources by these predicate URIs. In this case, I use
        // a map whose key is the predicate URI and whose values are the OSLC
        // link target URIs
        Map<String, List<OslcLink>> oslcOutLinksByLinkModuleUri = new HashMap<String, List<OslcLink>>();

        populateInternalLinksUsingPredicateMappings(oslcOutLinksByLinkModuleUri,
                object.getOutLinks(), LinkContent.Direction.OUT,
                linkModulePredicateUrisMappings, defaultLinkTypePredicateUri);

        // Note RDF allows multiple namespace prefixes for the URI so I always
        // generate a unique prefix when I do not know the predicate URI in
        // advance.
        final String DOORS_INTERNAL_LINK_PREFIX = "doorsInternalLinks";
        // Counter for generated prefixes. It advances only for non-default predicates, so with
        // predicates A, default and B visited in that order, the prefixes are doorsInternalLinks1,
        // defaultLinks and doorsInternalLinks2. The visiting order is that of a hash set, so which
        // predicate gets which number is not fixed.
        int namespaceIndex = 0;
        Set<String> linkModuleUris = new HashSet<String>();
        linkModuleUris.addAll(oslcOutLinksByLinkModuleUri.keySet());

        for (String linkModuleUri : linkModuleUris) {
            String namespacePrefix = "defaultLinks";

            // Calculate the namespace prefix to use for this link module
            if ((null == defaultLinkTypePredicateUri)
                    || !defaultLinkTypePredicateUri.equals(linkModuleUri)) {
                namespaceIndex++;
                namespacePrefix = DOORS_INTERNAL_LINK_PREFIX + namespaceIndex;
            }

            // The group's namespace is the part extracted from the predicate URI itself, while the
            // full predicate is passed on as the link type.
            final String namespaceUri = UriUtils
                    .extractLinkTypeUri(linkModuleUri);

            // Get the resources linked using this specific link type
            List<OslcLink> oslcOutLinks = oslcOutLinksByLinkModuleUri
                    .get(linkModuleUri);

            // Create a link type group only if links exist for a given linkModuleUri
            if (null!= oslcOutLinks) {
                OslcLinkTypeGroup oslcOutLinkTypeGroup = new OslcLinkTypeGroupImpl(
                        namespaceUri, namespacePrefix, linkModuleUri,
                        oslcOutLinks);
                internalLinkTypes.add(oslcOutLinkTypeGroup);
            }
        }

        return internalLinkTypes;
    }

    /**
     * A null link collection adds nothing. When there are no mappings and no default predicate,
     * the method returns at once, logging at trace level. Links without a container are skipped. A
     * link whose container guid has no mapping uses the default predicate, or is skipped when that
     * is null.
     */
    private void populateInternalLinksUsingPredicateMappings(
            Map<String, List<OslcLink>> oslcLinksByLinkModuleUri,
            Collection<Link> resourceLinks,
            LinkContent.Direction linkDirection,
            Map<Guid, String> linkModulePredicateMappings,
            String defaultLinkTypePredicateUri) {

        if (resourceLinks != null) {
            if (((linkModulePredicateMappings == null) || (linkModulePredicateMappings
                    .size() == 0)) && (defaultLinkTypePredicateUri == null)) {
                if (LogSystem.isTraceEnabled(this.getClass())) {
                    LogSystem.trace(this.getClass(),
                            "Skipping adding internal links because the link module predicate mappings are empty.",
                            new Object[0]);
                }
                return;
            }

            for (Link link : resourceLinks) {
                HierarchyObject linkModuleContainer = link.getContainer();
                if (null == linkModuleContainer) {
                    continue;
                }

                String linkModuleUri = (linkModulePredicateMappings == null) ? null
                        : linkModulePredicateMappings.get(linkModuleContainer
                                .getGuid());

                if (null != linkModuleUri) {
                    populateInternalLinksForResource(oslcLinksByLinkModuleUri,
                            link, linkModuleUri, linkDirection);
                } else if (null != defaultLinkTypePredicateUri) {
                    populateInternalLinksForResource(oslcLinksByLinkModuleUri,
                            link, defaultLinkTypePredicateUri, linkDirection);
                }
            }
        }
    }

    /**
     * Appends one OSLC link for the far end to the list kept under linkModuleUri, creating the
     * list on first use. When the far end is not found as an object or a document, the link is
     * skipped and the map is left untouched; other data model errors propagate.
     */
    private void populateInternalLinksForResource(
            Map<String, List<OslcLink>> oslcLinksByLinkModuleUri, Link link,
            String linkModuleUri, LinkContent.Direction linkDirection) {
        // First, see if we already have links for this predicate
        List<OslcLink> oslcLinks = oslcLinksByLinkModuleUri
                .get(linkModuleUri);

        if (null == oslcLinks) {
            oslcLinks = new ArrayList<OslcLink>();
        }

        // Get the other end of this link, depending on the link direction
        String linkUri = null;
        String linkName = null;
        try {
            if (linkDirection == LinkContent.Direction.IN) {
                // For in links the source is the far end, and both the URL and the label come from
                // it.
                linkUri = rmCore.getUrl(link.getSourceGuid());
                linkName = rmRest.getLinkLabel(link.getSourceGuid());
            } else {
                linkUri = rmCore.getUrl(link.getTargetGuid());
                linkName = rmRest.getLinkLabel(link.getTargetGuid());
            }

        } catch (DataModelException ex) {
            // The other end of this link might be a folder which
            // doesn't have a URL
            // (and which is not a valid OSLC resource anyway)
            // Or it might be a deleted resource
            if ((ex.getReason() != DataModelException.Reason.OBJECT_NOT_FOUND)
                    && (ex.getReason() != DataModelException.Reason.DOCUMENT_NOT_FOUND)) {
                throw ex;
            } else if (LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem
                        .debug(this.getClass(),
                                "Unable to populate the internal link <{0}> in link module uri <{1}> because <{2}>",
                                new Object[] {link.getGuid(), linkModuleUri, ex.getMessage()});
            }
            return;
        }

        // The scheme is applied after the try block, once the URI has been resolved.
        linkUri = UriUtils.getUriWithScheme(linkUri);
        // Add the link
        OslcLink oslcLink = new OslcLinkImpl(linkUri, linkName, linkDirection);
        oslcLinks.add(oslcLink);
        // The put is needed for a newly created list; for an existing list it stores the same
        // instance again.
        oslcLinksByLinkModuleUri.put(linkModuleUri, oslcLinks);
    }

    private OslcLinkTypeGroup createOslcLinkTypeGroup(String linkType,
            List<OslcLink> oslcLinks) {
        String namespaceUri = "";
        String namespacePrefix = "";
        // Check if link type is configured
        KeyValueStore<String, String> configuredLinkTypeDetails = getLinkTypeDetails();
        for (String configuredNamespaceUri : configuredLinkTypeDetails.getKeys()) {

            if (linkType.startsWith(configuredNamespaceUri)) {
                namespaceUri = configuredNamespaceUri;
                namespacePrefix = configuredLinkTypeDetails
                        .getValue(configuredNamespaceUri);
                break;
            }
        }

        // if link type not configured then process the link type
        if (!StringUtils.hasText(namespacePrefix)) {
            final String linkTypeUri = UriUtils.extractLinkTypeUri(linkType);
            namespacePrefix = predefinedNamespaces.get(linkTypeUri);

            // The namespace URI is taken from the extraction only when a predefined prefix exists,
            // so the URI and the prefix are set together.
            if (StringUtils.hasText(namespacePrefix)) {
                namespaceUri = linkTypeUri;
            }
        }

        if (LogSystem.isDebugEnabled(this.getClass())) {
            LogSystem
                    .debug(this.getClass(),
                            "Using namespace uri <{0}> and prefix <{1}> for link type <{2}>",
                            new Object[] {namespaceUri, namespacePrefix, linkType});
        }

        // Create a link type group
        OslcLinkTypeGroup oslcLinkTypeGroup = new OslcLinkTypeGroupImpl(
                namespaceUri, namespacePrefix, linkType, oslcLinks);
        return oslcLinkTypeGroup;
    }

    // Get link type namespace uri to prefix mapping
    private KeyValueStore<String, String> getLinkTypeDetails() {
        KeyValueStringStore store = new KeyValueStringStore();

        Map<String, String> linkTypes = rmOslc.getCalmLinkTypes();
        String linkTypeUri = null;
        String linkTypePrefixName = null;
        int linkTypePrefixNameId = 1;
        for (Map.Entry<String, String> linkInfo : linkTypes.entrySet()) {
            linkTypeUri = UriUtils.extractLinkTypeUri(linkInfo.getKey());
            linkTypePrefixName = getLinkPrefixName(linkTypeUri,
                    linkTypePrefixNameId);
            linkTypePrefixNameId++;
            store.addValue(linkTypeUri, linkTypePrefixName);
        }

        return store;
    }

    /**
     * A predefined prefix takes precedence, and the numeric id is used only for namespaces missing
     * from that table.
     */
    private String getLinkPrefixName(String linkTypeUri, int linkTypePrefixNameId) {
        final String LINK_PREFIX = "LinkType";
        String linkTypePrefixName = predefinedNamespaces.get(linkTypeUri);
        if (linkTypePrefixName == null) {
            linkTypePrefixName = LINK_PREFIX + linkTypePrefixNameId;
        }

        return linkTypePrefixName;
    }

    public static boolean isOslc10(String linkType) {
        return (linkType.startsWith("http://jazz.net/") && !linkType
                .equals("http://jazz.net/ns/rm#isAppliedViewOf"))
                || linkType.equalsIgnoreCase("http://open-services.net/xmlns/rm/1.0/implementedBy");
    }

    /**
     * Exact, case-sensitive lookup in oslc2LinkNameMap that returns null for URIs not listed
     * there.
     */
    public static String getOSLC2LinkName(String uri) {
        return oslc2LinkNameMap.get(uri);
    }

    /**
     * Filled once, when the class loads, by an instance initializer of an anonymous HashMap
     * subclass. It covers the listed OSLC RM relationship predicates, the two Dublin Core
     * reference predicates and the applied-view-of type.
     */
    static Map<String, String> oslc2LinkNameMap = new HashMap<String, String>() {
        {
            put("http://open-services.net/ns/rm#elaboratedBy", "Elaborated By");
            put("http://open-services.net/ns/rm#elaborates", "Elaborates");
            put("http://open-services.net/ns/rm#specifiedBy", "Specified By");
            put("http://open-services.net/ns/rm#specifies", "Specifies");
            put("http://open-services.net/ns/rm#affectedBy", "Affected By");
            put("http://open-services.net/ns/rm#trackedBy", "Tracked By");
            put("http://open-services.net/ns/rm#implementedBy", "Implemented By");
            put("http://open-services.net/ns/rm#validatedBy", "Validated By");
            put("http://open-services.net/ns/rm#satisfiedBy", "Satisfied By");
            put("http://open-services.net/ns/rm#satisfies", "Satisfies");
            put("http://open-services.net/ns/rm#decomposedBy", "Decomposed By");
            put("http://open-services.net/ns/rm#decomposes", "Decomposes");
            put("http://open-services.net/ns/rm#constrainedBy", "Constrained By");
            put("http://purl.org/dc/terms/isReferencedBy", "Is Referenced By");
            put("http://purl.org/dc/terms/references", "References");
            put("http://jazz.net/ns/rm#isAppliedViewOf", "Is Applied View Of");
        }
    };
}
