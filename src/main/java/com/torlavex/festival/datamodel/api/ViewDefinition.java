/*
 * Declares a named view with its description, Guid, visibility, display flags, ordered columns,
 * compressed nodes, show level, URL, URI, and ACL URL plus hash. Two methods take a List of
 * attribute Guids and return void, so that list is their only way to pass names back.
 */
package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Identifiable;

import java.util.List;

public interface ViewDefinition extends Identifiable
{
	/**
	 * A field in an interface is implicitly public, static and final, so every implementation
	 * shares this one value.
	 */
	final String  MAIN_COLUMN_DEFAULT_TITLE = "";
	public String getViewName();
	public String getViewDescription();
	public void setViewDescription(String description);
	public Guid getGuid();
	
	public String getVisibility();	 			
	public boolean showSorted();
	public boolean showFiltered();
	public boolean showGraphicsLinks();
	public boolean showSorted_Setting();
	public boolean showDocExplorerLinks();
	public boolean showFiltered_Setting();
	public boolean showDocExplorer_Setting();
	public boolean isDefault();
	
	public List<Column> getColumns();
	public void add(Column viewColumn);

	public List<Guid> getCompressedNodes();
	public boolean isShowGraphicsMode();
	public boolean isShowOutlining(); 
	public int getShowLevel(); 
	public boolean isShowChangeBars();  
	public boolean isShowPictures();  
	public boolean showDeleted();
	public void getLayoutDXLAttrubiteNames(List<Guid> attrGuids);
	// get the local path (the segment of the url starting at '/resources')
	public String getUrl();
	public void setUrl(String url);
	public String getUri();
	public void setUri(String uri);
	public String getAclResourceUrl();
	public void setAclResourceUrl(String uri);
	public void setAclHash(String hash);
	public String getAclHash();
	public boolean isPartial();
	public boolean getIndentMainColumn();
	public void getDXLAttributeNames(Document _document, List<Guid> attrGuids);
	 
}
