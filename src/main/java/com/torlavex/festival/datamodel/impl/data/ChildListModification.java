package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * Abstract representation of a childlist modification that can either be 
 * ChildListAdd or ChildListRemove. Both have a specific childGuid, but there
 * the add will have either a Absolute (by index) or a Relative (relative to 
 * a specific reference guid) placement.
 *
 */
@ImmutableByConvention
public abstract class ChildListModification {
    /**
     * Not final, because subclasses may replace it through setChildGuid despite the immutability
     * convention.
     */
    private Guid childGuid;
    
    // Creates a remove modification
    ChildListModification(Guid childGuid) {
        this.childGuid = childGuid;
        this.isAdd = false;
    }
    
    protected ChildListModification(Guid childGuid, boolean isAdd) {
        this.childGuid = childGuid;
        this.isAdd = isAdd;
    }
        
    public final Guid getChildGuid() {
        return childGuid;
    }
    
    protected void setChildGuid(Guid childGuid) {
        this.childGuid = childGuid;
    }
    
    /**
     * Fixed at construction; true for the absolute and relative subclasses, false for removals.
     */
    protected final boolean isAdd;
    
    /** if not isRemove, isAdd */
    public final boolean isAdd() {
        return isAdd;
    }

    /** if not isAdd, isRemove */
    public final boolean isRemove() {
        return !isAdd;
    }
}
