/*
 * Holds one view definition as plain mutable state: naming and visibility, sort, filter and
 * explorer flags, layout options, an ordered column list, and link strings for URL, URI and ACL.
 * The constructor fills every field with a default, callers then adjust values through setters,
 * and columns accumulate through add. The two DXL methods walk the columns in insertion order and
 * append GUIDs to a list the caller supplies. The URL, URI and ACL resource setters pass their
 * argument through UriUtils.toLowerCase, while the ACL hash is kept exactly as given.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Column;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ViewDefinition;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewDefinitionImpl implements ViewDefinition {

   private String viewName;
   private String viewDescription;
   private String visibility;
   private Guid viewDefinitionGuid;
   private boolean showSorted;
   private boolean showFiltered;
   private boolean showGraphicsLinks;
   private boolean showSorted_Setting;
   private boolean showDocExplorerLinks;
   private boolean showFiltered_Setting;
   private boolean showDocExplorer_Setting;
   private boolean isDefault;
   /**
    * Kept in add order; getColumns hands out this same list rather than a copy, so anything a
    * caller adds or removes there changes this view directly.
    */
   private List<Column> columns;
   // layout
   private boolean showPictures;
   private boolean showChangeBars;
   private boolean showDeleted;
   /**
    * Starts at 0 from the constructor.
    */
   private int showLevel;
   private boolean showOutlining;
   private boolean showGraphicsMode;
   /**
    * Stays null until setCompressedNodes is called, so getCompressedNodes can return null and
    * callers must check for it.
    */
   private List<Guid> compressedNodes;
   private boolean indentMainColumn;

   private String url;

   private String uri;
   private String apppliedAclResourceUrl;
   private String hashString;

   /**
    * Defaults to true, so a new definition counts as partial until setPartial(false) is called.
    */
   private boolean partial;

   /**
    * Constructor
    */
   public ViewDefinitionImpl() {
      // viewDescription is not set here and stays null, unlike viewName, which starts as an empty
      // string; showDeleted and indentMainColumn keep Java's default of false.
      viewName = ""; //$NON-NLS-1$
      viewDefinitionGuid = null;
      visibility = "public"; //$NON-NLS-1$
      showSorted = false;
      showFiltered = false;
      showGraphicsLinks = false;
      showSorted_Setting = false;
      showDocExplorerLinks = false;
      showFiltered_Setting = false;
      showDocExplorer_Setting = false;
      // Change bars and pictures start on, while outlining and graphics mode start off.
      setShowChangeBars(true);
      setShowOutlining(false);
      setShowGraphicsMode(false);
      setShowPictures(true);
      isDefault = false;
      setShowLevel(0);
      compressedNodes = null;
      columns = new ArrayList<Column>();

      url = ""; //$NON-NLS-1$
      uri = ""; //$NON-NLS-1$
      apppliedAclResourceUrl = ""; //$NON-NLS-1$
      hashString = ""; //$NON-NLS-1$
      partial = true;
   }

   @Override
   public Guid getGuid() {
      return viewDefinitionGuid;
   }

   @Override
   public String getViewName() {
      return viewName;
   }

   @Override
   public String getViewDescription() {
      return viewDescription;
   }

   @Override
   public String getVisibility() {
      return visibility;
   }

   @Override
   public boolean isDefault() {
      return isDefault;
   }

   @Override
   public boolean showDocExplorerLinks() {
      return showDocExplorerLinks;
   }

   @Override
   public boolean showDocExplorer_Setting() {
      return showDocExplorer_Setting;
   }

   @Override
   public boolean showFiltered() {
      return showFiltered;
   }

   @Override
   public boolean showFiltered_Setting() {
      return showFiltered_Setting;
   }

   @Override
   public boolean showGraphicsLinks() {
      return showGraphicsLinks;
   }

   @Override
   public boolean showSorted() {
      return showSorted;
   }

   @Override
   public boolean showSorted_Setting() {
      return showSorted_Setting;
   }

   @Override
   public List<Column> getColumns() {
      return columns;
   }

   public void setViewDefinition(Guid viewGuid_) {
      viewDefinitionGuid = viewGuid_;
   }

   public void setViewName(String viewName_) {
      viewName = viewName_;
   }

   @Override
   public void setViewDescription(String viewDescription_) {
      viewDescription = viewDescription_;
   }

   public void setVisibility(String visibility_) {
      visibility = visibility_;
   }

   public void setDefault(boolean isDefault_) {
      isDefault = isDefault_;
   }

   public void setShowDocExplorerLinks(boolean showExplorerLinks_) {
      showDocExplorerLinks = showExplorerLinks_;
   }

   public void setShowDocExplorer_Setting(boolean showExplorer_) {
      showDocExplorer_Setting = showExplorer_;
   }

   public void setShowFiltered(boolean isFiltered_) {
      showFiltered = isFiltered_;
   }

   public void setShowFiltered_Setting(boolean isFiltered_) {
      showFiltered_Setting = isFiltered_;
   }

   public void setShowGraphicsLinks(boolean showLinks_) {
      showGraphicsLinks = showLinks_;
   }

   public void setShowSorted(boolean showSorted_) {
      showSorted = showSorted_;
   }

   public void setShowSorted_Setting(boolean showSorted_) {
      showSorted_Setting = showSorted_;
   }

   @Override
   public void add(Column col) {
      // col must not be null, because its flags and title are read before it is stored.
      if (col.isMainColumn() && col.getTitle().equals("")) { //$NON-NLS-1$
         ((ColumnImpl) col).setTitle("");
      }
      // No duplicate check is made, so a column added twice appears twice, and both DXL methods
      // would then report its GUID twice.
      columns.add(col);
   }

   // layout methods
   public void setShowPictures(boolean showPictures) {
      this.showPictures = showPictures;
   }

   @Override
   public boolean isShowPictures() {
      return showPictures;
   }

   public void setShowChangeBars(boolean showChangeBars) {
      this.showChangeBars = showChangeBars;
   }

   @Override
   public boolean isShowChangeBars() {
      return showChangeBars;
   }

   public void setShowLevel(int showLevel) {
      this.showLevel = showLevel;
   }

   @Override
   public int getShowLevel() {
      return showLevel;
   }

   public void setShowOutlining(boolean showOutlining) {
      this.showOutlining = showOutlining;
   }

   @Override
   public boolean isShowOutlining() {
      return showOutlining;
   }

   public void setShowGraphicsMode(boolean showGraphicsMode) {
      this.showGraphicsMode = showGraphicsMode;
   }

   @Override
   public boolean isShowGraphicsMode() {
      return showGraphicsMode;
   }

   public void setCompressedNodes(List<Guid> compressedNodes) {
      this.compressedNodes = compressedNodes;
   }

   @Override
   public List<Guid> getCompressedNodes() {
      return this.compressedNodes;
   }

   public void setShowDeleted(boolean showDeleted) {
      this.showDeleted = showDeleted;
   }

   @Override
   public boolean showDeleted() {
      return showDeleted;
   }

   @Override
   public void getLayoutDXLAttrubiteNames(List<Guid> attrNames) {

      // The caller's list is never cleared, so existing entries stay and new GUIDs follow them in
      // column order; only columns flagged as DXL contribute.
      for (Column col : columns) {
         if (col.isDXL()) {
            attrNames.add(col.getGuid());
         }
      }
   }

   @Override
   public void getDXLAttributeNames(Document owner, List<Guid> attrGuids) {

      // A DXL column adds its own GUID; any other column adds the GUID of its attribute
      // definition, and only when that definition exists and is marked DXL.
      for (Column col : columns) {
         if (col.isDXL()) {
            attrGuids.add(col.getGuid());
         }
         else {
            // owner is used only for non-DXL columns, so it may be null when every column is DXL
            // or the list is empty; the kind is fetched again for each such column.
            Kind kind = owner.getKind();
            AttributeDefinition attributeDefinition = kind.getAttributeDefinition(col.getAttrName());
            // A column whose attribute name has no definition in the kind gets null here and is
            // skipped silently, with no error.
            if (attributeDefinition != null &&
                attributeDefinition.isAttributeDxl()) {
               attrGuids.add(attributeDefinition.getGuid());
            }
         }
      }
   }

   @Override
   public String getUrl() {
      return url;
   }

   @Override
   public void setUrl(String url_) {
      // getUrl returns the result of UriUtils.toLowerCase, not the raw argument; before any call
      // it returns the empty string set in the constructor.
      this.url = UriUtils.toLowerCase(url_);
   }

   @Override
   public String getUri() {
      return uri;
   }

   @Override
   public void setUri(String uri_) {
      this.uri = UriUtils.toLowerCase(uri_);
   }

   @Override
   public String getAclResourceUrl() {
      return apppliedAclResourceUrl;
   }

   @Override
   public void setAclResourceUrl(String apppliedAclResourceUrl) {
      // Handled like the URL and URI; the default is the empty string until this is called.
      this.apppliedAclResourceUrl = UriUtils.toLowerCase(apppliedAclResourceUrl);
   }

   @Override
   public String getAclHash() {
      return hashString;
   }

   @Override
   public void setAclHash(String hashString) {
      // Stored as given, with no case conversion, unlike the three link fields.
      this.hashString = hashString;
   }

   public void setPartial(boolean partial_) {
      this.partial = partial_;
   }

   @Override
   public boolean isPartial() {
      return partial;
   }

   public void setIndentMainColumn(boolean indentMainColumn_) {
      indentMainColumn = indentMainColumn_;
   }

   @Override
   public boolean getIndentMainColumn() {
      return indentMainColumn;
   }
}
