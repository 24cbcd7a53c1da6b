/*
 * Holds one module's client-side state: its view definitions, the cached content of each view or
 * applied filter, its baseline data and its configuration associations. Every page, fragment,
 * count, descendant or find request goes through getViewContent, which fetches content from the
 * manager on first use and caches it in viewContentList by view guid. applyFilter caches filtered
 * content under a derived filter guid, which callers pass back through AppliedFilterDefinition; an
 * unfiltered page request drops every cached filter. recalculateView discards cached content and
 * restores the definition that addViews preserved, while applyViewDeltas and updateRelevantHeading
 * edit cached content in place and renumber paragraphs over the affected range.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.FindResult;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ViewContent;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.datamodel.api.ViewDelta;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.filter.FilterDefinitionType;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Implementation class for Document interface.
 *
 * @see com.torlavex.festival.datamodel.api.Document DocumentImp
 */
public class DocumentImp extends ContainerObjectImp implements Document {

    /**
     * Fixed serial version for this serializable class; instances serialized under this value stay
     * readable while it is unchanged.
     */
    private static final long serialVersionUID = -2626774794650402659L;

    /**
     * Holds default view guid
     */
    private Guid defaultView = null;

    /**
     * Holds list of views contained in document.
     */
    private List<ViewDefinition> documentViews = new ArrayList<>();

    /**
     * Cached view content, keyed by view or filter guid.
     */
    private Map<Guid, ViewContent> viewContentList = new HashMap<>();

    /**
     * Holds the guids of any baselines contained in the document
     */
    private Set<Guid> baselineGuids = new HashSet<>();

    /**
     * Current baseline index
     */
    private BaselineIndexType baselineIndex = null;

    /**
     * Whether discussions may be created in this document
     */
    private boolean mayCreateDiscussions = false;

    /**
     * Plain flags stored by setOptedIn and setIsBaselinePresent; nothing else in this class reads
     * or changes them.
     */
    private boolean optedIn;
    private boolean isBaselinePresent;

    /** Map with: 
     *  Key = configUri of module's baseline 
     *  Value = versionId (baselineId, last extract number, etc) */
    private Map<String, String> associationMap;

    /**
     * A new document is created as a MODULE hierarchy object and flagged partial; resetLocalData
     * returns it to this same partial state.
     */
    public DocumentImp(Guid guid) {
        super(guid, HierarchyObject.HierarchyObjectType.MODULE);
        setPartial(true);
    }

    @Override
    public void resetLocalData() {
        // Clears the locally held document details back to their constructor state, but
        // documentViews, viewContentList and preservedViews are left as they are.
        super.resetLocalData();
        defaultView = null;
        setPartial(true);
        basicInfo = true;
        baselineGuids.clear();
        baselineIndex = null;
        // With the map nulled, getGCAssociations falls back to an empty map until
        // addConfigurationAssociations is called again.
        associationMap = null;
    }

    /**
     * @return the 'standard view'.
     */
    private static ViewDefinition getStandardView(Guid standardViewGuid) {
        ViewDefinitionImpl viewDefinition = null;

        // A new definition is built on every call, so changes a caller makes to the returned
        // object are not seen by later calls to getView.
        viewDefinition = new ViewDefinitionImpl();
        viewDefinition.setShowChangeBars(true);
        viewDefinition.setShowDocExplorerLinks(true);
        viewDefinition.setShowPictures(true);
        viewDefinition.setViewDefinition(standardViewGuid);

        // Identifier column: 50 wide, right-aligned, flagged as the identifier and given an empty
        // attribute name.
        ColumnImpl idCol = new ColumnImpl();
        idCol.setGuid(null);
        idCol.setTitle("Id");
        idCol.setWidth(50);
        idCol.setIsIdentifier(true);
        idCol.setAttrName("");
        idCol.setAlignment("Right");
        viewDefinition.add(idCol);

        // Main column: 560 wide, left-aligned, with an empty title and flagged as the main column.
        ColumnImpl mainCol = new ColumnImpl();
        mainCol.setGuid(null);
        mainCol.setTitle("");
        mainCol.setWidth(560);
        mainCol.setMainColumn(true);
        mainCol.setAlignment("Left");
        viewDefinition.add(mainCol);

        return viewDefinition;
    }

    /**
     * Get view details Guid
     *
     * @param viewId a guid referring to either a view, baseview, filter or
     *               a filterd baseview. If either of the head views then
     *               the Guid will be identical to an item in the list returned
     *               by getViews(); if a filter/baseview applied to one of
     *               these then the viewId will be returned as in the views list
     *               but the document will keep track of the filters applied for
     *               future use.
     * @return view definition of view or filter pertinent to viewId or null if
     *         viewId not recognised.
     */
    @Override
    public ViewDefinition getView(Guid viewId) {
        ViewDefinition view = null;

        // A filter guid is reduced to the guid of the view it filters, so filtered and unfiltered
        // requests share one definition.
        if (null != viewId) {
            GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(viewId);
            if (guidHelper.isGuidAFilter(viewId)) {
                viewId = guidHelper.getViewGuid(viewId);
            }
        }
        Guid standardViewGuid = this.getStandardViewGuid();
        // A null guid or the standard view guid yields the locally built standard view; any other
        // guid is looked up in documentViews and gives null when no entry matches.
        if (null != viewId && !viewId.equals(standardViewGuid)) {
            // Should be returning the full view definition
            view = getViewFromDocumentViews(viewId, true);
        } else {
            view = getStandardView(standardViewGuid);
        }
        return view;
    }

    /**
     * Lookup that returns the matching entry as it is held, even if partial, without asking the
     * manager for more.
     */
    private ViewDefinition getViewFromDocumentViews(Guid viewId) {
        return getViewFromDocumentViews(viewId, false);
    }

    private ViewDefinition getViewFromDocumentViews(Guid viewId,
            boolean fullViewRequired) {
        // Linear scan that matches entries by isEqualId and returns the first hit; null means no
        // entry matches.
        for (ViewDefinition vd : documentViews) {
            if (vd.getGuid().isEqualId(viewId)) {
                if (fullViewRequired && vd.isPartial()) {
                    // get full view information and update document
                    documentViews.remove(vd);
                    vd = getManager().getView(getGuid(), viewId);
                    documentViews.add(vd);
                }
                return vd;
            }
        }
        return null;
    }

    @Override
    public void recalculateView(Guid viewGuid, Guid viewGuidWithFilter) {
        // Only the first definition that is a version of viewGuid is examined; the break below
        // stops the scan there.
        ListIterator<ViewDefinition> iterator = documentViews.listIterator();
        while (iterator.hasNext()) {
            ViewDefinition viewDefinition = iterator.next();
            if (viewDefinition.getGuid().isVersionOf(viewGuid)) {
                List<Guid> attrDefGuidList = new ArrayList<>();
                // getDXLAttributeNames fills attrDefGuidList in place; an empty list means the
                // view has no such attributes and no cached object needs clearing.
                viewDefinition.getDXLAttributeNames(this, attrDefGuidList);
                if (!attrDefGuidList.isEmpty()) {
                    // If extended attributes have been changed, then they need
                    // to be re-evaluated, so we need to clear the requested
                    // attributes to allow their re-retrieval with the new
                    // attribute value
                    ViewContent fullPage = viewContentList
                            .get(viewGuidWithFilter);
                    if (null != fullPage) {
                        // The guid of every row of the content cached under viewGuidWithFilter is
                        // collected, so deferred attributes are cleared on all cached objects
                        // shown in that content, not just one page.
                        List<Guid> requiredObjects = new ArrayList<>();
                        for (ViewContentElement element : fullPage
                                .getViewList()) {
                            requiredObjects.add(element.getGuid());
                        }
                        List<HierarchyObject> objects = getManager()
                                .getIffCached(requiredObjects);
                        for (HierarchyObject ho : objects) {
                            ho.clearDeferredAttributes(attrDefGuidList);
                        }
                    }
                }
                break;
            }
        }

        // Do this last to ensure the viewContentElements/filters are cleared
        viewContentList.remove(viewGuid);
        // If addViews preserved a definition for this view, it goes back into documentViews;
        // otherwise the entry is dropped and getView returns null for this guid until addViews
        // supplies it again.
        restoreViewDefinition(viewGuid);
    }

    private void restoreViewDefinition(Guid viewGuid) {
        // preservedViews is keyed by the guids of the definitions last passed to addViews; a guid
        // that was never supplied gives null here.
        ViewDefinition preservedView = preservedViews.get(viewGuid);

        ListIterator<ViewDefinition> iterator = documentViews.listIterator();
        while (iterator.hasNext()) {
            ViewDefinition viewDefinition = iterator.next();
            // Matching uses isVersionOf, like recalculateView, and only the first match is
            // replaced or removed.
            if (viewDefinition.getGuid().isVersionOf(viewGuid)) {
            	if (preservedView != null) {
	                iterator.set(preservedView);
            	} else {
	                iterator.remove();
            	}
                break;
            }
        }
    }

    private void loadDeferredData(List<HierarchyObject> objects, Guid view) {
        // Only objects reporting deferred data are requested, and they are fetched in a single
        // manager call for the given view; when none qualify, the manager is not called at all.
        List<Guid> requiredObjects = new ArrayList<>(objects.size());
        for (HierarchyObject object : objects) {
            if (object.containsDeferredData()) {
                requiredObjects.add(object.getGuid());
            }
        }
        if (requiredObjects.size() > 0) {
            getManager().getDeferredData(requiredObjects, view);
        }
    }

    @Override
    public Guid applyFilter(Guid guid, String filterDefinition) {
        // The two-argument form never forces deletions to be shown.
        return this.applyFilter(guid, filterDefinition, false);
    }

    @Override
    public Guid applyFilter(Guid guid, String filterDefinition,
            boolean forceShowDeletions) {
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(guid);
        Guid viewGuid;
        Guid filterGuid;
        // A guid that is already a filter guid is reused as it is, so reapplying a filter replaces
        // the cached content under the same key.
        if (guidHelper.isGuidAFilter(guid)) {
            viewGuid = guidHelper.getViewGuid(guid);
            filterGuid = guid;
        } else {
            // The filter identifier joins two decimal hash codes as text: if the definition hashed
            // to 123 and the deletions string to 456, the identifier would be "123456". The same
            // definition text and flag therefore always give the same identifier, and
            // filterDefinition must not be null here because its hashCode is taken.
            int showDeletionsHashCode = ("ForceShowDeletions:"
                    + forceShowDeletions).hashCode();
            String filterIdentifier = "" + filterDefinition.hashCode() + showDeletionsHashCode;

            viewGuid = guid;
            filterGuid = GuidFactory.makeFilterGuid(viewGuid, filterIdentifier);
        }

        DefinedFilterDefinition definedFilterDefinition = new DefinedFilterDefinition(
                filterDefinition);
        // Filtered content is always fetched fresh from the manager, never read from the cache,
        // then tagged with the filter guid.
        ViewContent fullPage = applyView(viewGuid, definedFilterDefinition,
                forceShowDeletions);
        fullPage.setFilterGuid(filterGuid);

        // The content is cached under the filter guid, which getPage and getRequirementCollection
        // later accept through AppliedFilterDefinition until an unfiltered request clears all
        // filter entries.
        viewContentList.put(filterGuid, fullPage);
        return filterGuid;
    }

    @Override
    public PageContent getPage(Guid view,
            FilterDefinitionType filterDefinitionType, int startViewRow,
            int quantity) {
        // Resolves plain or filtered content; a null or NO_FILTER_DEFINED type also drops every
        // cached filter entry.
        ViewContent fullPage = getViewContent(view, filterDefinitionType);
        List<Guid> requiredObjects = new ArrayList<>(quantity);
        int startObject = startViewRow;

        PageContent pageContent = new PageContent();
        pageContent.setFilterGuid(fullPage.getFilterGuid());

        List<ViewContentElement> objectViewInfo = pageContent
                .getObjectViewInfo();
        objectViewInfo.clear();

        List<ViewContentElement> viewList = fullPage.getViewList();

        // -1 asks for the page ending at the last element: the start becomes the last index, and
        // fillToCount below pulls the start back to fill the page.
        if (-1 == startObject) {
            startObject = viewList.size() - 1;
        }

        // With beforeCount 0 the page starts at the requested row, rewound to the start of a table
        // row. For 10 plain elements, start 8 and quantity 5, the end stops at 10 with only 2
        // taken, so the start is pulled back to 5, giving indexes 5 to 10.
        int[] indexes = getListRangeIndexes(startViewRow, startObject, 0,
                quantity, fullPage, true);

        pageContent.setStartIndex(indexes[0]);
        for (int i = indexes[0]; i < indexes[1]; i++) {
            requiredObjects.add(viewList.get(i).getGuid());
        }

        // The i-th returned object is paired with view row indexes[0] + i, so the loop below
        // assumes the manager returns objects in the order requested.
        List<HierarchyObject> objects = getManager().get(requiredObjects, false, null);
        loadDeferredData(objects, view);
        pageContent.setChildNodes(objects);
        for (int i = 0; i < pageContent.getChildNodes().size(); i++) {
            objectViewInfo.add(i, viewList.get(indexes[0] + i));
        }

        return pageContent;
    }

    @Override
    public List<ViewContentElement> getRequirementCollection(Guid view,
            FilterDefinitionType filterDefinitionType) {
        // Same content resolution as getPage, so a call without a filter also clears all cached
        // filter content.
        ViewContent fullPage = getViewContent(view, filterDefinitionType);
        List<ViewContentElement> viewList = fullPage.getViewList();
        return viewList;
    }

    @Override
    public ViewHeadingContent getViewHeadings(Guid viewId) {
        // Headings always come from the unfiltered content cached under this guid.
        ViewContent fullPage = getViewContent(viewId);

        ViewHeadingContent vhc = new ViewHeadingContent();
        vhc.setHeadingInfo(fullPage.getHeadingList());
        return vhc;
    }

    @Override
    public ViewContentElement getRowHeadingViewContentElement(Guid viewId,
            Guid row) {
        // A filter guid is mapped back to its view guid, so the heading is looked up in unfiltered
        // content.
        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(viewId);
        if (guidHelper.isGuidAFilter(viewId)) {
            viewId = guidHelper.getViewGuid(viewId);
        }

        ViewContent fullPage = getViewContent(viewId);

        List<Guid> rows = new ArrayList<>();
        rows.add(row);

        List<ViewContentElement> vce = fullPage.getViewContentElement(rows);

        // Only the element for the single requested row is used, and its relevant heading is
        // returned.
        return vce.get(0).getRelevantHeading();
    }

    @Override
    public List<ViewContentElement> getViewContentElement(Guid viewId,
            List<Guid> row) {
        // Looks up the elements for the given rows in the content cached under viewId, fetching it
        // first if absent.
        ViewContent fullPage = getViewContent(viewId);
        List<ViewContentElement> viewContentElements = fullPage
                .getViewContentElement(row);

        return viewContentElements;
    }

    @Override
    public ViewContentElement getViewContentElementByObjectNumber(Guid viewId,
            String objectNumber) {
        // Same lookup by object number instead of row guid, on the content cached under viewId.
        ViewContent fullPage = getViewContent(viewId);
        ViewContentElement viewContentElement = fullPage
                .getViewContentElementByObjectNumber(objectNumber);

        return viewContentElement;
    }

    @Override
    public PageContent getPage(Guid view,
            FilterDefinitionType filterDefinitionType, Guid targetObject,
            int beforeCount, int totalCount) {
        // Unlike the row-based getPage, the range is centred on an object: up to beforeCount
        // elements before it and totalCount in all, filled backwards when too few follow.
        ViewContent fullPage = getViewContent(view, filterDefinitionType);

        PageContent pageContent = new PageContent();
        pageContent.setFilterGuid(fullPage.getFilterGuid());

        // getIndexes also records the target's position in pageContent, falling back to 0 when the
        // target is not in the view.
        int[] indexes = getIndexes(fullPage, pageContent, targetObject,
                beforeCount, totalCount, true);

        // Get just the range required
        List<ViewContentElement> viewList = fullPage.getViewList();
        List<Guid> requiredObjects = new ArrayList<>(totalCount);
        List<ViewContentElement> objectViewInfo = pageContent
                .getObjectViewInfo();
        objectViewInfo.clear();
        pageContent.setStartIndex(indexes[0]);
        for (int i = indexes[0]; i < indexes[1]; i++) {
        	requiredObjects.add(viewList.get(i).getGuid());
        }

        // Objects are fetched in one call and paired with view rows by position, as in the
        // row-based getPage.
        List<HierarchyObject> objects = getManager().get(requiredObjects, false, null);
        loadDeferredData(objects, view);
        pageContent.setChildNodes(objects);
        for (int i = 0; i < pageContent.getChildNodes().size(); i++) {
            objectViewInfo.add(i, viewList.get(indexes[0] + i));
        }

        return pageContent;

    }

    @Override
    public Document.ViewFragment getViewFragment(Guid view, Guid targetObject,
            int beforeCount, int totalCount) {
        // Returns view elements only; no hierarchy objects are fetched from the manager.
        ViewContent fullPage = getViewContent(view);

        // This PageContent only receives the target index from getIndexes and is not returned.
        PageContent pageContent = new PageContent();
        // fillToCount is false, so near the end of the list the fragment holds fewer than
        // totalCount elements rather than reaching further back.
        int[] indexes = getIndexes(fullPage, pageContent, targetObject,
                beforeCount, totalCount, false);

        // Get just the range required
        List<ViewContentElement> viewList = fullPage.getViewList();
        List<ViewContentElement> requiredObjects = new ArrayList<>(totalCount);
        boolean isFirst = false;
        boolean isLast = false;
        // isFirst and isLast mark whether the fragment touches either end of the list; for an
        // empty list the range is 0 to 0 and both are true.
        if (0 == indexes[0]) {
            isFirst = true;
        }
        for (int i = indexes[0]; i < indexes[1]; i++) {
            requiredObjects.add(viewList.get(i));
        }
        if (viewList.size() == indexes[1]) {
            isLast = true;
        }

        Document.ViewFragment viewFragment = new Document.ViewFragment(isFirst, isLast, requiredObjects);
        return viewFragment;
    }

    @Override
    public List<ViewContentElement> getDescendants(Guid view, Guid objectGuid) {
        ViewContent fullPage = getViewContent(view);

        List<ViewContentElement> descendants = new ArrayList<>();
        List<ViewContentElement> viewList = fullPage.getViewList();

        // -1 means the target has not been reached yet; while it stays -1, neither of the later
        // branches applies to earlier elements.
        int targetLevel = -1 ;
        String targetParaNum = "";
        
        for (int i = 0; i < viewList.size(); i++) {
            ViewContentElement viewContentElement = viewList.get(i);
            // Descendants are the run of deeper elements right after the target whose paragraph
            // number starts with the target's. For a target at level 2 numbered 3.1, elements
            // 3.1.1 and 3.1.2 at level 3 are added and 3.2 at level 2 ends the scan.
            if (objectGuid.equals(viewContentElement.getGuid())) {
            	targetLevel = viewContentElement.getLevel();
            	targetParaNum = viewContentElement.getParaNum();
            } else if (targetLevel > 0 && targetLevel < viewContentElement.getLevel()) {
            	if ( viewContentElement.getParaNum().startsWith(targetParaNum) ) {
            		descendants.add(viewList.get(i));
            	}
            } else if ((targetLevel > 0) && (targetLevel >= viewContentElement.getLevel())) {
            	break;
            }
        }

        // null means the object was not found or sits at level 0 or below; an empty list means it
        // was found but has no descendants.
        if (targetLevel > 0) {
	        return descendants;
        } else {
        	return null;
        }
    }

    private int[] getIndexes(ViewContent fullPage, PageContent pageContent,
            Guid targetObject, int beforeCount, int totalCount,
            boolean fillToCount) {
        int currentViewRow = 0;
        List<ViewContentElement> viewList = fullPage.getViewList();
        int currentObj = 0;
        // Finds the first element that is a version of targetObject; when none is, the target
        // falls back to index 0, so the range then starts at the top of the view.
        while (currentObj < viewList.size()) {
            if (viewList.get(currentObj).getGuid().isVersionOf(targetObject)) {
                break;
            }
            ++currentObj;
        }
        currentViewRow = currentObj;
        if (currentObj >= viewList.size()) {
            currentViewRow = 0;
            currentObj = 0;
        }

        pageContent.setTargetIndex(currentViewRow);
        // currentViewRow and currentObj always hold the same index here.
        int[] indexes = getListRangeIndexes(currentViewRow, currentObj,
                beforeCount, totalCount, fullPage, fillToCount);
        return indexes;
    }

    /**
     * 
     * @param targetRow
     *            if focuses on a cell, the row in which it resides
     * @param targetObject
     *            the index of the targetObject itself (or one in its row)
     * @param beforeCount
     *            the minimum number of cells to display before the
     *            specified object
     * @param totalCount
     *            the total number of cells to display (including those
     *            before)
     * @param fillToCount whether to attempt to return the specified total
     *                    number of results even if beforeCount is not met.
     * @return an array holding the start index (inclusive) and the end index
     *         (exclusive) of the range
     */
    private static int[] getListRangeIndexes(int targetRow, int targetObject,
            int beforeCount, int totalCount, ViewContent fullPage,
            boolean fillToCount) {
        // Invalid counts are rejected before anything else, even for an empty list.
        if (beforeCount < 0) {
            throw new DataModelException(
                    DataModelException.Reason.INVALID_PARAMETER,
                    "beforeCount cannot be negative.");
        }
        if (totalCount <= 0) {
            throw new DataModelException(
                    DataModelException.Reason.INVALID_PARAMETER,
                    "totalCount must be greater than 0.");
        }
        // Since totalCount exceeds beforeCount, the forward loop below always takes at least the
        // target element, so endObject - 1 is a valid index in the row-end loop.
        if (totalCount <= beforeCount) {
            throw new DataModelException(
                    DataModelException.Reason.INVALID_PARAMETER,
                    "totalCount must be greater than beforeCount.");
        }

        List<ViewContentElement> viewList = fullPage.getViewList();
        int startObject = 0, endObject = 0;
        // An empty list yields the empty range 0 to 0.
        if (0 == viewList.size()) {
            return new int[] { startObject, endObject };
        }

        // If the targetObject bigger than the viewList, just use the last
        if (targetObject >= viewList.size()) {
            targetObject = viewList.size() - 1;
        }

        startObject = targetObject;
        // Steps back at most beforeCount elements, stopping at index 0. For 20 plain elements,
        // target 10, beforeCount 3 and totalCount 8, the start becomes 7.
        while (startObject > 0 && targetObject - startObject < beforeCount) {
            startObject--;
        }

        // decrement further until start of row
        while (startObject > 0 && viewList.get(startObject).isCell() 
        		&& viewList.get(startObject - 1).isCell() 
        		&& ! viewList.get(startObject - 1).isRowEnd()) {
            startObject--;
        }

        endObject = targetObject;
        // Extends until the range spans totalCount elements or the list ends; in the example above
        // the end stops at 15, giving indexes 7 to 15.
        while (endObject < viewList.size() && (endObject - startObject) < totalCount) {
            endObject++;
        }

        //increment further until row end
        while (endObject < viewList.size() && viewList.get(endObject - 1).isCell()
        		&& ! viewList.get(endObject - 1).isRowEnd()) {
            endObject++;
        }
        
        // Filling backwards keeps pages full near the end of the list: with target 18 in the same
        // 20 elements, the end stops at 20 and the start moves from 15 back to 12.
        if (fillToCount && (endObject - startObject) < totalCount) {
        	// if we haven't returned enough elements, 
        	// move startObject back until we have
            while (startObject > 0 && endObject - startObject < totalCount) {
                startObject--;
            }
            
            // decrement further until start of row
            while (startObject > 0 && viewList.get(startObject).isCell()
            		&& viewList.get(startObject - 1).isCell() 
            		&& ! viewList.get(startObject - 1).isRowEnd())
            {
                startObject--;
            }
        }

        return new int[] { startObject, endObject };
    }

    @Override
    public FindResult findNext(Guid viewId, String searchTerm,
            Guid startObject, Guid endObject, boolean isRegularExpression,
            boolean matchCase, boolean isNewSearch,
            String filterDefinition) {
        // Forward search; findPrevious below differs only in the backwards flag.
        return doFind(viewId, searchTerm, startObject, endObject,
                isRegularExpression, matchCase, isNewSearch, false,
                filterDefinition);
    }

    @Override
    public FindResult findPrevious(Guid viewId, String searchTerm,
            Guid startObject, Guid endObject, boolean isRegularExpression,
            boolean matchCase, boolean isNewSearch, String filterDefinition) {
        return doFind(viewId, searchTerm, startObject, endObject,
                isRegularExpression, matchCase, isNewSearch, true, filterDefinition);
    }

    public FindResult doFind(Guid viewId, String searchTerm,
            Guid startObject, Guid endObject, boolean isRegularExpression,
            boolean matchCase, boolean isNewSearch, boolean backwards, String filterDefinition) {
        // Search always runs over the unfiltered content cached under viewId; filterDefinition is
        // only passed on to the manager.
        ViewContent fullPage = getViewContent(viewId);

        List<ViewContentElement> viewList = fullPage.getViewList();
        if (viewList.size() > 0) {
            // Clearing the current match stops findInCache from stepping past the start object, so
            // a new search can match the start object itself.
            if (isNewSearch) {
                fullPage.setCurrentMatchedObjectGuid(null);
            }

            boolean searchHasChanged = fullPage.searchHasChanged(searchTerm,
                    isRegularExpression, matchCase);

            FindCacheResult findCacheResult = new FindCacheResult();

            // Cached per-element match states are only consulted when the term, regex flag and
            // case flag are unchanged; otherwise the content records the new search first.
            if (!searchHasChanged) {
                findCacheResult = findInCache(viewList, fullPage, startObject,
                        backwards);
            } else {
                fullPage.updateSearch(searchTerm, isRegularExpression,
                        matchCase);
            }

            // No decision from the cache: the manager evaluates further elements from the first
            // unknown one, or from startObject, and the cache is then read again from the original
            // start object.
            if (null == findCacheResult.findResults) {
                if (findCacheResult.firstUnknown != null) {
                    startObject = findCacheResult.firstUnknown;
                }
                getManager().find(this.getGuid(), viewId, searchTerm,
                        startObject, endObject, isRegularExpression,
                        matchCase, fullPage, backwards, filterDefinition);

                findCacheResult = findInCache(viewList, fullPage, startObject,
                        backwards);
            }
            if (null != findCacheResult.findResults) {
                // correct cursor position
                if (findCacheResult.findResults.getMatched()) {
                    // Recording the match makes the next call with this guid as start step past it
                    // instead of finding it again.
                    fullPage.setCurrentMatchedObjectGuid(findCacheResult.findResults.getGuid());
                }
                return findCacheResult.findResults;
            } else {
                if (backwards) {
                    // not found a match - have we found all?
                    Guid returnGuid = null;
                    // A backward search that last compared the first element has covered the whole
                    // view, so the last element's guid is returned to wrap around; otherwise no
                    // guid is given.
                    if (null != fullPage.getLastComparedObjectGuid()
                            && fullPage.getLastComparedObjectGuid()
                                    .getObjectId()
                                    .equals(viewList.get(0).getGuid()
                                            .getObjectId())) {
                        returnGuid = viewList.get(viewList.size() - 1)
                                .getGuid();
                    }
                    return new FindResultImpl(false, true, returnGuid);
                } else {
                    // not found a match - have we found all?
                    Guid returnGuid = null;
                    // Forward counterpart: having compared the last element means the search wraps
                    // to the first element's guid.
                    if (null != fullPage.getLastComparedObjectGuid()
                            && fullPage.getLastComparedObjectGuid()
                                    .getObjectId()
                                    .equals(viewList.get(viewList.size() - 1)
                                            .getGuid().getObjectId())) {
                        returnGuid = viewList.get(0).getGuid();
                    }
                    return new FindResultImpl(false, true, returnGuid);
                }
            }
        } else {
            return new FindResultImpl(false, false, null);
        }
    }

    private FindCacheResult findInCache(List<ViewContentElement> viewList,
            ViewContent fullPage, Guid startObject, boolean backwards) {
        FindCacheResult result = new FindCacheResult();

        // Find index of start object
        int i = 0;
        for (i = 0; i < viewList.size(); i++) {
            // The start object is located by object id alone, so any version of it matches.
            if (viewList.get(i).getGuid().getObjectId()
                    .equals(startObject.getObjectId())) {
                break;
            }
        }

        // A start object absent from the view ends the search with a non-match result that carries
        // no guid.
        if (i == viewList.size()) {
            // Start object not found in the view
            result.findResults = new FindResultImpl(false, false, null);
            return result;
        }

        // Now advance one object from start object
        if (startObject.equals(fullPage.getCurrentMatchedObjectGuid())) {
            if (!backwards) {
                if (viewList.size() - 1 == i) {
                    // We are at the end of the list.. so return
                    result.findResults = new FindResultImpl(false, true,
                            viewList.get(0).getGuid());
                    return result;
                }
                ++i;
            } else {
                if (i == 0) {
                    result.findResults = new FindResultImpl(false, true,
                            viewList.get(viewList.size() - 1).getGuid());
                    return result;
                }
                --i;
            }
        }

        if (viewList.size() > i) {
            if (!backwards) {
                // Forward scan: an unknown element stops the scan so the manager can be asked, and
                // a match is returned at once.
                for (; i < viewList.size(); ++i) {
                    // going forwards
                    if (viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown) {
                        // Need to get some more findResults info
                        break;
                    }
                    if (viewList.get(i).getIsMatch() == ViewContentElement.Match.match) {
                        Guid returnGuid = viewList.get(i).getGuid();
                        boolean matched = true;
                        result.findResults = new FindResultImpl(matched,
                                i == viewList.size(), returnGuid);
                        return result;
                    }
                }
            } else {
                // Backward scan with the same rules, moving toward index 0.
                for (; i >= 0; --i) {
                    // going backwards
                    if (viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown) {
                        // Need to get some more findResults info
                        break;
                    }
                    if (viewList.get(i).getIsMatch() == ViewContentElement.Match.match) {
                        Guid returnGuid = viewList.get(i).getGuid();
                        boolean matched = true;
                        result.findResults = new FindResultImpl(matched, false,
                                returnGuid);
                        return result;
                    }
                }
            }
            // Running past either end without a match or an unknown element gives a non-match
            // carrying the guid at the opposite end, for wrap-around.
            if (i == -1) {
                result.findResults = new FindResultImpl(false, true, viewList
                        .get(viewList.size() - 1).getGuid());
                return result;
            }
            if (i == viewList.size()) {
                result.findResults = new FindResultImpl(false, true, viewList
                        .get(0).getGuid());
                return result;
            }
            // Stopped on an unknown element: findResults stays null and firstUnknown tells doFind
            // where the manager should resume.
            if (viewList.get(i).getIsMatch() == ViewContentElement.Match.unknown) {
                result.firstUnknown = viewList.get(i).getGuid();
                return result;
            }
        }
        return result;
    }

    private void clearAllFilters(GuidHelper guidHelper) {
        // Removing through the key set iterator removes the entries from the map itself; only keys
        // that are filter guids go, and plain view content stays cached.
        Iterator<Guid> viewContentGuids = viewContentList.keySet().iterator();

        while (viewContentGuids.hasNext()) {
            Guid viewContentGuid = viewContentGuids.next();
            if (guidHelper.isGuidAFilter(viewContentGuid)) {
                viewContentGuids.remove();
            }
        }
    }

    private ViewContent getViewContent(Guid view,
            FilterDefinitionType filterDefinitionType) {

        GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(view);

        // An unfiltered request discards every cached filter, so an AppliedFilterDefinition for an
        // earlier filter fails afterwards until applyFilter is called again.
        if (null == filterDefinitionType
                || filterDefinitionType.equals(FilterDefinitionType.NO_FILTER_DEFINED)) {
            clearAllFilters(guidHelper);
            // No filter specified, no filter here, go from cache if present
            ViewContent fullPage = getViewContent(view);
            // Content cached by getViewContent(Guid) is reused here, so its filter guid is reset
            // to mark it as unfiltered.
            fullPage.setFilterGuid(null);
            return fullPage;
        } else {
            if (filterDefinitionType instanceof FilterDefinitionType.IdentifiableFilterDefinition) {
                FilterDefinitionType.IdentifiableFilterDefinition identifiableFilterDefinitionType = (FilterDefinitionType.IdentifiableFilterDefinition) filterDefinitionType;
                if (identifiableFilterDefinitionType instanceof AppliedFilterDefinition) {
                    Guid filterGuid = identifiableFilterDefinitionType.getFilterGuid();
                    // The helper comes from the view guid but tests the filter guid; an applied
                    // filter must be named by a filter guid.
                    if (!guidHelper.isGuidAFilter(filterGuid)) {
                        throw new InternalException(
                                InternalException.Reason.CODE_INVARIANT_VIOLATION,
                                new Object[] { "When using FilterDefinitionType.USE_APPLIED_FILTER, the guid must denote a filter" });
                    }
                    // Applied filters are never fetched here; they must already be in the cache
                    // from applyFilter.
                    ViewContent fullPage = viewContentList.get(filterGuid);
                    if (null == fullPage) {
                        throw new InternalException(
                                InternalException.Reason.UNEXPECTED_EXCEPTION,
                                new Object[] { "Could not find the filtered view content in the cache - ensure that definedFilter() has been called after recalculateView" });
                    }
                    if (!fullPage.getFilterGuid().equals(filterGuid)) {
                        throw new InternalException(
                                InternalException.Reason.UNEXPECTED_EXCEPTION,
                                new Object[] { "The filterGuid of the cache view does not match the current view guid" });
                    }
                    return fullPage;
                }
            }
              // Any filter type other than the two handled above ends in this exception.
              throw new InternalException(
                    InternalException.Reason.CODE_INVARIANT_VIOLATION,
                    new Object[] { "This can occur if a new FilterDefinitionType is defined and no hanlder provided above." });
        }
    }

    private ViewContent getViewContent(Guid view) {
        // Ensure the full view definition is cached
        getViewFromDocumentViews(view, true);
        ViewContent fullPage = viewContentList.get(view);
        if (null == fullPage) {
            // not retrieved previously, retrieve.
            fullPage = applyView(view);
            viewContentList.put(view, fullPage);
        }
        return fullPage;
    }

    @Override
    public Guid getViewStart(Guid view) {
        ViewContent fullPage = getViewContent(view);
        // null means an empty view; the guid of the first row is returned otherwise.
        if (null != fullPage && 0 != fullPage.getViewList().size()) {
            List<ViewContentElement> viewList = fullPage.getViewList();
            return viewList.get(0).getGuid();
        } else {
            return null;
        }
    }

    @Override
    public Guid getViewEnd(Guid view) {
        ViewContent fullPage = getViewContent(view);
        // Same as getViewStart but returns the guid of the last row.
        if (null != fullPage && 0 != fullPage.getViewList().size()) {
            List<ViewContentElement> viewList = fullPage.getViewList();
            return viewList.get(viewList.size() - 1).getGuid();
        } else {
            return null;
        }
    }

    @Override
    public int getRowCount(Guid view) {
        // Counts come from the cached content and are 0 only when no content is available;
        // getTableCount, getCellCount and getRequirementCount below follow the same pattern.
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }

        return fullPage.getRowCount();
    }

    @Override
    public int getTableCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }

        return fullPage.getTableCount();
    }

    @Override
    public int getCellCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }

        return fullPage.getCellCount();
    }

    @Override
    public int getRequirementCount(Guid view) {
        ViewContent fullPage = getViewContent(view);
        if (null == fullPage) {
            return 0;
        }

        return fullPage.getRequirementCount();
    }

    @Override
    public List<Document.ViewFragment> applyViewDeltas(Guid viewGuid,
            List<ViewDelta> viewDeltas) {
        // The view content and its definition are both resolved up front; the definition decides
        // removal handling and the numbering style used at the end.
        ViewContent viewContent = getViewContent(viewGuid);
        ViewDefinition viewDefinition = getView(viewGuid);
        List<Document.ViewFragment> viewFragments = new ArrayList<>();

        // firstAffected and lastAffected accumulate the widest range touched by any delta;
        // MAX_VALUE marks that nothing has changed yet.
        int firstAffected = Integer.MAX_VALUE;
        int lastAffected = 0;

        for (ViewDelta viewDelta : viewDeltas) {
            // A delta with no elements contributes an empty fragment and leaves the content and
            // affected range unchanged, keeping one fragment per delta in order.
            if (0 == viewDelta.getElements().size()) {
                viewFragments.add(new ViewFragment(false, false,
                        new ArrayList<ViewContentElement>()));
                continue;
            }
            switch (viewDelta.getDeltaAction()) {
                case INSERT: {
                    ViewContent.ViewElementModifyResults insertResult = viewContent
                            .insertElements(viewDelta.getElements());
                    // Ranges from several deltas are merged: an insert affecting 4 to 6 and a
                    // remove affecting 10 to 11 lead to renumbering 4 to 11.
                    if (insertResult.firstAffectedElementIndex < firstAffected) {
                        firstAffected = insertResult.firstAffectedElementIndex;
                    }
                    if (insertResult.lastAffectedElementIndex > lastAffected) {
                        lastAffected = insertResult.lastAffectedElementIndex;
                    }

                    viewFragments.add(insertResult.viewFragment);
                    break;
                }

                case VETOABLE_REMOVE:
                    // When the view shows deleted objects, the elements stay in the content and
                    // only a fragment around them is returned: one element before, the removed
                    // elements, and one after.
                    if (null != viewDefinition
                            && viewDefinition.showDeleted()) {
                        Document.ViewFragment viewFragment = getViewFragment(
                                viewGuid, viewDelta.getElements().get(0)
                                        .getGuid(), 1,
                                viewDelta.getElements().size() + 2);
                        viewFragments.add(viewFragment);

                        break;
                    }
                    // Purposeful fallthru if showDeleted is false
                case REMOVE: {
                    // Plain removal, also reached by VETOABLE_REMOVE when deletions are hidden or
                    // the view has no definition.
                    ViewContent.ViewElementModifyResults removeResults = viewContent
                            .removeElements(viewDelta.getElements());
                    if (removeResults.firstAffectedElementIndex < firstAffected) {
                        firstAffected = removeResults.firstAffectedElementIndex;
                    }
                    if (removeResults.lastAffectedElementIndex > lastAffected) {
                        lastAffected = removeResults.lastAffectedElementIndex;
                    }

                    viewFragments.add(removeResults.viewFragment);
                    break;
                }
            }

        }
        // Paragraph numbers are recalculated once over the merged range, and only if some insert
        // or remove ran.
        if (firstAffected != Integer.MAX_VALUE) {
            // Only need to do this if we actually made some change.
            if (null != viewDefinition
                    && (null == viewDefinition || viewDefinition.showFiltered())) {
                viewContent.calculateAndSetFilteredParagraphNumbers(
                        firstAffected, lastAffected);
            } else {
                viewContent.calculateAndSetStandardParagraphNumbers(
                        firstAffected, lastAffected);
            }
        }

        return viewFragments;
    }

    @Override
    public void updateRelevantHeading(Guid viewGuid,
            ViewContentElement viewContentElement) {
        ViewDefinition viewDefinition = getView(viewGuid);
        ViewContent viewContent = getViewContent(viewGuid);

        // The level offset is reset before the content recomputes the element's heading.
        viewContentElement.setLevelOffset(0);

        ViewContent.ViewElementModifyResults viewModify = viewContent
                .updateRelevantHeading(viewContentElement);
        if (null != viewDefinition
                && (null == viewDefinition || viewDefinition.showFiltered())) {
            boolean headingRemoved = false;
            // An element that is no longer a heading has gone from heading to text; otherwise it
            // has gone from text to heading.
            if (!viewContentElement.isHeading()) {
                headingRemoved = true;
            }

            // The transition marker is only set for views that show filtered objects, and it needs
            // the element to be a ViewContentElementImpl, or the cast fails.
            ViewContentElementImpl.Marker.Transition transition = headingRemoved
                    ? ViewContentElementImpl.Marker.Transition.HEADING_TO_TEXT
                    : ViewContentElementImpl.Marker.Transition.TEXT_TO_HEADING;
            ((ViewContentElementImpl) viewContentElement)
                    .setMarker(new ViewContentElementImpl.Marker(transition));
            viewContent.calculateAndSetFilteredParagraphNumbers(
                    viewModify.firstAffectedElementIndex,
                    viewModify.lastAffectedElementIndex);
        } else {
            // Standard renumbering is applied over the range the heading update reported as
            // affected.
            viewContent.calculateAndSetStandardParagraphNumbers(
                    viewModify.firstAffectedElementIndex,
                    viewModify.lastAffectedElementIndex);
        }

    }

    private ViewContent applyView(Guid view) {
        // Asks the manager for the unfiltered content of the view; caching is done by the caller.
        ViewContent page = getManager().getViewContent(this.getGuid(), view);
        return page;
    }

    private ViewContent applyView(Guid viewGuid,
            DefinedFilterDefinition filterDefinitionType,
            boolean forceShowDeletions) {
        // The filter XML and the deletions flag are passed to the manager, which returns the
        // filtered content.
        ViewContent page = getManager().getViewContent(
                this.getGuid(),
                viewGuid,
                filterDefinitionType.getFilterDefinitionXml(),
                forceShowDeletions);
        return page;
    }

    /**
     * Get guids of views possibly including filters plus default view.
     *
     * @return list containing guids of all views and default.
     */
    @Override
    public List<ViewDefinition> getViewGuids() {
        // Returns the field itself, so changes a caller makes to this list change the document's
        // views.
        return documentViews;
    }

    /**
     * True if views list is from basic details retrieval - i.e. the list
     * should be treated as a discovery of existing views rather than full
     * list of views available. Note extended information for any view can
     * be retrieved by using retrieve for the specified object.
     *
     * @param basic
     */
    @Override
    public void setBasicInfo(boolean basic) {
        // Only stores the flag; containsBasicInfo reports it, and resetLocalData sets it back to
        // true.
        this.basicInfo = basic;
    }

    public boolean containsBasicInfo() {
        return basicInfo;
    }

    /**
     * True if documentViews contains basic information rather than list
     * of all views for document. If basicInfo is true then further use of
     * views may show ui to request further information rather than attempt
     * to use information as if document views complete. */
    private boolean basicInfo = true;

    /**
     * View definitions last supplied to {@code addViews}, keyed by view guid. Used to
     * restore the document views entry when a view is recalculated.
     */
    private HashMap<Guid, ViewDefinition> preservedViews = new HashMap<>();

    /**
     * Set the list of {@code ViewDefinition} for the document.
     *
     * @param views the List<ViewDefinition>
     */
    @Override
    public void addViews(List<ViewDefinition> views) {
        // This key set reflects viewContentList as it is, so views with cached content, including
        // filters keyed by filter guid, count as in use.
        Set<Guid> inUse = viewContentList.keySet();
        // Views whose content is currently cached keep their current definition;
        // the supplied definitions are preserved so they can be restored on recalculation.
        preservedViews = new HashMap<>();
        ListIterator<ViewDefinition> iterator = views.listIterator();
        while (iterator.hasNext()) {
            ViewDefinition viewDefinition = iterator.next();
            // Membership is tested by Guid equality while getViewFromDocumentViews matches by
            // isEqualId; the current definition replaces the supplied one in the caller's list
            // through iterator.set.
            if (inUse.contains(viewDefinition.getGuid())) {
                ViewDefinition preservedView = this.getViewFromDocumentViews(viewDefinition.getGuid());
                if (preservedView != null) {
                    iterator.set(preservedView);
                }
            }
            // The variable still holds the supplied definition after iterator.set, so the incoming
            // definition is what recalculateView restores.
            preservedViews.put(viewDefinition.getGuid(), viewDefinition);
        }
        // The caller's list, with any replacements, becomes documentViews; no copy is made.
        documentViews = views;
    }

    @Override
    public void setDefaultView(Guid viewGuid) {
        this.defaultView = viewGuid;
    }

    @Override
    public Guid getDefaultView() {
        // Without an explicit default, the standard view guid is returned, which getView answers
        // with the locally built standard view.
        if (null == defaultView) {
            // return the standard view if default not set.
            Guid standardViewGuid = getStandardViewGuid();
            return standardViewGuid;
        } else {
            return defaultView;
        }
    }

    /**
     * @return the Guid for the 'standard view' for this document
     */
    @Override
    public Guid getStandardViewGuid() {
        // Derived from the document guid each time rather than stored; getView and getDefaultView
        // compare against this value.
        Guid standardViewGuid = GuidFactory.makeViewGuid(this.getGuid(), "00000000");
        return standardViewGuid;
    }

    @Override
    public void invalidateAllInDoc(long ersSequence) {
        LogSystem.debug(this.getClass(), "invalidateAllInDoc", new Object[] { ersSequence });
        // Only objects of this document that the manager already has cached are invalidated; a
        // null or empty result does nothing.
        List<HierarchyObject> objectsInDoc = getManager().findIfCachedByDoc(getGuid());
        if (objectsInDoc != null && objectsInDoc.size() > 0) {
            Iterator<HierarchyObject> iterator = objectsInDoc.iterator();
            while (iterator.hasNext()) {
                HierarchyObject ho = iterator.next();
                // links are left untouched
                if (!(ho instanceof LinkObjectImp)) {
                    RemoteObject ro = InterfaceBroker.getRemoteObject(ho);
                    ro.invalidate(ersSequence);
                }
            }
        }
    }

    private static class FindCacheResult {

        /**
         * Non-null means findInCache reached a final answer, whether a match or a wrap-around
         * result.
         */
        private FindResultImpl findResults;

        /**
         * Set only when findResults is null and the scan stopped on an element whose match state
         * is unknown; doFind resumes the manager search from it.
         */
        private Guid firstUnknown;

    }

    @Override
    public boolean isBaselined() {
        // Decided solely by the base type of the document's kind.
        return getKind().getBaseType() == Kind.KindType.BASELINE;
    }

    @Override
    public boolean mayCreateDiscussions() {
        return mayCreateDiscussions;
    }

    @Override
    public void setMayCreateDiscussions(boolean mayCreateDiscussions) {
        this.mayCreateDiscussions = mayCreateDiscussions;

    }

    /**
     * Set the baseline guids for this document. This just sets the guids, the next time they are retrieved getBaselines() will
     * try to refresh them if they aren't in cache.
     * @param baselineGuids
     */
    public void setBaselineGuids(Set<Guid> baselineGuids) {
        // The set itself is stored; getBaselines fetches the objects for these guids when asked.
        this.baselineGuids = baselineGuids;
    }

    @Override
    public Set<Guid> getBaselineGuids() {
        return baselineGuids;
    }

    @Override
    public void setBaselineIndex(BaselineIndexType baselineIndex) {
        this.baselineIndex = baselineIndex;
    }

    @Override
    public BaselineIndexType getBaselineIndex() {
        return baselineIndex;
    }

    @Override
    public List<HierarchyObject> getBaselines() {
        // The document is refreshed if needed before its baseline guids are read.
        refreshIfNecessary();
        // No baselines gives the shared immutable empty list; otherwise all baseline objects are
        // fetched in one manager call.
        if (baselineGuids.size() == 0) {
            return Collections.emptyList();
        } else {
            List<HierarchyObject> baselines = getManager().get(baselineGuids, false, null);
            return baselines;
        }
    }

    public static class DefinedFilterDefinition {

        /**
         * Raw filter definition text, passed unchanged to the manager's getViewContent.
         */
        private final String filterDefinitionXml;

        public DefinedFilterDefinition(final String filterDefinitionXml) {
            this.filterDefinitionXml = filterDefinitionXml;
        }

        public String getFilterDefinitionXml() {
            return filterDefinitionXml;
        }

    }

    public static class AppliedFilterDefinition implements FilterDefinitionType, FilterDefinitionType.IdentifiableFilterDefinition {

        /**
         * The guid returned by applyFilter; getViewContent requires it to be a filter guid with
         * content still cached.
         */
        private final Guid filterGuid;

        public AppliedFilterDefinition(Guid filterGuid) {
            this.filterGuid = filterGuid;
        }

        @Override
        public Guid getFilterGuid() {
            return this.filterGuid;
        }
    }

    @Override
    public void loadFullModule() {
        // Delegates loading of the whole module to the manager for this document's guid.
        getManager().loadModule(this.getGuid());
    }

    /**
     * Set by setStaleViews and consumed once by refreshStaleViews.
     */
    private boolean hasStaleViews = false;

    @Override
    public void setStaleViews(boolean hasStaleViews) {
        this.hasStaleViews = hasStaleViews;
    }

    // Recalculate the standard view and all document views if they have been marked stale.
    @Override
    public void refreshStaleViews() {
    	if (!hasStaleViews) {
    		return;
    	}
    	// The flag is cleared before recalculating, so each stale marking triggers one refresh.
    	hasStaleViews = false;

    	// The guard skips building the argument array when debug logging is off.
    	if (LogSystem.isDebugEnabled(this.getClass())) {
            LogSystem.debug(this.getClass(), "Refreshing all views in document <{0}>", new Object[] { getGuid() });
        }

        // The standard view is recalculated first, using its own guid as both the view and the
        // filter key.
        recalculateView(getStandardViewGuid(), getStandardViewGuid());

        List<ViewDefinition> viewDefinitions = getViewGuids();
        for (ViewDefinition viewDefinition : viewDefinitions) {
            Guid guid = viewDefinition.getGuid();
            // Each document view is recalculated with its own guid as the filter key, so only
            // content cached under the plain view guid is read for attribute clearing.
            recalculateView(guid, guid);
        }
    }
    
    @Override 
    public void setProjectUri(String projectUri) {
    	// Plain setter; the value is only read back through getProjectUri.
    	this.projectUri = projectUri;
    }

    @Override
    public String getProjectUri() {
    	return projectUri;
    }
    
    /** Uri of the project to which this module belongs to */
    private String projectUri;

	@Override
	public void setOptedIn(boolean attribute) {
		optedIn = attribute;
	}

	@Override
	public boolean getOptedIn() {
		return optedIn;
	}

	@Override
	public void setIsBaselinePresent(boolean isBaselinePresentInModule) {
		isBaselinePresent = isBaselinePresentInModule;
	}

	@Override
	public boolean getIsBaselinePresent() {
		return isBaselinePresent;
	}

	@Override
	public void addConfigurationAssociations(
			Map<String, String> associationMap) {
		this.associationMap = associationMap;
	}

	@Override
	public String getVersionForGC(String confugUri) {
		// null when no map has been set or the map has no entry for this configuration uri.
		return getGCAssociations().get(confugUri);
	}

	@Override
	public Map<String, String> getGCAssociations() {
		// Returns the stored map itself when one was set, otherwise an immutable empty map.
		return associationMap == null ? Collections.<String, String>emptyMap() : associationMap;
	}
}
