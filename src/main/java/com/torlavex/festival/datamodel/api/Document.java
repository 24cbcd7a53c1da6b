/*
 * Declares the operations on a document: filtering and paging its views, counting rows, tables,
 * cells and requirements, finding view elements by object, number or neighbourhood, searching
 * forwards and backwards, and handling baselines, project and configuration settings. Views are
 * addressed by Guid, so most calls take a view Guid first. ViewFragment is the one concrete type
 * here: a window of view elements with two boundary flags, returned by getViewFragment and, as a
 * list, by applyViewDeltas.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.data.PageContent;
import com.torlavex.festival.datamodel.impl.data.ViewHeadingContent;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.filter.FilterDefinitionType;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Document extends ContainerObject {

    /**
     * The fields are public and final, but the constructor keeps the caller's list itself and not
     * a copy, so later changes to that list show in the fragment.
     */
    public class ViewFragment {

        public final List<ViewContentElement> viewContentElements;
        public final boolean includesFirstObjectInView;
        public final boolean includesLastObjectInView;

        /**
         * The two flags come first and in the same order as the fields; nothing checks them
         * against the list, so swapping the arguments swaps their meaning without error.
         */
        public ViewFragment(boolean includesFirstObjectInView, boolean includesLastObjectInView,
                List<ViewContentElement> viewContentElements) {
            this.includesFirstObjectInView = includesFirstObjectInView;
            this.includesLastObjectInView = includesLastObjectInView;
            this.viewContentElements = viewContentElements;
        }

    }

    Guid applyFilter(Guid viewGuid, String filterString);

    Guid applyFilter(Guid viewGuid, String filterString, boolean extendsGivenFilter);

    PageContent getPage(Guid viewGuid, FilterDefinitionType filterDef, int start, int pageSize);

    /**
     * Like the four-argument getPage but also given a startObject Guid next to the numeric start;
     * both take start and pageSize for the page's position and size.
     */
    PageContent getPage(Guid viewGuid, FilterDefinitionType filterDef, Guid startObject, int start, int pageSize);

    /**
     * Get the ViewContentElements for the requirements that match the optional supplied filter.
     * @param viewGuid
     * @param filterDef
     */
    List<ViewContentElement> getRequirementCollection(Guid viewGuid, FilterDefinitionType filterDef);

    int getRowCount(Guid viewGuid);

    int getTableCount(Guid viewGuid);

    int getCellCount(Guid viewGuid);

    int getRequirementCount(Guid viewGuid);

    List<ViewDefinition> getViewGuids();

    Guid getDefaultView();

    Guid getStandardViewGuid();

    ViewDefinition getView(Guid viewGuid);

    void recalculateView(Guid viewGuid, Guid currentGuid);

    ViewHeadingContent getViewHeadings(Guid viewGuid);

    ViewContentElement getRowHeadingViewContentElement(Guid viewGuid, Guid rowGuid);

    ViewContentElement getViewContentElementByObjectNumber(Guid viewGuid, String objectNumber);

    /**
     * Get the ViewContentElements for the supplied objects in the supplied view.
     * 
     * @param viewGuid  the guid of the view.
     * @param objectGuids  the Guids of the objects to look up.
     */
    List<ViewContentElement> getViewContentElement(Guid viewGuid, List<Guid> objectGuids);

    /**
     * Takes counts above and below the since object, not a start index and page size as getPage
     * does.
     */
    ViewFragment getViewFragment(Guid viewGuid, Guid since, int numAbove, int numBelow);

    List<ViewContentElement> getDescendants(Guid viewGuid, Guid guid);

    void addViews(List<ViewDefinition> viewDefinitions);

    boolean isPartial();

    void setDefaultView(Guid defaultViewGuid);

    void setPartial(boolean b);

    void setBasicInfo(boolean b);

    /**
     * findNext and findPrevious take the same parameters in the same order, so callers can switch
     * direction by changing only the method.
     */
    FindResult findNext(Guid viewGuid, String pattern, Guid startGuid, Guid scopeGuid, boolean matchCase, boolean wholeWord,
            boolean searchingHiddenColumns, String att);

    FindResult findPrevious(Guid viewGuid, String pattern, Guid startGuid, Guid scopeGuid, boolean matchCase, boolean wholeWord,
            boolean searchingHiddenColumns, String att);

    Guid getViewStart(Guid viewGuid);

    Guid getViewEnd(Guid viewGuid);

    void invalidateAllInDoc(long invalidateOnOrBefore);

    boolean isBaselined();
    
    void setMayCreateDiscussions(boolean mayCreateDiscussions);
    
    boolean mayCreateDiscussions();

    Set<Guid> getBaselineGuids();

    List<HierarchyObject> getBaselines();

    void setBaselineIndex(BaselineIndexType baselineIndex);

    BaselineIndexType getBaselineIndex();

    /**
     * Returns several fragments of the same ViewFragment type that getViewFragment returns.
     */
    List<ViewFragment> applyViewDeltas(Guid viewId, List<ViewDelta> deltas);

    void updateRelevantHeading(Guid viewId, ViewContentElement vce);

    void loadFullModule();

    /**
     * refreshStaleViews recalculates the views marked stale.
     */
    void setStaleViews(boolean staleViews);

    void refreshStaleViews();

    public void setProjectUri(String projectUri);

    public String getProjectUri();

    public void setOptedIn(boolean optedIn);

    public boolean getOptedIn();

    public void setIsBaselinePresent(boolean isBaselinePresent);

    public boolean getIsBaselinePresent();

    /**
     * Takes a String-to-String map, the same shape that getGCAssociations returns.
     */
    public void addConfigurationAssociations(Map<String, String> module);

    public String getVersionForGC(String gcToMatch);

    public Map<String, String> getGCAssociations();

}
