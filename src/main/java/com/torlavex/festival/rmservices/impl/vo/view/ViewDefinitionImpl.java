package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition;

import java.util.List;

/**
 * Model specific implementation with the view definition data specific for
 * RequirementsManagement.
 * 
 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition
 * 
 */
public class ViewDefinitionImpl implements DocumentViewDefinition 
{
	/**
	 * Fixed version number for serialization; it is declared public here, unlike the usual private
	 * constant.
	 */
	public static final long serialVersionUID = 1L;
	private String viewName;
	private String viewDescription;
	private Guid viewDefinitionGuid;
	private String visibility;
	private boolean showSorted;
	private boolean showFiltered;
	private boolean showGraphicsLinks;
	private boolean showSorted_Setting;
	private boolean showDocExplorerLinks;
	private boolean showFiltered_Setting;
	private boolean showDocExplorer_Setting;
	private boolean isDefault;
	/**
	 * Left null by both constructors; it is only set through setColumns, so getColumns returns
	 * null until then.
	 */
	private List<Column> columns;
	/**
	 * The display flags from here down are final and fixed at construction, while the fields above
	 * stay non-final but have no setters in this class.
	 */
	private final boolean showPictures;
	private final boolean showChangeBars;
	private final boolean showDeletedObjects;
	private final int showLevel;
	private final boolean showOutlining;
	private final boolean showGraphicsMode;
	/**
	 * The caller's list is stored as given, without a copy, so later changes by the caller show
	 * through getCompressedNodes.
	 */
	private final List<Guid> compressedNodes;
	private String uri;
	/**
	 * Package-private, unlike the other fields. The first constructor sets it to false and the
	 * second takes it from the caller.
	 */
	boolean partial;
	
	/**
	 * Creates a view definition data object.
	 * @param viewName_ name of the view
	 * @param viewDescription_ description of the view
	 * @param viewDefinitionGuid_
	 * @param visibility_
	 * @param showSorted_
	 * @param showFiltered_
	 * @param showGraphicsLinks_
	 * @param showSorted_Setting_
	 * @param showDocExplorerLinks_
	 * @param showFiltered_Setting_
	 * @param showDocExplorer_Setting_
	 * @param isDefault_
	 * @param showPictures_
	 * @param showChangeBars_
	 * @param showDeletedObjects_
	 * @param showLevel_
	 * @param showOutlining_
	 * @param showGraphicsMode_
	 * @param compressedNodes_
	 * @param uri_
	 */	
	public ViewDefinitionImpl(String viewName_ , String viewDescription_ , Guid viewDefinitionGuid_ , 
			String visibility_ , boolean showSorted_ , boolean showFiltered_ , boolean showGraphicsLinks_ ,
			boolean showSorted_Setting_ , boolean showDocExplorerLinks_ , boolean showFiltered_Setting_ ,
			boolean showDocExplorer_Setting_ , boolean isDefault_, boolean showPictures_, boolean showChangeBars_, 
			boolean showDeletedObjects_, int showLevel_, boolean showOutlining_, boolean showGraphicsMode_, 
			List<Guid> compressedNodes_, String uri_ ) 
	{
		// This overload always marks the definition as not partial; use the overload with partial_
		// to build a partial one.
		viewName			= viewName_;
		viewDescription		= viewDescription_;
		viewDefinitionGuid	= viewDefinitionGuid_;
		visibility			= visibility_;
		showSorted			= showSorted_;
		showFiltered		= showFiltered_;
		showGraphicsLinks	= showGraphicsLinks_;
		showSorted_Setting = showSorted_Setting_;
		showDocExplorerLinks    = showDocExplorerLinks_;
		showFiltered_Setting    = showFiltered_Setting_;
		showDocExplorer_Setting = showDocExplorer_Setting_;
		isDefault          = isDefault_;
		showPictures = showPictures_;
		showChangeBars = showChangeBars_;
		showDeletedObjects = showDeletedObjects_;
		showLevel = showLevel_;
		showOutlining = showOutlining_;
		showGraphicsMode = showGraphicsMode_;
		compressedNodes = compressedNodes_;
		partial = false;
		uri = uri_;
	}
	
	/**
	 * Creates a view definition data object.
	 * @param viewName_ name of the view
	 * @param viewDescription_ description of the view
	 * @param viewDefinitionGuid_
	 * @param visibility_
	 * @param showSorted_
	 * @param showFiltered_
	 * @param showGraphicsLinks_
	 * @param showSorted_Setting_
	 * @param showDocExplorerLinks_
	 * @param showFiltered_Setting_
	 * @param showDocExplorer_Setting_
	 * @param isDefault_
	 * @param showPictures_
	 * @param showChangeBars_
	 * @param showDeletedObjects_
	 * @param showLevel_
	 * @param showOutlining_
	 * @param showGraphicsMode_
	 * @param compressedNodes_
	 * @param partial_
	 * @param uri_
	 */	
	public ViewDefinitionImpl(String viewName_ , String viewDescription_ , Guid viewDefinitionGuid_ , 
			String visibility_ , boolean showSorted_ , boolean showFiltered_ , boolean showGraphicsLinks_ ,
			boolean showSorted_Setting_ , boolean showDocExplorerLinks_ , boolean showFiltered_Setting_ ,
			boolean showDocExplorer_Setting_ , boolean isDefault_, boolean showPictures_, boolean showChangeBars_, 
			boolean showDeletedObjects_, int showLevel_ , boolean showOutlining_ , boolean showGraphicsMode_, 
			List<Guid> compressedNodes_, boolean partial_, String uri_ )
	{
		// Same as the first constructor, except that the partial flag comes from the caller.
		viewName			= viewName_;
		viewDescription		= viewDescription_;
		viewDefinitionGuid	= viewDefinitionGuid_;
		visibility			= visibility_;
		showSorted			= showSorted_;
		showFiltered		= showFiltered_;
		showGraphicsLinks	= showGraphicsLinks_;
		showSorted_Setting = showSorted_Setting_;
		showDocExplorerLinks    = showDocExplorerLinks_;
		showFiltered_Setting    = showFiltered_Setting_;
		showDocExplorer_Setting = showDocExplorer_Setting_;
		isDefault          = isDefault_;
		showPictures = showPictures_;
		showChangeBars = showChangeBars_;
		showDeletedObjects = showDeletedObjects_;
		showLevel = showLevel_;
		showOutlining = showOutlining_;
		showGraphicsMode = showGraphicsMode_;
		compressedNodes = compressedNodes_;
		partial = partial_;
		uri = uri_;
	}
	
	/**
	 * Sets the columns for this view definition.
	 * @param columns
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition.Column
	 */
	public void setColumns(List<Column> columns)
	{
		// Stores the caller's list by reference; it may be null.
		this.columns = columns;
	}
	
	/**
	 * @see com.torlavex.festival.generalservices.identity.IdentifiableObject#getViewGuid()
	 */
	public Guid getViewGuid() 
	{
		return viewDefinitionGuid;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#getViewName()
	 */
	public String getViewName() 
	{
		return viewName;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#getViewDescription()
	 */
	public String getViewDescription()
	{
		return viewDescription;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#getVisibility()
	 */
	public String getVisibility()
	{
		return visibility;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#isDefault()
	 */
	public boolean isDefault()
	{
		return isDefault;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showDocExplorerLinks()
	 */
	public boolean showDocExplorerLinks()
	{
		return showDocExplorerLinks;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showDocExplorer_Setting()
	 */
	public boolean showDocExplorer_Setting()
	{
		return showDocExplorer_Setting;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showFiltered()
	 */
	public boolean showFiltered()
	{
		return showFiltered;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showFiltered_Setting()
	 */
	public boolean showFiltered_Setting()
	{
		return showFiltered_Setting;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showGraphicsLinks()
	 */
	public boolean showGraphicsLinks()
	{
		return showGraphicsLinks;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showSorted()
	 */
	public boolean showSorted()
	{
		return showSorted;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.ViewDefinition#showSorted_Setting()
	 */
	public boolean showSorted_Setting()
	{
		return showSorted_Setting;
	}
	
	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#getColumns()
	 */
	public List<Column> getColumns()
	{
		// Returns null until setColumns has been called.
		return columns;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#showPictures()
	 */
	public boolean showPictures() 
	{
		return showPictures;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#showChangeBars()
	 */
	public boolean showChangeBars()
	{
		return showChangeBars;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#showLevel()
	 */
	public int showLevel()
	{
		return showLevel;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#showOutlining()
	 */
	public boolean showOutlining()
	{
		return showOutlining;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#showGraphicsMode()
	 */
	public boolean showGraphicsMode()
	{
		return showGraphicsMode;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#showDeletedObjects()
	 */
	public boolean showDeletedObjects() 
	{
		return showDeletedObjects;
	}

	/**
	 * @see com.torlavex.festival.rmservices.vo.view.DocumentViewDefinition#getCompressedNodes()
	 */
	public List<Guid> getCompressedNodes() 
	{
		return compressedNodes;
	}
	
	/**
	 * String description.
	 */
	public String toString()
	{
		// The fields are joined with ", " in a fixed order. viewDescription and uri are not
		// included, and partial is added before the compressed nodes.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append( viewName);
		buffer.append( ", ");
		buffer.append( viewDefinitionGuid );
		buffer.append( ", ");
		buffer.append( visibility);
		buffer.append( ", ");
		buffer.append( showSorted );
		buffer.append( ", ");
		buffer.append( showFiltered);
		buffer.append( ", ");
		buffer.append( showGraphicsLinks );
		buffer.append( ", ");
		buffer.append( showSorted_Setting);
		buffer.append( ", ");
		buffer.append( showDocExplorerLinks );
		buffer.append( ", ");
		buffer.append( showFiltered_Setting);
		buffer.append( ", ");
		buffer.append( showDocExplorer_Setting );
		buffer.append( ", ");
		buffer.append( isDefault);
		buffer.append( ", ");
		buffer.append( columns);
		buffer.append( ", ");
		buffer.append( showPictures);
		buffer.append( ", ");
		buffer.append( showChangeBars);
		buffer.append( ", ");
		buffer.append( showDeletedObjects);
		buffer.append( ", ");
		buffer.append( showLevel);
		buffer.append( ", ");
		buffer.append( showOutlining);
		buffer.append( ", ");
		buffer.append( showGraphicsMode);
		buffer.append( ", ");
		
		buffer.append( partial);
		buffer.append( ", ");
		
		buffer.append( "{");
		// A null compressed-node list prints as an empty "{}". Every node is followed by a comma,
		// so a single node gives "{g,}".
		if (null != getCompressedNodes())
		{
			for( Guid compressed : getCompressedNodes())
			{
				buffer.append( compressed);buffer.append(",");
			}
		}
		buffer.append( "}");
		
		return buffer.toString();
	}
	
	/**
	 * Retrieve the partial information. This indicates 
	 * if the view definition only is partial or not. Partial means
	 * containing only basic information.
	 * @return if it only contains basic info then
	 * true otherwise false.
	 */
	public boolean isPartial()
	{
		return partial;
	}
	
	/**
	 * Retrieve the URI from where the view definition
	 * was extracted. 
	 * @return the URI.
	 */
	public String getUri()
	{
		return uri;
	}
}
