package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.rmservices.impl.ViewIdRestorer;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

/**
 * Implementation of the AppliedViewId interface.
 *
 */
public class AppliedViewIdImpl implements AppliedViewId, ViewIdRestorer
{   
    /**
     * The state string written by getState starts with the class name, then the document guid,
     * then the view guid, all joined by '@'.
     */
    public static final long serialVersionUID = 1L;    
    private Guid viewGuid;
    private Guid documentGuid;
    
    public AppliedViewIdImpl(
    		Guid viewGuid,
    		Guid documentId)
    {
    	this.viewGuid = viewGuid;
    	this.documentGuid = documentId;
    }

    /**
     * Constructor.
     */
    public AppliedViewIdImpl()
    {
    }

    /**
     * Fetches the document.
     * @return the document that this view is applied to.
     */
    public Guid getDocument()
    {
        return documentGuid;
    }

    /**
     * Fetches the view.
     * @return the view.
     */
    public Guid getView()
    {
        return viewGuid;
    }

    /**
     * Sets the document.
     * @param documentGuid the document that this view is applied to.
     */
    public void setDocument(Guid documentGuid)
    {
        this.documentGuid = documentGuid;
    }

    /**
     * Sets the view.
     * @param viewGuid the view.
     */
    public void setView(Guid viewGuid)
    {
        this.viewGuid = viewGuid;
    }
    
    /**
     * Fetches the serialised view ID object.
     */
    public String getState()
    {        
        // Example: "<class>@<docGuid>@<viewGuid>"; a null field leaves an empty slot, such as
        // "<class>@@<viewGuid>".
        StringBuffer state = new StringBuffer();

        state.append(this.getClass().getCanonicalName());
        // Fields are separated by '@'.
        state.append("@");

        if(null != this.getDocument())
        {
            state.append(this.getDocument().toString());
        }
        state.append("@");
        if(null != this.getView())
        {
            state.append(this.getView().toString());
        }

        return state.toString();
    }
    
    /**
     * Sets the serialised view ID object.
     */
    public void setState(String serialisedState)
    {
        // Fields are separated by '@'.
        String[] stateValues = serialisedState.split("@");
        
        String docGuidString = stateValues[0];
        this.setDocument(GuidFactory.makeGuid(docGuidString));

        // The view is set only when a second field exists; String.split drops trailing empty
        // fields, so "x@" gives one field.
        if(stateValues.length > 1)
        {
            String viewGuidString = stateValues[1];
            this.setView(GuidFactory.makeGuid(viewGuidString));
        }
    }
    
    /**
     * Null guids are shown as empty brackets rather than "null".
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("Document=[" + (documentGuid==null?"":documentGuid) + "], ");
        buf.append("View=[" + (viewGuid==null?"":viewGuid) + "]");
        return buf.toString();
    }
}
