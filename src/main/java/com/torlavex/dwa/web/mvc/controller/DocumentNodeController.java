/*
 * Serves the web client's document page requests, turning each POST into a Spring ModelAndView
 * whose view name picks the response and whose model entries carry the data. Several view handlers
 * first resolve a document and view guid through determineViewGuid and swap a filter guid for its
 * base view guid. Handlers then call the core, view, session, addressing, OSLC or REST services to
 * read or change the document. Failures are mapped onto error views: UncheckedException is caught
 * in many handlers, and in the edit handlers a transaction failure's cause is passed to
 * handleException before a generic MVC error view is returned. The OSLC, REST and back link
 * collaborators arrive through setters rather than the constructor, so they must be set before the
 * handlers that use them run.
 */
package com.torlavex.dwa.web.mvc.controller;

import com.ibm.json.java.JSONObject;
import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.Provider;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.datamodel.impl.data.DocumentImp;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.LoginException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.filter.FilterDefinitionType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.identity.RelativePlacement;
import com.torlavex.festival.generalservices.identity.TorlavexUrn;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.generalservices.licensing.PackageManager;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.oslc.OslcBacklinkOperations;
import com.torlavex.festival.generalservices.oslc.constants.OslcServiceConstants;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.generalservices.util.Pair;
import com.torlavex.festival.generalservices.xmlutil.PlatformXmlFactories;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescription;
import com.torlavex.festival.oslcservices.oslc.discovery.OslcServiceDescriptionParser;
import com.torlavex.festival.oslcservices.oslc.discovery.impl.OslcServiceDescriptionParserFactory;
import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;
import com.torlavex.festival.oslcservices.oslc.exception.OslcException;
import com.torlavex.festival.rmservices.RmAddressing;
import com.torlavex.festival.rmservices.RmCore;
import com.torlavex.festival.rmservices.RmOSLC;
import com.torlavex.festival.rmservices.RmREST;
import com.torlavex.festival.rmservices.RmSession;
import com.torlavex.festival.rmservices.RmView;
import com.torlavex.festival.rmservices.impl.ExternalLinkTypeGroup;
import com.torlavex.festival.rmservices.impl.vo.core.CreateOperationResult;
import com.torlavex.festival.rmservices.impl.vo.core.DefaultTreeViewDefinitionImpl;
import com.torlavex.festival.rmservices.impl.vo.core.ModifyOperationResult;
import com.torlavex.festival.rmservices.vo.core.AttributeValueList;
import com.torlavex.festival.rmservices.vo.core.DocumentTreeNode;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.NodeResults;
import com.torlavex.festival.rmservices.vo.core.ObjectOperationPermissions;
import com.torlavex.festival.rmservices.vo.core.TreeNode;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;
import com.torlavex.festival.rmservices.vo.view.FindResult;
import com.torlavex.festival.rmservices.vo.view.HeadingDefinition;
import com.torlavex.festival.rmservices.vo.view.ViewDefinitionResults;
import com.torlavex.festival.rmservices.vo.view.ViewElement;
import com.torlavex.festival.rmservices.vo.view.ViewFragment;
import com.torlavex.festival.rmservices.vo.view.ViewResults;
import com.torlavex.festival.widget.WebConstants;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring MVC controller for the "doors/documentnode" context: views, filters, paging, baseline
 * signatures, object editing and OSLC links of a document.
 */
@Controller
@RequestMapping({ "/html/doors/documentnode", "/json/doors/documentnode", "/json/doors/documentnode/*" })
public class DocumentNodeController extends BaseController {

    /** Denotes the highest level of the hierarchy that will be reported by the getHierarchy method. */
    private static final int MAX_REPORTED_LEVEL = 4;


    // Set once by the constructor; getPage uses it to map a baseline guid to its live document
    // guid, and getRmAddressing exposes it to subclasses.
    private final RmAddressing rmAddressing;
    // Injected through setRmOslc and read only by getCalmLinkTypeProjects, which uses it for link
    // types, their services, providers and the user's link discovery settings; it stays null until
    // the setter runs.
    private RmOSLC rmOslc;
    // Injected through setRmRest; it resolves object addresses in getLinkEndpoints and builds
    // resource URIs, link labels and back link resource URIs for the URL and back link handlers.
    private RmREST rmRest;
    // Injected through setbackLinker; createBackLink and deleteBackLink hand it the resource URI
    // and the service document and return the XML it produces.
    private OslcBacklinkOperations backLinker;

    // Debug output for the OSLC handlers; getPrimaryIndex logs through LogSystem instead.
    private Logger logger = LogManager.getLogger(DocumentNodeController.class);

    /**
     * Constructor that takes the Core and View implementations, as well as the other manager objects that
     * are needed for our operations.
     *
     * @param messageSource the message source passed on to the base controller.
     * @param rmCore the RmCore implementation to be used for core manipulation methods.
     * @param rmView the RmView implementation to be used for view manipulation methods.
     * @param rmSession the RmSession implementation to be used for session information.
     * @param rmAddressing the addressing interface used to resolve baselines to live documents.
     */
    public DocumentNodeController(MessageSource messageSource, RmCore rmCore, RmView rmView, RmSession rmSession, RmAddressing rmAddressing) {
        // The message source and the core, view and session services go to BaseController, whose
        // getRmCore, getRmView and getRmSession accessors the handlers use throughout.
        super(messageSource, rmCore, rmView, rmSession);
        this.rmAddressing = rmAddressing;
    }

    public void setRmOslc(RmOSLC rmOslc) {
        this.rmOslc = rmOslc;
    }

    public void setRmRest(RmREST rmRest) {
        this.rmRest = rmRest;
    }

    public void setbackLinker(OslcBacklinkOperations backLinker){
    	this.backLinker = backLinker;
    }

    // Recomputes the server-side content of the chosen view for a document, where a null viewGuid
    // means the document's default view. The response carries no data, only the empty view name,
    // so the client has to request pages again, for example through getPage, to see the
    // recalculated rows.
    @RequestMapping(value = "/recalculateView", method = RequestMethod.POST)
    public ModelAndView recalculateView(WebArgumentHandler.UndecoratedGuid documentGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid) {

        // determine the appropriate view GUID and retrieve the view definition
        Guid actualViewGuid = determineViewGuid(documentGuid, viewGuid);
        getRmView().getViewDefinition(documentGuid.guid, actualViewGuid);
        // The applied view id pairs the document guid with the view guid and is the handle that
        // the view service's recalculate, filter and content calls take.
        AppliedViewId avib = getRmView().getAppliedViewId(documentGuid.guid, actualViewGuid);

        getRmView().recalculateView(avib, actualViewGuid);

        // return with an empty model
        ModelAndView modelAndView = new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);
        return modelAndView;
    }

    // Applies a filter definition string to a document's view and returns the new filter's guid as
    // FILTER_GUID. The client can then send that guid as its view guid; getPage and getHierarchy
    // recognise it through GuidHelper.isGuidAFilter and map it back to the base view.
    @RequestMapping(value = "/defineFilter", method = RequestMethod.POST)
    public ModelAndView defineFilter(WebArgumentHandler.UndecoratedGuid documentGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, String filterDefinition) {
        Guid filterGuid = null;

        // determine the “actual” view guid that needs to be used, along with a helper object that
        // can retrieve the base view guid if necessary
        Guid actualViewGuid = determineViewGuid(documentGuid, viewGuid);
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(actualViewGuid);
        // When the current view guid is already a filter, the base view guid replaces it, so the
        // new definition is applied against the plain view rather than against the filter guid.
        if (guidHelper.isGuidAFilter(actualViewGuid)) {
            actualViewGuid = guidHelper.getViewGuid(actualViewGuid);
        }

        // determine the base view definition
        getRmView().getViewDefinition(documentGuid.guid, actualViewGuid);
        // Built from the base view guid, never from a filter guid, because of the replacement
        // above.
        AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid.guid, actualViewGuid);

        // apply the filter definition to get the filter result
        filterGuid = getRmView().applyFilter(appliedViewId, filterDefinition);

        // build a model and view with the filter GUID
        ModelAndView model = new ModelAndView(WebConstants.DefineFilterViewDefinition.VIEW_NAME);
        model.addObject("FILTER_GUID", filterGuid);

        return model;
    }

    // Makes no removal call: it only reports, as VIEW_GUID, the base view that the filter guid
    // belongs to, so the client can switch back to it. With a null filterGuid, determineViewGuid
    // supplies the document's default view guid, and that guid is what is handed to getViewGuid.
    @RequestMapping(value = "/undefineFilter", method = RequestMethod.POST)
    public ModelAndView undefineFilter(WebArgumentHandler.UndecoratedGuid documentGuid,
            WebArgumentHandler.UndecoratedGuid filterGuid) {
        // determine the view GUID and filter GUID
        Guid actualFilterGuid = determineViewGuid(documentGuid, filterGuid);
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(actualFilterGuid);
        Guid viewGuid = guidHelper.getViewGuid(actualFilterGuid);

        ModelAndView model = new ModelAndView(WebConstants.UndefineFilterViewDefinition.VIEW_NAME);
        model.addObject("VIEW_GUID", viewGuid);

        return model;
    }

    // Returns one page of a document view, together with the document node, baseline index,
    // primary column index, URN and permissions. Paging runs from startIndex, or around targetGuid
    // when the client asks for a particular object. When firstPageFallback is set and the target
    // is not shown in the view, the first page is returned instead of an error. Any
    // UncheckedException produces the page error view, with TARGET_GUID when a target was
    // requested.
    @RequestMapping(value = "/getPage", method = RequestMethod.POST)
    public ModelAndView getPage(Boolean beforeOnly, WebArgumentHandler.UndecoratedGuid documentGuid,
            String configContext, WebArgumentHandler.UndecoratedGuid targetGuid, Integer fetchCount,
            Boolean reloadViewStructure, Integer startIndex, WebArgumentHandler.UndecoratedGuid viewGuid,
            Boolean firstPageFallback, Boolean isRefresh, HttpServletRequest request) {

        DocumentTreeNode docNode = null;
        try {
            // retrieve the document node and determine the actual view GUID to use
            NodeResults<TreeNode> docTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(), documentGuid.guid);
            // The tree root query for a document guid is taken to yield the document node as its
            // first node; the cast requires that node to be a DocumentTreeNode.
            docNode = (DocumentTreeNode) docTree.getNodes().get(0);
            // The presented document's baseline index, sent back as BASELINE_INDEX and, unless
            // changed below, also the index that discussions are pruned to.
            BaselineIndexType baselineIndex = docNode.getBaselineIndex();
            // At this point the guid may still be a filter guid; the swap to the base view happens
            // only after the filter definition is built.
            Guid actualViewGuid = determineViewGuid(documentGuid, viewGuid);

            // determine the filter definition
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(actualViewGuid);

            // Must run before the swap below, because determineFilterDefinition builds an
            // AppliedFilterDefinition only from the filter guid itself; afterwards the filter
            // travels as filterDefinitionType while the applied view id uses the base view.
            FilterDefinitionType filterDefinitionType = determineFilterDefinition(guidHelper, actualViewGuid, null);
            if (guidHelper.isGuidAFilter(actualViewGuid)) {
                actualViewGuid = guidHelper.getViewGuid(actualViewGuid);
            }

            // determine the primary index for the view (so that the UI can render the main column correctly)
            int primaryIndex = getPrimaryIndex(documentGuid.guid, actualViewGuid);

            // retrieve the view content, noting any target GUID that has been passed to this controller
            ViewResults viewResults = null;
            // Resolved from the base view guid; the filter is applied separately through the
            // filterDefinitionType argument of each getViewContent call.
            AppliedViewId avib = getRmView().getAppliedViewId(documentGuid.guid, actualViewGuid);

            // discussions are normally pruned to the presented document - but when a baseline is shown
            // and beforeOnly is false, they are pruned to the live document instead
            BaselineIndexType baselineIndexToPruneDiscussionsTo = baselineIndex;

            // default to false if not supplied
            Boolean fetchFallback = false;
            // A null firstPageFallback counts as false, so a target that is not in the view yields
            // the error view unless the client opts in.
            if (null != firstPageFallback) {
                fetchFallback = firstPageFallback;
            }

            // Taken only when beforeOnly is explicitly false and the document guid is a baseline;
            // a null beforeOnly keeps pruning to the baseline. Example: showing a baseline with
            // beforeOnly=false prunes discussions to the baseline index read from the live
            // document's own tree root.
            if (((null != beforeOnly) && (!beforeOnly))
                    && (GuidFactory.getGuidTypeHelper(documentGuid.guid).isGuidABaseline(documentGuid.guid))) {

                // Maps the baseline guid to the guid of its live document, whose tree root is then
                // read like the one above.
                Guid currentDocumentGuid = rmAddressing.getLiveFromBaseline(documentGuid.guid);
                NodeResults<TreeNode> currentDocTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(),
                        currentDocumentGuid);
                DocumentTreeNode currentDocNode = (DocumentTreeNode) currentDocTree.getNodes().get(0);
                baselineIndexToPruneDiscussionsTo = currentDocNode.getBaselineIndex();
            }

            // Without a target the page starts at startIndex; both startIndex and fetchCount are
            // unboxed here, so the client must supply them on this path.
            if (null == targetGuid) {
                viewResults = getRmView().getViewContent(avib, filterDefinitionType, startIndex.intValue(),
                        fetchCount.intValue(), baselineIndexToPruneDiscussionsTo, configContext);
            } else {
                // Checked against the client's own viewGuid, which may be null, not against the
                // resolved actualViewGuid.
                boolean objectShownInView = getRmView().isObjectShownInView(targetGuid.guid,
                        null == viewGuid ? null : viewGuid.guid);
                // Fallback case: the target is not shown, so the content is requested from index 0
                // instead of around the target. Example: fetchCount 50 with a filtered-out target
                // asks for 50 rows from index 0 and still returns the normal page view.
                if (fetchFallback && !objectShownInView) {
                    viewResults = getRmView().getViewContent(avib, filterDefinitionType, 0, fetchCount.intValue(),
                            baselineIndexToPruneDiscussionsTo, configContext);
                } else {
                    // The target-aware overload positions the page around targetGuid; startIndex
                    // and fetchCount are passed along with it.
                    viewResults = getRmView().getViewContent(avib, filterDefinitionType, targetGuid.guid,
                            startIndex.intValue(), fetchCount.intValue(), baselineIndexToPruneDiscussionsTo,
                            configContext);
                }
            }

            final String documentName;
            // A baselined document gets its baseline name in square brackets, so a primary value
            // "Spec" with baseline "1.1" gives "Spec [1.1]"; getViewHeader formats the same name
            // differently.
            if (docNode.isBaselined()) {
                documentName = String.format("%1$s [%2$s]", docNode.getPrimaryAttributeValue(),
                        docNode.getBaselineName());
            } else {
                documentName = docNode.getPrimaryAttributeValue();
            }

            Urn urn = getRmCore().getUrn(documentGuid.guid);

            // get document permissions
            ObjectOperationPermissions documentPermissions = getRmCore().getDocumentPermissions(documentGuid.guid);

            // a requested target that is not shown in the view is reported as an error
            if (null != targetGuid
                    && (!getRmView().isObjectShownInView(targetGuid.guid,
                            null == viewGuid ? null : viewGuid.guid))
                    && !fetchFallback) {
                // Reached only when a target was requested, it is not shown in the view and
                // fallback is off; the view service is asked again here, so the answer reflects
                // the view at this moment.
                ModelAndView modelAndView = new ModelAndView(WebConstants.PageErrorViewDefinition.VIEW_NAME);

                // Boolean.TRUE.equals treats a null isRefresh as false, which selects the
                // target-soft-deleted message.
                if (Boolean.TRUE.equals(isRefresh)) {
                    // if being refreshed and the target guid cannot be found then the object has been deleted
                    modelAndView.addObject("GLOBALISATION_KEY", WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED);
                } else {
                    // if the refresh button has not been pressed and we still cannot locate the target
                    // then that object may have been soft deleted
                    modelAndView.addObject("GLOBALISATION_KEY", WebConstants.DwaErrorMessage.TARGET_OBJECT_SOFT_DELETED);
                }

                return modelAndView;
            } else {
                /*
                 * target guid has been found successfully or is null (the client has not requested a target)
                 */
                ModelAndView modelAndView = new ModelAndView(WebConstants.PageViewDefinition.VIEW_NAME);
                // Always the presented document's own index, even when discussions were pruned to
                // the live document.
                modelAndView.addObject("BASELINE_INDEX", baselineIndex);
                modelAndView.addObject("DOCUMENT_GUID", documentGuid.guid);
                modelAndView.addObject("DOCUMENT_NODE", docNode);
                modelAndView.addObject("PRIMARY_INDEX", Integer.valueOf(primaryIndex));
                // Any non-null reloadViewStructure, including false, is reported as true; only
                // whether the argument was sent matters.
                modelAndView.addObject("RELOAD_VIEWS", Boolean.valueOf(reloadViewStructure != null));
                modelAndView.addObject("VIEW_RESULTS", viewResults);
                modelAndView.addObject("USER_PACKAGE", getRmSession().getUserPackage());
                modelAndView.addObject("DOCUMENT_NAME", documentName);
                modelAndView.addObject("DOCUMENT_URN", urn);
                modelAndView.addObject("DOCUMENT_PERMISSIONS", documentPermissions);

                return modelAndView;
            }
        } catch (UncheckedException exception) {
            // Unchecked failures from any step above, including the tree root and view lookups,
            // end here instead of propagating to the framework.
            ModelAndView modelAndView = new ModelAndView(WebConstants.PageErrorViewDefinition.VIEW_NAME);
            if (null != targetGuid) {
                modelAndView.addObject("TARGET_GUID", targetGuid.guid);
            }
            modelAndView.addObject("UNCHECKED_EXCEPTION", exception);
            return modelAndView;
        }
    }

    // Lists the signatures recorded in a baseline's metadata; when the baseline lookup fails with
    // an UncheckedException, the generic error view is returned with the exception as REASON.
    @RequestMapping(value = "/getSignatures", method = RequestMethod.POST)
    public ModelAndView getSignatures(Guid baselineGuid) {

        BaselineMetadata data = null;
        try {
            data = getRmCore().getBaseline(baselineGuid).getBaselineMetadata();
        } catch (UncheckedException ue) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", ue);
            return modelAndView;
        }
        Set<Signature> signatures = data.getSignatures();
        ModelAndView modelAndView = new ModelAndView(WebConstants.SignaturesViewDefinition.VIEW_NAME);
        modelAndView.addObject("BASELINE_GUID", baselineGuid);
        modelAndView.addObject("SIGNATURES", signatures);
        return modelAndView;
    }

    // Signs a baseline with the supplied credentials, label and comments, and returns the
    // signature that the baseline's signBaseline call produces. A failed login comes back from
    // that call as an UncheckedException, which is remapped below.
    @RequestMapping(value = "/signBaseline", method = RequestMethod.POST)
    public ModelAndView signBaseline(Guid baselineGuid, String username, String password, String label,
            String comments) {

        BaselineDocument baseline = null;
        Signature returnedSignature = null;
        try {
            baseline = getRmCore().getBaseline(baselineGuid);
            returnedSignature = baseline.signBaseline(username, password, label, comments);
        } catch (UncheckedException ue) {
            /*
             * If the login failed, remap the UncheckedException to a LoginException
             */
            final Object reason;
            // The globalisation key is matched by its name string against FAILED_LOGIN; a match is
            // reported as an in-session login failure carrying the original exception's context
            // arguments, and any other failure is passed on unchanged as REASON.
            if (ue.getGlobalisationKey().name().equals(ServerException.Reason.FAILED_LOGIN.name())) {
                reason = new LoginException(LoginException.Reason.IN_SESSION_LOGIN_FAILED, (Object[]) ue.getContext());
            } else {
                reason = ue;
            }

            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", reason);
            return modelAndView;
        } catch (NullPointerException npe) {
            /*
             * A baseline that cannot be found surfaces as a NullPointerException; report the module as
             * not found.
             */
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MODULE_NOT_FOUND);
            return modelAndView;
        }
        ModelAndView modelAndView = new ModelAndView(WebConstants.SignBaselineViewDefinition.VIEW_NAME);
        modelAndView.addObject("BASELINE_GUID", baselineGuid);
        modelAndView.addObject("SIGNATURE", returnedSignature);
        return modelAndView;
    }

    // Returns the allowed values of the baseline metadata's label attribute type; a failed
    // baseline lookup returns the generic error view with the exception as REASON.
    @RequestMapping(value = "/getSignatureLabelValues", method = RequestMethod.POST)
    public ModelAndView getSignatureLabelValues(Guid baselineGuid) {

        BaselineMetadata data = null;
        try {
            data = getRmCore().getBaseline(baselineGuid).getBaselineMetadata();
        } catch (UncheckedException ue) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", ue);
            return modelAndView;
        }
        // The HashSet drops duplicate values and gives no defined order; a baseline without a
        // label type yields an empty collection rather than null.
        Collection<String> labelValues = new HashSet<String>();
        AttributeType labelType = data.getLabelType();
        if (null != labelType) {
            labelValues.addAll(labelType.getValueList());
        }
        ModelAndView modelAndView = new ModelAndView(WebConstants.SignatureLabelsViewDefinition.VIEW_NAME);
        modelAndView.addObject("BASELINE_GUID", baselineGuid);
        modelAndView.addObject("LABELS", labelValues);
        return modelAndView;
    }

    /**
     * Helper method to determine the filter definition currently in use (as specified by the guid), so that
     * the view can be reloaded with this definition applied.
     *
     * @param guidHelper the Guid helper to use in determining the type of object under consideration.
     * @param viewGuid the guid of the view or filter that is associated with the view
     * @param filterDefinition not used.
     *
     * @return the filter definition that is in effect, or FilterDefinitionType.NO_FILTER_DEFINED if no
     *         filter is active.
     */
    private FilterDefinitionType determineFilterDefinition(GuidHelper guidHelper, Guid viewGuid,
            String filterDefinition) {

        // Only a filter guid produces an applied filter; a plain view guid, including a base view
        // guid obtained from a filter, gives NO_FILTER_DEFINED, so callers must pass the guid
        // before swapping it.
        FilterDefinitionType filterDefinitionType = null;
        if (guidHelper.isGuidAFilter(viewGuid)) {
            filterDefinitionType = new DocumentImp.AppliedFilterDefinition(viewGuid);
        } else {
            filterDefinitionType = FilterDefinitionType.NO_FILTER_DEFINED;
        }

        return filterDefinitionType;
    }

    // Builds the heading outline for a document view: the headings, whether the view is sorted, a
    // comma-separated count of headings per level and how many levels to show. The
    // RIBBON_MAX_HEADINGS setting limits the levels: they stop at the first level at which the
    // running total exceeds the limit, that level included.
    @RequestMapping(value = "/getHierarchy", method = RequestMethod.POST)
    public ModelAndView getHierarchy(WebArgumentHandler.UndecoratedGuid moduleGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid) {

        // Created before the try so that an UncheckedException returns this same view; since all
        // model entries are added at the very end, a failure leaves the model empty.
        ModelAndView modelAndView = new ModelAndView(WebConstants.GetHierarchyViewDefinition.VIEW_NAME);
        try {
            Configuration configurationSystem = ConfigurationImpl.getInstance();
            int maxHeadings = configurationSystem
                    .getIntegerProperty(ConfigurationDefinition.IntegerProperty.RIBBON_MAX_HEADINGS);

            // determine the “actual” view guid that needs to be used, along with a helper object that
            // can retrieve the base view guid if necessary
            Guid actualViewGuid = determineViewGuid(moduleGuid, viewGuid);
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(actualViewGuid);
            if (guidHelper.isGuidAFilter(actualViewGuid)) {
                actualViewGuid = guidHelper.getViewGuid(actualViewGuid);
            }

            // first retrieve the required view definition data...
            DocumentViewDefinition viewDefinition = (DocumentViewDefinition) getRmView().getViewDefinition(
                    moduleGuid.guid, actualViewGuid);
            List<HeadingDefinition> viewResults = getRmView().getViewHeadings(moduleGuid.guid, actualViewGuid);

            // Step 1: determine the outline
            boolean isViewSorted = viewDefinition.showSorted();
            // Levels 1 to 4 map to slots 0 to 3; headings deeper than level 4, or reporting a
            // level below 1, are not counted.
            int maxReportedLevel = MAX_REPORTED_LEVEL;
            final int[] outlineCount = new int[maxReportedLevel];
            for (HeadingDefinition headingDefinition : viewResults) {

                // if this is a sorted view, then all headings are considered to be at level 0
                final int level = (isViewSorted) ? 0 : headingDefinition.getLevel() - 1;
                // Example: in an unsorted view, headings at levels 1, 2, 2 and 5 give counts
                // [1,2,0,0], with the level-5 heading outside the slots; in a sorted view all four
                // land in slot 0, giving [4,0,0,0].
                if (level >= 0 && level < maxReportedLevel) {
                    ++outlineCount[level];
                }
            }

            // Step 2: apply the truncation rules for too many records to downsize the outline appropriately
            int total = 0;
            StringBuilder outline = new StringBuilder(40);
            // Worked example with a limit of 6 and counts [2,5,10,0]: after slot 0 the total is 2,
            // after slot 1 it is 7, which exceeds 6, so the loop stops with outline "2,5" and
            // maxReportedLevel 2. Without overflow all four counts are written and
            // maxReportedLevel stays 4.
            for (int i = 0; i < outlineCount.length; ++i) {
                outline.append(outlineCount[i]).append(',');
                total += outlineCount[i];
                if (total > maxHeadings) {
                    maxReportedLevel = i + 1;
                    break;
                }
            }
            // Removes the trailing comma; the array has MAX_REPORTED_LEVEL entries, so the loop
            // appends at least one count and the builder is never empty here.
            outline.setLength(outline.length() - 1);

            modelAndView.addObject("SHOW_SORTED", isViewSorted);
            modelAndView.addObject("VIEW_HEADINGS", viewResults);
            modelAndView.addObject("VIEW_OUTLINE", outline.toString());
            modelAndView.addObject("MAX_REPORTED_LEVEL", Integer.valueOf(maxReportedLevel));
        } catch (UncheckedException ue) {
            // the exception is suppressed and the model is returned as it stands
        }
        return modelAndView;
    }

    // Returns the position of the first column flagged as the main column; a view with no main
    // column, or no columns at all, logs a warning and falls back to column 0.
    private int getPrimaryIndex(Guid documentGuid, Guid viewGuid) {
        DocumentViewDefinition vd = (DocumentViewDefinition) getRmView().getViewDefinition(documentGuid, viewGuid);
        List<DocumentViewDefinition.Column> columns = vd.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            DocumentViewDefinition.Column column = columns.get(i);
            if (column.isMainColumn()) {
                return i;
            }
        }

        LogSystem.warn(getClass(), "Warning: unable to locate primary column", new Object[] {});
        return 0;
    }

    // Returns the internal and external link endpoints of an object or a module, together with the
    // containing module guid and flags for the client's link UI. The endpoints are fetched with
    // the fixed link rendering content path, with the view guid passed through when one is given.
    @RequestMapping(value = "/getLinkEndpoints", method = RequestMethod.POST)
    public ModelAndView getLinkEndpoints(WebArgumentHandler.UndecoratedGuid objectGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, String configurationContext) {
        PackageManager.UserPackage userPackage = getRmSession().getUserPackage();
        // The user's package must allow editor-level operations for link operations to be offered;
        // the result is sent as ALLOW_LINK_OPS.
        Boolean allowLinkOperations = userPackage.allowsOperationsFor(PackageManager.UserPackage.EDITOR);

        Pair<List<InternalLinkContent>, List<ExternalLinkTypeGroup>> links;
        if (viewGuid == null) {
            // there is no view guid, just retrieve all of the links from this guid
            links = getRmCore().getLinkEndpoints(objectGuid.guid, "/rm/calm/linkrenderingcontent",
                    configurationContext);

        } else {
            links = getRmCore().getLinkEndpoints(objectGuid.guid, "/rm/calm/linkrenderingcontent",
                    viewGuid.guid, configurationContext);
        }

        Guid guid = objectGuid.guid;
        Guid moduleGuid = null;
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);

        // For an object, the module is found by going from its URN to an object address, passing
        // an empty string and true as the other arguments; a module guid is its own module. Any
        // other kind of guid leaves moduleGuid null, and that null is what reaches isOptedIn and
        // MODULE_GUID.
        if (guidHelper.isGuidAnObject(guid)) {
            Urn urn = getRmCore().getUrn(guid);
            TorlavexUrn objectUrn = new TorlavexUrn(urn.toUrnString());
            ObjectAddress objAddress = rmRest.getObjectAddress(objectUrn, "", true);
            moduleGuid = objAddress.getDocumentGuid();
        } else if (guidHelper.isGuidAModule(guid)) {
            moduleGuid = guid;
        }

        ModelAndView modelAndView = new ModelAndView(WebConstants.LinkEndpointsViewDefinition.VIEW_NAME);
        modelAndView.addObject("MODULE_GUID", moduleGuid);
        // disableOslcLinks is true exactly when the core reports the module as opted in.
        modelAndView.addObject("disableOslcLinks", Boolean.valueOf(getRmCore().isOptedIn(moduleGuid)));
        // NB: the object GUID can *either* be an object GUID or a module GUID, depending on the request
        modelAndView.addObject("OBJECT_GUID", objectGuid.guid);
        modelAndView.addObject("INTERNAL_LINKS", links.getFirst());
        modelAndView.addObject("LOCALE", UserSession.getUserSessionContext().getLocale());
        modelAndView.addObject("EXTERNAL_LINKS", links.getSecond());
        // whether the user's package allows editor level link operations
        modelAndView.addObject("ALLOW_LINK_OPS", allowLinkOperations);

        return modelAndView;

    }

    // Searches a document view for searchTerm between startGuid and endGuid, optionally as a
    // regular expression and case-sensitive; isNewSearch and the filter XML pass straight to the
    // view service. A null result yields the empty view rather than a find result.
    @RequestMapping(value = "/findNext", method = RequestMethod.POST)
    public ModelAndView findNext(Guid startGuid, Guid endGuid, Guid documentGuid, Guid viewGuid, String searchTerm,
            Boolean isRegExp, Boolean matchCase, Boolean isNewSearch, String filterDefinitionXml) {
        FindResult result = getRmView().findNext(documentGuid, viewGuid, searchTerm, startGuid, endGuid, isRegExp,
                matchCase, isNewSearch, filterDefinitionXml);
        return prepareFindResult(result);
    }

    // Counterpart of findNext calling the view service's findPrevious with the same arguments;
    // both turn the result into a model through prepareFindResult.
    @RequestMapping(value = "/findPrevious", method = RequestMethod.POST)
    public ModelAndView findPrevious(Guid startGuid, Guid endGuid, Guid documentGuid, Guid viewGuid,
            String searchTerm, Boolean isRegExp, Boolean matchCase, Boolean isNewSearch, String filterDefinitionXml) {
        FindResult result = getRmView().findPrevious(documentGuid, viewGuid, searchTerm, startGuid, endGuid,
                isRegExp, matchCase, isNewSearch, filterDefinitionXml);
        return prepareFindResult(result);
    }

    // Lists the view definitions the view service returns for a module, with two flags:
    // disableOslcLinks from the module's opt-in state, and isBaselineView, true when the guid
    // denotes a baseline.
    @RequestMapping(value = "/getViewList", method = RequestMethod.POST)
    public ModelAndView getViewList(WebArgumentHandler.UndecoratedGuid moduleGuid) {

        ViewDefinitionResults<DocumentViewDefinition> viewDefs = getRmView().getViewDefinitions(moduleGuid.guid);
        List<DocumentViewDefinition> viewDefinitionsList = viewDefs.getDefinitions();

        Boolean isBaselineView = Boolean.FALSE;
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(moduleGuid.guid);
        if (guidHelper.isGuidABaseline(moduleGuid.guid)) {
            isBaselineView = Boolean.TRUE;
        }

        // write out the response
        final ModelAndView retVal = new ModelAndView(WebConstants.ViewListViewDefinition.VIEW_NAME);
        retVal.addObject("VIEW_DEF_LIST", viewDefinitionsList);
        retVal.addObject("disableOslcLinks", Boolean.valueOf(getRmCore().isOptedIn(moduleGuid.guid)));
        retVal.addObject("isBaselineView", isBaselineView);

        return retVal;

    }

    // Creates an object placed before, below or after objectGuid in its document and returns the
    // new object's guid with a view fragment around it. The placement literal must resolve to one
    // of those three values; a null or any other placement skips creation and returns the MVC
    // error view.
    @RequestMapping(value = "/createObject", method = RequestMethod.POST)
    public ModelAndView createObject(WebArgumentHandler.UndecoratedGuid objectGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, String placement) {

        CreateOperationResult createOperationResult = null;
        ViewFragment viewFragment;

        RelativePlacement relativePlacement = RelativePlacement.fromLiteral(placement);
        if (relativePlacement != null) switch (relativePlacement) { // fromLiteral gives null for a missing or unknown placement
            case BEFORE:
            case BELOW:
            case AFTER:
                try {
                    Guid documentGuid = getRmCore().getContainingDocument(objectGuid.guid);
                    Guid viewGuid1 = (null == viewGuid) ? null : viewGuid.guid;
                    AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid1);
                    createOperationResult = getRmCore().createObject(objectGuid.guid, appliedViewId, relativePlacement);
                    // retrieve a view fragment around the newly created object (extent 1, depth 3) so that
                    // the correct row can be placed in the UI layer
                    viewFragment = getRmView().getViewFragment(appliedViewId,
                            createOperationResult.getCreatedItemGuid(), 1, 3);
                    ModelAndView modelAndView = new ModelAndView(WebConstants.CreateObjectViewDefinition.VIEW_NAME);
                    modelAndView.addObject("NEW_OBJECT_GUID", createOperationResult.getCreatedItemGuid());
                    modelAndView.addObject("VIEW_FRAGMENT", viewFragment);
                    return modelAndView;
                } catch (TransactionSystemException transactionSystemException) {
                    // Only a TransactionSystemException is caught: an UncheckedException cause
                    // goes to handleException, and unless that call throws, execution falls
                    // through to the MVC error view below; any other cause reaches the same error
                    // view.
                    Throwable cause = transactionSystemException.getCause();
                    if (cause instanceof UncheckedException) {
                        handleException((UncheckedException) cause);
                    }
                }
                break;
            default:
                break;
        }
        ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MVC_ERROR);
        return modelAndView;
    }

    // Soft-deletes an object within the context of a view and returns the primary object guid with
    // the source fragment from the operation result. There is no placement, so every transaction
    // failure goes to the error view after the cause is offered to handleException.
    @RequestMapping(value = "/softDeleteObject", method = RequestMethod.POST)
    public ModelAndView softDeleteObject(WebArgumentHandler.UndecoratedGuid objectGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid) {
        try {
            // soft delete the object
            Guid documentGuid = getRmCore().getContainingDocument(objectGuid.guid);
            Guid viewGuid1 = (null == viewGuid) ? null : viewGuid.guid;
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid, viewGuid1);
            // The document is resolved from the object guid itself, so the client only sends the
            // object and optional view guids.
            ModifyOperationResult deleteOperationResult = getRmCore().softDeleteObject(objectGuid.guid, appliedViewId);
            ViewFragment viewFragment = deleteOperationResult.getSourceFragment();
            ModelAndView modelAndView = new ModelAndView(WebConstants.DeleteObjectViewDefinition.VIEW_NAME);
            modelAndView.addObject("DELETED_OBJECT_GUID", deleteOperationResult.getPrimaryObjectGuid());
            modelAndView.addObject("VIEW_FRAGMENT", viewFragment);
            return modelAndView;
        } catch (TransactionSystemException transactionSystemException) {
            Throwable cause = transactionSystemException.getCause();
            if (cause instanceof UncheckedException) {
                handleException((UncheckedException) cause);
            }
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MVC_ERROR);
            return modelAndView;
        }
    }

    // Restores a soft-deleted object and answers with the same view name and model keys as
    // softDeleteObject; DELETED_OBJECT_GUID here holds the primary object guid of the undelete.
    @RequestMapping(value = "/undeleteObject", method = RequestMethod.POST)
    public ModelAndView undeleteObject(WebArgumentHandler.UndecoratedGuid objectGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid) {
        try {
            Guid documentGuid = getRmCore().getContainingDocument(objectGuid.guid);
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid,
                    (null == viewGuid) ? null : viewGuid.guid);
            ModifyOperationResult deleteOperationResult = getRmCore().undeleteObject(objectGuid.guid, appliedViewId);
            ViewFragment viewFragment = deleteOperationResult.getSourceFragment();
            ModelAndView modelAndView = new ModelAndView(WebConstants.DeleteObjectViewDefinition.VIEW_NAME);
            modelAndView.addObject("DELETED_OBJECT_GUID", deleteOperationResult.getPrimaryObjectGuid());
            modelAndView.addObject("VIEW_FRAGMENT", viewFragment);
            return modelAndView;
        } catch (TransactionSystemException transactionSystemException) {
            Throwable cause = transactionSystemException.getCause();
            if (cause instanceof UncheckedException) {
                handleException((UncheckedException) cause);
            }
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MVC_ERROR);
            return modelAndView;
        }
    }

    // Moves objectGuid before, below or after targetGuid and returns the two fragments so the
    // client can redraw both places. Placement is checked as in createObject, and targetGuid must
    // be non-null on the accepted path because its guid is read directly.
    @RequestMapping(value = "/moveObject", method = RequestMethod.POST)
    public ModelAndView moveObject(WebArgumentHandler.UndecoratedGuid objectGuid,
            WebArgumentHandler.UndecoratedGuid targetGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, String placement) {

        ModifyOperationResult moveOperationResult = null;

        RelativePlacement relativePlacement = RelativePlacement.fromLiteral(placement);
        if (relativePlacement != null) switch (relativePlacement) { // fromLiteral gives null for a missing or unknown placement
            case BEFORE:
            case BELOW:
            case AFTER:
                try {
                    Guid documentGuid = getRmCore().getContainingDocument(objectGuid.guid);
                    AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid,
                            (null == viewGuid) ? null : viewGuid.guid);
                    moveOperationResult = getRmCore().moveObject(objectGuid.guid, targetGuid.guid, appliedViewId,
                            relativePlacement);
                    // extract the fragments from the results object: the source (where the move started
                    // from) and the target (where the move has ended up)
                    ViewFragment targetViewFragment = moveOperationResult.getTargetFragment();
                    ViewFragment sourceViewFragment = moveOperationResult.getSourceFragment();
                    ModelAndView modelAndView = new ModelAndView(WebConstants.MoveObjectViewDefinition.VIEW_NAME);
                    modelAndView.addObject("MOVED_OBJECT_GUID", moveOperationResult.getPrimaryObjectGuid());
                    modelAndView.addObject("TARGET_VIEW_FRAGMENT", targetViewFragment);
                    modelAndView.addObject("SOURCE_VIEW_FRAGMENT", sourceViewFragment);
                    return modelAndView;
                } catch (TransactionSystemException transactionSystemException) {
                    Throwable cause = transactionSystemException.getCause();
                    if (cause instanceof UncheckedException) {
                        handleException((UncheckedException) cause);
                    }
                }
                break;
            default:
                break;
        }
        ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MVC_ERROR);
        return modelAndView;
    }

    // Copies objectGuid relative to targetGuid, optionally with its descendants, and returns the
    // copy's guid with the target fragment only. Placement is checked as in createObject.
    @RequestMapping(value = "/copyObject", method = RequestMethod.POST)
    public ModelAndView copyObject(WebArgumentHandler.UndecoratedGuid objectGuid,
            WebArgumentHandler.UndecoratedGuid targetGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, String placement, String includeDescendants) {

        ModifyOperationResult copyOperationResult = null;

        RelativePlacement relativePlacement = RelativePlacement.fromLiteral(placement);
        if (relativePlacement != null) switch (relativePlacement) { // fromLiteral gives null for a missing or unknown placement
            case BEFORE:
            case BELOW:
            case AFTER:
                try {
                    Guid documentGuid = getRmCore().getContainingDocument(objectGuid.guid);

                    AppliedViewId appliedViewId = getRmView().getAppliedViewId(documentGuid,
                            (null == viewGuid) ? null : viewGuid.guid);
                    // Boolean.parseBoolean yields true only for "true" in any letter case; null,
                    // empty or any other text passes false.
                    copyOperationResult = getRmCore().copyObject(objectGuid.guid, targetGuid.guid, appliedViewId,
                            relativePlacement, Boolean.parseBoolean(includeDescendants));

                    // extract the target fragment (where the copy has ended up) from the results object
                    ViewFragment targetViewFragment = copyOperationResult.getTargetFragment();
                    ModelAndView modelAndView = new ModelAndView(WebConstants.CopyObjectViewDefinition.VIEW_NAME);
                    modelAndView.addObject("COPIED_OBJECT_GUID", copyOperationResult.getPrimaryObjectGuid());
                    modelAndView.addObject("TARGET_VIEW_FRAGMENT", targetViewFragment);
                    return modelAndView;
                } catch (TransactionSystemException transactionSystemException) {
                    Throwable cause = transactionSystemException.getCause();
                    if (cause instanceof UncheckedException) {
                        handleException((UncheckedException) cause);
                    }
                }
                break;
            default:
                break;
        }
        ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MVC_ERROR);
        return modelAndView;
    }

    /**
     * Returns the view definition, the module name and whether the view uses unsupported options, for the
     * document identified by the supplied moduleGuid and using the supplied viewGuid.
     */
    @RequestMapping(value = "/getViewHeader", method = RequestMethod.POST)
    public ModelAndView getViewHeader(WebArgumentHandler.UndecoratedGuid moduleGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid) {

        // build the return value
        final ModelAndView returnVal = new ModelAndView(WebConstants.ViewHeaderViewDefinition.VIEW_NAME);
        // Any UncheckedException from the view or tree lookups replaces the header response with
        // the generic error view carrying the exception.
        try {
            Guid actualViewGuid = determineViewGuid(moduleGuid, viewGuid);
            DocumentViewDefinition viewDef = (DocumentViewDefinition) getRmView().getViewDefinition(moduleGuid.guid,
                    actualViewGuid);
            NodeResults<TreeNode> docTree = getRmCore().getTreeRoot(new DefaultTreeViewDefinitionImpl(),
                    moduleGuid.guid);
            DocumentTreeNode docNode = (DocumentTreeNode) docTree.getNodes().get(0);
            final String documentName;
            if (docNode.isBaselined()) {
                // turn "name (x)" baseline names into "name, x" before wrapping them in parentheses
                String baselineName = docNode.getBaselineName();
                // Example: primary value "Spec" with baseline name "1.0 (Final)" becomes "1.0,
                // Final)", then "1.0, Final", so the header reads "Spec (1.0, Final)"; every
                // occurrence is replaced, not just the first.
                baselineName = StringUtils.replace(baselineName, " (", ", ");
                baselineName = StringUtils.replace(baselineName, ")", "");
                documentName = String.format("%1$s (%2$s)", docNode.getPrimaryAttributeValue(), baselineName);
            } else {
                documentName = docNode.getPrimaryAttributeValue();
            }
            returnVal.addObject("VIEW_DEF", viewDef);
            returnVal.addObject("MODULE_NAME", documentName);
            // Evaluated against the current configuration on every request; see
            // hasUnsupportedViewOptions for the order of checks.
            returnVal.addObject("UNSUPPORTED_VIEW_OPTIONS", Boolean.valueOf(hasUnsupportedViewOptions(viewDef)));
            return returnVal;
        } catch (UncheckedException ue) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", ue);
            return modelAndView;
        }
    }

    /**
     * Returns the view elements for the specified objects in the given view.
     *
     * @param moduleGuid identifies the module to which the view is associated with
     * @param viewGuid defines the view at hand; may be null
     * @param objectGuids contains a list of guids, one per object, of interest to the client code
     */
    @RequestMapping(value = "/getViewElementMetadata", method = RequestMethod.POST)
    public ModelAndView getViewElementMetadata(WebArgumentHandler.UndecoratedGuid moduleGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, Guid[] objectGuids) {

        // A NullPointerException from either call is reported with the fixed
        // METADATA_RETRIEVAL_ERROR key instead of the exception; a null moduleGuid also ends
        // there, since its guid is read inside the try.
        try {
            AppliedViewId appliedViewId = getRmView().getAppliedViewId(moduleGuid.guid,
                    (null == viewGuid) ? null : viewGuid.guid);
            List<ViewElement> viewElements = getRmView().getViewElements(appliedViewId, objectGuids);
            ModelAndView returnVal = new ModelAndView(WebConstants.ViewElementMetadataViewDefinition.VIEW_NAME);
            returnVal.addObject("VIEW_ELEMENTS", viewElements);
            return returnVal;
        } catch (UncheckedException ue) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", ue);
            return modelAndView;
        } catch (NullPointerException npe) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
            modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.METADATA_RETRIEVAL_ERROR);
            return modelAndView;
        }
    }

    // Finds the heading guid for a row in the resolved view, passing the same bound of 4 that
    // getHierarchy uses for its outline slots.
    @RequestMapping(value = "/getRowHeadingGuid", method = RequestMethod.POST)
    public ModelAndView getRowHeadingGuid(WebArgumentHandler.UndecoratedGuid moduleGuid,
            WebArgumentHandler.UndecoratedGuid viewGuid, WebArgumentHandler.UndecoratedGuid rowGuid) {
        Guid actualViewGuid = determineViewGuid(moduleGuid, viewGuid);
        Guid heading = getRmView().getRowHeading(moduleGuid.guid, actualViewGuid, rowGuid.guid, MAX_REPORTED_LEVEL);
        ModelAndView returnVal = new ModelAndView(WebConstants.GetRowHeadingGuidViewDefinition.VIEW_NAME);
        returnVal.addObject("HEADING_GUID", heading);
        return returnVal;
    }

    // Returns the full attribute value list of one sample object as ATTRIBUTES.
    @RequestMapping(value = "/getFilterAttributes", method = RequestMethod.POST)
    public ModelAndView getFilterAttributes(WebArgumentHandler.UndecoratedGuid sampleObjectGuid) {

        AttributeValueList avl = getRmCore().getAllAttributeValues(sampleObjectGuid.guid);
        ModelAndView model = new ModelAndView(WebConstants.FilterAttributesViewDefinition.VIEW_NAME);
        model.addObject("ATTRIBUTES", avl);
        return model;
    }

    // Builds the resource URI for a guid, optionally in a view's context, through the REST
    // service; createBackLink and deleteBackLink use the same call for their resource URI.
    @RequestMapping(value = "/getDoorsResourceUrl", method = RequestMethod.POST)
    public ModelAndView getDoorsResourceUrl(Guid guid, Guid viewGuid) {

        String url = rmRest.getUri(guid, viewGuid);
        ModelAndView modelAndView = new ModelAndView(WebConstants.DoorsResourceUrlViewDefinition.VIEW_NAME);
        modelAndView.addObject("URL", url);
        return modelAndView;
    }

    // Builds a two-level map for the link dialog: link type title, then link type key, then the
    // providers of each service document registered for that type. Keys are visited in sorted
    // order, and a user's saved link discovery choice for a service document overrides the
    // provider's own value before it is returned.
    @RequestMapping(value = "/getCalmLinkTypeProjects", method = RequestMethod.POST)
    public ModelAndView getCalmLinkTypeProjects() {
        final Map<String,Map<String,List<Provider>>> calmLinkTypeProjects = new HashMap<String,Map<String,List<Provider>>>();

        final Map<String,String> calmLinkTypes = rmOslc.getCalmLinkTypes();

        // Sort lists so that link types are in order in the dialog
        SortedSet<String> calmLinkTypeKeys = new TreeSet<String>(calmLinkTypes.keySet());

        // Link types sharing a title share one inner map, because the inner map is looked up by
        // title and created only when absent; each type still keeps its own provider list under
        // its key.
        for (String calmLinkType : calmLinkTypeKeys) {
            Map<String,String> servicesForLinkTypes = rmOslc.getServicesForLinkType(calmLinkType);
            final String calmLinkTypeTitle = calmLinkTypes.get(calmLinkType);
            Map<String,List<Provider>> projectsPerCalmLinkTitle = calmLinkTypeProjects.get(calmLinkTypeTitle);
            if(null == projectsPerCalmLinkTitle){
                projectsPerCalmLinkTitle = new HashMap<String,List<Provider>>();
            }

            //Fetch the user's link discovery settings
            final Map<String,Boolean> linkDiscoveryUserSettings = rmOslc.getLinkDiscoveryUserSettings();

            // Sort lists so that services are in order in the dialog
            SortedSet<String> servicesForLinkTypeKeys = new TreeSet<String>(servicesForLinkTypes.keySet());
            // Service document URLs without a provider are skipped, yet the inner map is still put
            // under the title after the loop, so a type whose services all lack providers still
            // appears.
            for (String serviceDocumentURL : servicesForLinkTypeKeys) {
                Provider provider = rmOslc.getProvider(serviceDocumentURL);
                if(provider != null){
                    // The first provider for this link type creates its list, and the put below
                    // stores it, so later providers of the same type are appended to that same
                    // list.
                    List<Provider> projectsPerCalmLinkType = projectsPerCalmLinkTitle.get(calmLinkType);
                    if(null == projectsPerCalmLinkType){
                        projectsPerCalmLinkType = new ArrayList<Provider>();
                    }

                    //Override the system's link discovery setting if the user has previously changed it
                    final Boolean doLinkDiscovery = linkDiscoveryUserSettings.get(serviceDocumentURL);
                    // do we have a user setting for this provider?
                    if(doLinkDiscovery != null){
                        if(logger.isDebugEnabled()){
                            logger.debug("Overriding the link discovery system value <" + provider.doLinkDiscovery() + "> with new value <" + doLinkDiscovery + "> for provider <" + serviceDocumentURL + ">");
                        }
                        provider.doLinkDiscovery(doLinkDiscovery);
                    }

                    projectsPerCalmLinkType.add(provider);
                    projectsPerCalmLinkTitle.put(calmLinkType, projectsPerCalmLinkType);
                }
            }

            calmLinkTypeProjects.put(calmLinkTypeTitle, projectsPerCalmLinkTitle);
        }

        // write out the response
        ModelAndView modelAndView = new ModelAndView(WebConstants.CalmLinkTypeProjectsViewDefinition.VIEW_NAME);
        modelAndView.addObject("CALM_LINK_TYPE_PROJECTS", calmLinkTypeProjects);
        if(logger.isDebugEnabled()){
            logger.debug("Calm Projects: " + calmLinkTypeProjects);
        }

        return modelAndView;
    }

    // Parses an OSLC service description document and returns its creation dialogs when
    // serviceType is "CREATE" in any letter case, otherwise its selection dialogs.
    @RequestMapping(value = "/getCalmServiceDialogsByType", method = RequestMethod.POST)
    public ModelAndView getCalmServiceDialogsByType(String serviceType, String mimeType, String document, String oslcServiceType) {

        // For any mime type other than OSLC 2.0 the parser type is derived from the mime type and
        // the oslcServiceType argument is ignored; mimeType must be non-null because
        // equalsIgnoreCase is called on it.
        if(!mimeType.equalsIgnoreCase(OslcServiceConstants.OslcServiceMimeType.OSLC_V_2_0.getMimeType())){
            oslcServiceType = OslcServiceDescriptionParserFactory.getServiceTypeForMimeType(mimeType).getType();
        }

        final OslcServiceDescriptionParser parser = OslcServiceDescriptionParserFactory.getParser(oslcServiceType);
        final OslcServiceDescription service = parser.parseServiceDescriptionDocument(document);
        List<OslcServiceDialogResource> services = null;
        if(StringUtils.hasText(serviceType) && serviceType.equalsIgnoreCase("CREATE")){
            services = service.getCreationDialogs();
        }else{
            services = service.getSelectionDialogs();
        }

        ModelAndView modelAndView = new ModelAndView(WebConstants.CalmLinkTypeProjectServiceDialogViewDefinition.VIEW_NAME);
        modelAndView.addObject("SERVICE", services);
        logger.debug("Calm Services: " + services);
        return modelAndView;
    }

    // Validates both inputs before calling the REST service: a blank link type URI fails first
    // with INVALID_LINK_TYPE_URI, then a blank document with INVALID_DOCUMENT. Both leave the
    // handler as thrown OslcExceptions rather than as an error view.
    @RequestMapping(value = "/getBackLinkResourceUri", method = RequestMethod.POST)
    public ModelAndView getBackLinkResourceUri(String linkTypeUri, String xml) {
        if(!StringUtils.hasText(linkTypeUri)){
            logger.debug("Error getting the back link resource uri because the calm link type uri was invalid");
            throw new OslcException(OslcException.Reason.INVALID_LINK_TYPE_URI, new Object[0]);
        }

        if(!StringUtils.hasText(xml)){
            logger.debug("Error getting the back link resource uri because the document was invalid");
            throw new OslcException(OslcException.Reason.INVALID_DOCUMENT, new Object[0]);
        }

        String uri = rmRest.getBackLinkResourceUri(linkTypeUri, xml);

        ModelAndView modelAndView = new ModelAndView(WebConstants.GetBackLinkResourceUriViewDefinition.VIEW_NAME);
        modelAndView.addObject("URI", uri);
        return modelAndView;

    }

    // Adds a back link for the object to the supplied service document and returns the resulting
    // XML. Checks run in a fixed order, null guid, blank link type URI, then blank XML, each
    // throwing an OslcException; xmlNamespace and viewGuid are not checked.
    @RequestMapping(value = "/createBackLink", method = RequestMethod.POST)
    public ModelAndView createBackLink(Guid guid, Guid viewGuid, String linkTypeUri, String xmlNamespace, String xml, String serviceResponse) {
        if(guid == null){
            logger.debug("Error creating backlink because the guid was invalid");
            throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION, new Object[0]);
        }

        if(!StringUtils.hasText(linkTypeUri)){
            logger.debug("Error creating backlink because the calm link type uri was invalid");
            throw new OslcException(OslcException.Reason.INVALID_LINK_TYPE_URI, new Object[0]);
        }

        if(!StringUtils.hasText(xml)){
            logger.debug("Error creating backlink because the document was invalid");
            throw new OslcException(OslcException.Reason.INVALID_DOCUMENT, new Object[0]);
        }

        // URI and label come from the same guid and view, so the back link names the resource that
        // getDoorsResourceUrl reports for those arguments.
        final String resourceUri = rmRest.getUri(guid, viewGuid);
        final String label = rmRest.getLinkLabel(guid, viewGuid);
        // A missing service response is sent as the literal "N/A"; an empty string is passed on as
        // it is.
        serviceResponse = (serviceResponse == null) ? "N/A" : serviceResponse;

        final String resourceXml = backLinker.createBackLink(linkTypeUri, xmlNamespace, resourceUri, label, xml, serviceResponse);
        ModelAndView modelAndView = new ModelAndView(WebConstants.CreateBackLinkViewDefinition.VIEW_NAME);
        modelAndView.addObject("DOCUMENT", resourceXml);


        return modelAndView;
    }

    // Removes the object's back link from the supplied service document, with the same validation
    // order as createBackLink; no label or service response is involved.
    @RequestMapping(value = "/deleteBackLink", method = RequestMethod.POST)
    public ModelAndView deleteBackLink(Guid guid, Guid viewGuid, String linkTypeUri, String xml) {
        if(guid == null){
            logger.debug("Error deleting backlink because the guid was invalid");
            throw new OslcException(OslcException.Reason.UNEXPECTED_EXCEPTION, new Object[0]);
        }

        if(!StringUtils.hasText(linkTypeUri)){
            logger.debug("Error deleting backlink because the calm link type uri was invalid");
            throw new OslcException(OslcException.Reason.INVALID_LINK_TYPE_URI, new Object[0]);
        }

        if(!StringUtils.hasText(xml)){
            logger.debug("Error deleting backlink because the document was invalid");
            throw new OslcException(OslcException.Reason.INVALID_DOCUMENT, new Object[0]);
        }

        final String resourceUri = rmRest.getUri(guid, viewGuid);
        final String resourceXml = backLinker.deleteBackLink(linkTypeUri, resourceUri, xml);

        ModelAndView modelAndView = new ModelAndView(WebConstants.DeleteBackLinkViewDefinition.VIEW_NAME);
        modelAndView.addObject("DOCUMENT", resourceXml);


        return modelAndView;
    }

    /**
     * Helper method to prepare a ModelAndView object based on the specified FindResult.
     *
     * @param findResult the FindResult object that is to be presented to the user.
     * @return the find result model, or an empty model if findResult is null.
     */
    private ModelAndView prepareFindResult(FindResult findResult) {

        if (findResult != null) {
            ModelAndView modelAndView = new ModelAndView(WebConstants.FindResultViewDefinition.VIEW_NAME);
            modelAndView.addObject("FIND_RESULT", findResult);
            return modelAndView;
        }

        return new ModelAndView(WebConstants.EmptyViewDefinition.VIEW_NAME);
    }

    /**
     * Helper method to determine the view guid to be used in calls to the Core and View components.
     *
     * @param documentUndecorated the un-decorated document GUID for which the view is to be retrieved.
     * @param viewUndecorated the un-decorated view GUID for which the view is to be retrieved. This may be
     *            null, in which case the default view definition will be used.
     *
     * @return the supplied view guid, or the guid of the document's default view.
     */
    private Guid determineViewGuid(WebArgumentHandler.UndecoratedGuid documentUndecorated,
            WebArgumentHandler.UndecoratedGuid viewUndecorated) {
        // A supplied view guid is returned as given, even when it is a filter guid, so callers
        // needing the base view must swap it themselves; only a null view triggers a lookup of the
        // document's default view.
        Guid viewGuid = null;
        if (viewUndecorated == null) {
            DocumentViewDefinition defaultView = (DocumentViewDefinition) getRmView().getDefaultViewDefinition(
                    documentUndecorated.guid);
            viewGuid = defaultView.getViewGuid();
        } else {
            viewGuid = viewUndecorated.guid;
        }

        return viewGuid;
    }
    
    /**
     * Returns whether the specified view definition makes use of options which may not be supported by the
     * web client, unless the warning for that option is suppressed by configuration.
     *
     * @param viewDefinition the view definition that is being processed.
     *
     * @return true if there are unsupported options to report, false otherwise.
     */
    private boolean hasUnsupportedViewOptions(DocumentViewDefinition viewDefinition) {

        /*
         * Get local references for the various suppression options that may be used during analysis
         */
        Configuration configurationSystem = ConfigurationImpl.getInstance();
        // All six suppression flags are read from configuration on every call, before any option
        // is checked.
        boolean suppressCompressed = configurationSystem
                .getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_COMPRESSED_WARNING);
        boolean suppressShowPictures = configurationSystem
                .getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_PICTURES_WARNING);
        boolean suppressShowLevel = configurationSystem
                .getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_LEVEL_WARNING);
        boolean suppressShowOutlining = configurationSystem
                .getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_OUTLINING_WARNING);
        boolean suppressShowGraphics = configurationSystem
                .getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_GRAPHICS_MODE_WARNING);
        boolean suppressShowLinks = configurationSystem
                .getBooleanProperty(ConfigurationDefinition.BooleanProperty.SUPPRESS_VIEW_SHOW_EXPLORER_LINKS_WARNING);

        /*
         * Cycle through each of the options and return true as soon as any option is deemed to be relevant.
         */
        boolean hasCompressedNodes = false;
        // A null list and an empty list of compressed nodes are both treated as having no
        // compressed nodes.
        if (null != viewDefinition.getCompressedNodes()) {
            if (viewDefinition.getCompressedNodes().size() > 0) {
                hasCompressedNodes = true;
            }
        }
        // Checks stop at the first unsuppressed hit. Example: compressed nodes present but
        // suppressed, and pictures hidden and not suppressed, gives true at the pictures check.
        // Hidden pictures and hidden explorer links count, while level, outlining and graphics
        // mode count when switched on; showLevel counts whenever it is not 0.
        if (hasCompressedNodes && !suppressCompressed) {
            return true;
        } else if (!viewDefinition.showPictures() && !suppressShowPictures) {
            return true;
        } else if ((viewDefinition.showLevel() != 0) && !suppressShowLevel) {
            return true;
        } else if (viewDefinition.showOutlining() && !suppressShowOutlining) {
            return true;
        } else if (viewDefinition.showGraphicsMode() && !suppressShowGraphics) {
            return true;
        } else if (!viewDefinition.showDocExplorerLinks() && !suppressShowLinks) {
            return true;
        }

        return false;
    }

    // Builds the generic error view carrying the message key as REASON.
    protected ModelAndView errorResponse(Guid objectGuid, WebConstants.DwaErrorMessage dwaErrorMessage) {
        ModelAndView modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        modelAndView.addObject("REASON", dwaErrorMessage);
        return modelAndView;
    }

    // Builds the modify-operation-failed view: ERROR_MESSAGE holds the reason's enum name and
    // LOG_MESSAGE the exception's localized message.
    protected ModelAndView errorResponse(Guid objectGuid, ServerException exception) {
        /*
         * Handle a generic internal exception that was thrown - send back the details in the model
         */
        ModelAndView modelAndView = new ModelAndView(WebConstants.ModifyOperationFailedViewDefinition.VIEW_NAME);
        modelAndView.addObject("ERROR_MESSAGE", exception.getReason().name());
        modelAndView.addObject("LOG_MESSAGE", exception.getLocalizedMessage());
        return modelAndView;
    }

    // Gives subclasses the addressing service set in the constructor.
    protected RmAddressing getRmAddressing() {
        return rmAddressing;
    }

    // Creates an object next to objectGuid and sets its attributes in one core call, returning the
    // new object's URN as NEW_OBJECT_URN. The JSON command maps attribute names to values and is
    // rewritten as EditAttribute elements. Placement is checked only after the JSON and XML steps,
    // so a malformed command fails with InternalException even when the placement is invalid.
    @RequestMapping(value = "/createAndInitialiseObject", method = RequestMethod.POST)
    public ModelAndView createAndInitialiseObject(WebArgumentHandler.UndecoratedGuid objectGuid, String placement, String commandJSON) {
        String createdObjectUrn = null;
        ModelAndView modelAndView = null;
        JSONObject json = new JSONObject();
        try{
            // A parse failure becomes an InternalException with a fixed message, so the handler
            // throws instead of returning an error view.
            json = JSONObject.parse(commandJSON);
        }catch (IOException ex){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    new Object[]{"command json is invalid"});
        }

        RelativePlacement relativePlacement = RelativePlacement.fromLiteral(placement);
        String commandXML = "";
        XMLOutputFactory outputFactory = PlatformXmlFactories.newXmlOutputFactory();
        StringWriter commandXMLWriter = new StringWriter();
        XMLStreamWriter writer = null;
        try{
            // each JSON entry becomes an EditAttribute element carrying the attribute name and value
            writer = outputFactory.createXMLStreamWriter(commandXMLWriter);
            // Each value is cast to String, so every JSON value must be a string. Example:
            // {"Priority":"High"} becomes one EditAttribute element with value "High" and attrName
            // "Priority". No root element is written, so the command is a sequence of sibling
            // elements in the parsed object's key order.
            for (Object obj : json.keySet()){
                String name = (String)obj;
                String value = (String)json.get(obj);
                writer.writeStartElement("EditAttribute");
                writer.writeAttribute("value",value);
                writer.writeAttribute("attrName",name);
                writer.writeEndElement();
            }
            // Pushes any buffered output into the StringWriter before its contents are read.
            writer.flush();
            commandXML = commandXMLWriter.toString();
        }catch (XMLStreamException e){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    new Object[]{"Unable to create and initialise object"});
        }

        if (relativePlacement != null) switch (relativePlacement) { // fromLiteral gives null for a missing or unknown placement
            case BEFORE:
            case BELOW:
            case AFTER:
                try {
                    // Unlike createObject, no applied view is resolved and no view fragment is
                    // returned; the client gets only the new object's URN.
                    createdObjectUrn = getRmCore().createAndInitialseObject(objectGuid.guid, relativePlacement,commandXML);
                    modelAndView = new ModelAndView(WebConstants.CreateAndInitialiseObjectViewDefinition.VIEW_NAME);
                    modelAndView.addObject("NEW_OBJECT_URN", createdObjectUrn);
                    return modelAndView;
                } catch (TransactionSystemException transactionSystemException) {
                    Throwable cause = transactionSystemException.getCause();
                    if (cause instanceof UncheckedException) {
                        handleException((UncheckedException) cause);
                    }
                }
                break;
            default:
                break;
        }
        // Reached when the placement is not one of the three accepted values, or when the
        // transaction failed. In both cases the generic MVC error view is returned.
        modelAndView = new ModelAndView(WebConstants.ErrorViewDefinition.VIEW_NAME);
        modelAndView.addObject("REASON", WebConstants.DwaErrorMessage.MVC_ERROR);
        return modelAndView;
    }
}
