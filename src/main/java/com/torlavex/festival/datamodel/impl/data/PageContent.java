/*
 * Mutable carrier for one page of view content: the view content elements, the child hierarchy
 * objects, a start and a target index, and a filter guid, all set and read through plain
 * accessors.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * A class consisting of a list of ViewContentElements, along with the list 
 * of HierarchyObject, start and target index and a filter guid.
 */
public class PageContent {    
    
    /**
     * Starts as an empty list, while childNodes starts null, so reading child nodes before
     * setChildNodes gives null.
     */
    private List<ViewContentElement>  objectViewInfo = new ArrayList<ViewContentElement>();
    private List<HierarchyObject> childNodes = null;
    /**
     * Both indexes default to 0 until set.
     */
    private int startIndex = 0;
    private int targetIndex = 0;
    private Guid filterGuid;
    
    public PageContent() { 
    }

    public void setObjectViewInfo(List<ViewContentElement> objectViewInfo) { 
        // Stores the list reference as given, so a null argument replaces the initial empty list.
        this.objectViewInfo = objectViewInfo;
    }
    public void setChildNodes(List<HierarchyObject> hoList) { 
        this.childNodes = hoList;
    }
    public void setStartIndex(int index) { 
        this.startIndex = index;
    }
    
    public void setTargetIndex(int index) { 
        this.targetIndex = index;
    }
    
    public List<ViewContentElement> getObjectViewInfo()  { return objectViewInfo; }
    public List<HierarchyObject> getChildNodes()  { return childNodes; }
    public int getStartIndex()  { return startIndex; }
    public int getTargetIndex()  { return targetIndex; }

	public void setFilterGuid(Guid filterGuid) 
	{
		this.filterGuid = filterGuid;

	}

	public Guid getFilterGuid() 
	{		
		return filterGuid;
	}
}
