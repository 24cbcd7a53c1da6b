/*
 * Records adding a child guid next to a reference guid instead of at a numeric index, with the
 * RelativePlacement telling on which side; it is always an add.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.RelativePlacement;

public class ChildListRelativeModification extends ChildListModification {
    private final RelativePlacement relativePlacement;
    private final Guid referenceObject;
    
    public ChildListRelativeModification(Guid childGuid, Guid referenceObject, RelativePlacement relativePlacement) { 
        super(childGuid, true);
        this.referenceObject = referenceObject;
        this.relativePlacement = relativePlacement;
    }
    
    public Guid getReferenceObject() {
        return referenceObject;
    }
    
    public RelativePlacement getRelativePlacement() {
        return relativePlacement;
    }
    
    @Override
    public String toString() {
        // Prints the add branch as {Add, relative:<placement> <reference>, guid:<child>}, using
        // each value's own toString.
        return "{"+(isAdd?"Add, relative:"+relativePlacement+" "+referenceObject:"Remove")+", guid:"+getChildGuid().toString()+"}";
    }
}
