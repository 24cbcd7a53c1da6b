package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

import java.util.List;

/**
 * Settings of one document view. Accessors marked as admin-only may not hold real data for other
 * users. The show...() methods without _Setting report the view's current state. The _Setting
 * variants report the stored default. For example, showSorted() can be true while
 * showSorted_Setting() is false. isPartial covers both server-side and client-side filtering, so
 * it can be true when showFiltered() is false. showLevel is an integer level limit, not a flag.
 * getCompressedNodes lists nodes that stay collapsed. Column carries the layout (width, alignment,
 * title) and marks special columns: identifier, main, link, object level and object number.
 * getAttrName gives the internal attribute ID used to fetch cell values. getUri is the REST URI of
 * the view, used, for example, as a native link in OSLC output. Both getViewGuid and
 * Column.getGuid return Guid values, but they identify different things: the view and a column.
 */
public interface DocumentViewDefinition extends ViewDefinition {
    
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return The view name.
     */
    public String getViewName();

    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return The view description.
     */
    public String getViewDescription();

    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return The view guid i.e. unique identifier for Modules.
     */
    public Guid getViewGuid();
    
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return Visibility information.
     */
    public String getVisibility();

    /**
     * @return true of the document has been sorted
     */
    public boolean showSorted();
    
    /**
     * @return true of the document has been filtered
     */
    public boolean showFiltered();
    
    /**
     * @return true if graphics links should be shown
     */
    public boolean showGraphicsLinks();
    
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return true of the document should be shown sorted per default
     */
    public boolean showSorted_Setting();

    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return true if doc explorer links should be shown
     */
    public boolean showDocExplorerLinks();
    
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return true if the document should be shown filtered per default
     */
    public boolean showFiltered_Setting();
    
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return true if the document should show graphics or doc explorer links
     */
    public boolean showDocExplorer_Setting();
    
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return true if this is the default view for this module
     */
    public boolean isDefault();
    
    /**
     * @return The list of columns of this view.
     */
    public List<Column> getColumns();
    
    /**
     * @return true if pictures should be shown
     */
    public boolean showPictures();
    
    /**
     * @return true if changebars should be shown
     */
    public boolean showChangeBars();
    
    /**
     * @return true if the deleted objects should be shown
     */
    public boolean showDeletedObjects();
    
    /**
     * @return The integer representation of the levels that should be shown.
     */
    public int showLevel();
    
    /**
     * @return true if the custom numbering (outlining) should be shown.
     */
    public boolean showOutlining();
    
    /**
     * @return true if the user chose to display the document in Graphics Mode (AKA Tree-View)
     */
    public boolean showGraphicsMode();
        
    /**
     * Note, only users in the admin group can access some view definition properties.
     * 
     * @return List of compressed nodes. These will not be shown expanded.
     */
    public List<Guid> getCompressedNodes();

    /**
     * Returns whether a document has been filtered.<br />
     * In Platform, this means whether a document has been filtered via server side or client side filters.
     * 
     * @return True if the document has been filtered.
     */
    public boolean isPartial();
    
    /**
     * @return The REST URI of the view, e.g. as native link in OSLC representation.
     */
    public String getUri();
    
    
    /**
     * Represents a connection to a Platform's internal data structure.
     * It can be used to determine the information belonging to a column.
     */
    public interface Column {

        /**
         * @return the label of column
         */
        public String getTitle();
        
        /**
         * @return the guid of column
         */
        public Guid getGuid();

        /**
         * @return the width of column
         */
        public int getWidth();

        /**
         * @return the alignment of column
         */
        public String getAlignment();

        /**
         * @return is it the enhanced Identifier column
         */
        public boolean isIdentifier();
        
        /**
         * @return is it the main column
         */
        public boolean isMainColumn();

        /**
         * @return is it a link column
         */
        public boolean isLink();

        /**
         * @return the internal attribute ID
         */
        public String getAttrName();
        
        /**
         * @return is it the custom level column
         */
        public boolean isObjectLevel();
        
        /**
         * @return is it the object number column
         */
        public boolean isObjectNumber();
    }
}
