package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.rmservices.impl.ViewIdRestorer;
import com.torlavex.festival.rmservices.vo.view.AppliedViewId;

/**
 * Implementation of the <code>AppliedViewId</code> interface for child list 
 * views.
 *
 */
public class ChildListAppliedViewIdImpl implements AppliedViewId, ViewIdRestorer
{   
    private static final long serialVersionUID = 1L;
    private Guid parent;
    
    public ChildListAppliedViewIdImpl(Guid parentGuid)
    {
        this.parent = parentGuid;
    }

    /**
     * Constructor.
     */
    public ChildListAppliedViewIdImpl()
    {
    }

    /**
     * Fetches the parent.
     * @return the parent that this view is applied to.
     */
    public Guid getParent()
    {
        return parent;
    }

    /**
     * Sets the parent.
     * @param parentGuid the parent that this view is applied to.
     */
    public void setParent(Guid parentGuid)
    {
        this.parent = parentGuid;
    }

    /**
     * Fetches the serialised view ID object.
     */
    public String getState()
    {        
        StringBuffer state = new StringBuffer();

        // The state string is the class name, then '@', then the parent guid, or nothing when the
        // parent is null.
        state.append(this.getClass().getCanonicalName());
        // Fields are separated by '@'.
        state.append("@");

        if(null != this.getParent())
        {
            state.append(this.getParent().toString());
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
        
        String parentGuidString = stateValues[0];
        this.setParent(GuidFactory.makeGuid(parentGuidString));
    }

}
