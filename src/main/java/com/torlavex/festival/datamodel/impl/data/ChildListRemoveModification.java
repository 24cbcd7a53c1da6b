package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.concurrency.ImmutableByConvention;
import com.torlavex.festival.generalservices.identity.Guid;

/**
 * An immutable class representing the removal of a childGuid
 *
 */
@ImmutableByConvention
public class ChildListRemoveModification extends ChildListModification {
    /**
     * Always sets isAdd to false, so isRemove() is true.
     */
    public ChildListRemoveModification(Guid childGuid) {
        super(childGuid, false);
    }
}
