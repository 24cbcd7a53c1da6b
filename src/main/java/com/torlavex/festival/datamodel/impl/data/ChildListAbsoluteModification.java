/*
 * Records adding a child guid to a child list at a numeric index; the constructor always passes
 * true for the add flag.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.generalservices.identity.Guid;

public final class ChildListAbsoluteModification extends ChildListModification { 
    final int index;
    ChildListAbsoluteModification(Guid childGuid, int index) {
        super(childGuid, true);
        this.index = index;
    }
    
    public final int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "{"+(isAdd?"Add, index:"+index:"Remove")+", guid:"+getChildGuid().toString()+"}";
    }
}
