package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Declares a link as a hierarchy object that joins a source and a target object, each reachable as
 * an object or by guid, with a link-module name and URI, an echo flag and deletion.
 */
public interface Link extends HierarchyObject {
	
	HierarchyObject getSource();
	
	HierarchyObject getTarget();
	
	/**
	 * Takes one end of the link and returns the other end.
	 */
	HierarchyObject getOpposite(HierarchyObject source);
	
	public Guid getOppositeGuid(Guid source);
	
	public void setSourceGuid(Guid sourceGuid);
	
	public void setTargetGuid(Guid targetGuid);
	
	public void setLinkModuleUri(String mLink) ;
	
	public void setLinkModuleName (String mName);

	public Guid getSourceGuid();
	
	public Guid getTargetGuid();
	
	public String getLinkModuleUri();
	
	public String getLinkModuleName();

	public boolean isEcho();

	public void delete();


}
