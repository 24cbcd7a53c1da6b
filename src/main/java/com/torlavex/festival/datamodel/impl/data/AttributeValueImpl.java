package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;

/**
 * An abstraction of the server Drml values.
 * 
 * The string form of the Drml value is cached and converted for display on demand.
 *
 */
public class AttributeValueImpl implements AttributeValue
{
    
    /**
     * Lazily filled from drmlValue.toString() and reset to null whenever drmlValue is replaced, so
     * it never holds a stale string.
     */
    private String drmlStringValue;
    private DrmlValue drmlValue;
    private boolean undefined; 
    /**
     * Holds either the cached display conversion of the server value or, in DISPLAY_CHANGED, the
     * user's raw unconverted text.
     */
    private String displayValue;
    private State state;
    private UserPermissions userPermissions;
    
    private enum State
    {
        EMPTY,          // Value is empty - required because null is not sufficient 
                        // to describe all possible states.
        SERVER_SET,     // Value was set from the server.
        DISPLAY_SET,    // Display value was retrieved from the server.
        DISPLAY_CHANGED, // Display value was modified locally
        DEFERRED        // Loaded from store only by reference.
    }

    /** Creates a new AttributeValue object
     * @param userPermissions permissions deciding whether the value may be modified
     */   
    public AttributeValueImpl(UserPermissions userPermissions)
    {
        // clear() runs before permissions are assigned; it touches no permissions, so the order
        // only matters if clear() starts checking them.
        clear();
        this.userPermissions = userPermissions;
    }

    @Override
    public void clear()
    {
        displayValue = null;
        state = State.EMPTY;  
        undefined = false;
        drmlValue = DrmlValueImpl.EMPTY_DRML;
        drmlStringValue = null;
    }

    @Override
    public String getDisplayValue(AttributeDefinition ad)
    {
        // convert value to unit
        if(isChanged())
        {
            // return unmodified value 
            return displayValue; // not converted
        }
        else
        {
            // A null string form yields "" and skips conversion, so convertToDisplay is never
            // called with null.
            if(concreteValToString() == null)
            {
                return ""; 
            }
            // Value can be converted for display only at this point:
            if(displayValue == null)
            {
                // Conversion happens at most once per server value; setValue resets displayValue
                // so the next call converts again.
                InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
                displayValue = iad.convertToDisplay(concreteValToString()); // format and convert
            }        
            return displayValue;
        }        
    }

    @Override
    public String getServerPlainValue(AttributeDefinition ad)
    {
        // The undefined flag takes precedence over both server and locally changed values.
        if(isUndefined())
        {
            return "";
        }
        else if(!isChanged())
        {
            return concreteValToString();
        }
        else
        {
            // A locally changed value is converted back to server units only here, at the point
            // the value is read for sending.
            InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
            return iad.convertToServer(displayValue);
        }
    }
    
    /**
     * Set the Display value for the attribute. 
     * A flag is set so that unit conversion will be done at the time of 
     * serialization. 
     * @throws DataModelException if the attribute value is in a read-only object
     */
    @Override
    public void setDisplayValue(AttributeDefinition ad, String dV)
    {
        // Permissions are checked before validation, so a read-only value reports NOT_MODIFIABLE
        // even for invalid input.
        if ( !userPermissions.isModifiable() )
        {        	
        	throw new DataModelException(DataModelException.Reason.NOT_MODIFIABLE, ad.getGuid());
        }
        ad.validateDisplay(dV);  // throws exception if not
        displayValue = dV;
        state = State.DISPLAY_CHANGED;
    }

    /**
     * Unlike the overload above, this neither validates the text nor knows the attribute, so the
     * exception carries a placeholder instead of a guid.
     */
    @Override
    public void setDisplayValue(String dV)
    {
        if ( !userPermissions.isModifiable() )
        {        	
        	throw new DataModelException(DataModelException.Reason.NOT_MODIFIABLE, "ATTRIBUTE DEFINITION NOT SPECIFIED");
        }
        displayValue = dV;
        state = State.DISPLAY_CHANGED;
    }

    @Override
    public boolean isBlank()
    {
        if(isChanged())
        {
            // A changed value with null text counts as not blank; only an empty string is blank.
            return (displayValue != null && displayValue.length() == 0);
        }
        else
        {
            return concreteValToString() != null && concreteValToString().length() == 0;
        }
    }
    
    @Override
    public boolean isDefined()
    {
        return !undefined;
    }

    // Not part of the API
    public boolean isUndefined()
    {
        return undefined;
    }
    public boolean isChanged()
    {
        return state == State.DISPLAY_CHANGED;
    }

    @Override
    public String toString()
    {
        return concreteValToString() == null ? "" : concreteValToString();
    }

    /**
     * Set a DrmlValue on this attribute. This DrmlValue is assumed 
     * to have come from the server and has therefore not been changed
     * by the user.
     * @param drmlValue
     */
    @Override
    public void setValue(DrmlValue drmlValue)
    {
        // Marks the value as unchanged by the user, which discards any pending local edit in
        // displayValue.
        this.drmlValue = drmlValue;
        drmlStringValue = null;
        displayValue = null;
        state = State.SERVER_SET;
    }

    public void setUndefined(boolean undefined)
    {
        // Independent of state: clear() and setValue() do not reset this flag except clear()
        // setting it false.
        this.undefined = undefined;
    }
    
    @Override
    public DrmlValue getValue()
    {
        return drmlValue;    
    }

    private String concreteValToString()
    {
        if(null == drmlStringValue && null != drmlValue)
        {
            drmlStringValue = drmlValue.toString();
        }
        return drmlStringValue;
    }
    
    @Override
    public UserPermissions getUserPermissions()
    {
        return userPermissions;
    }
    
    public void setDeferred()
    {
        // Replaces any other state, including DISPLAY_CHANGED, so a pending local edit stops being
        // reported by isChanged().
        state = State.DEFERRED;
    }
    
    @Override
    public boolean isDeferred()
    {
        return state == State.DEFERRED;
    }
}
