package com.torlavex.festival.datamodel.impl.typesystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Records which values a specialized attribute definition overrides (one bit per
 * AttributeDefinitionImp.SpecializedValue index) and which enumeration indexes the specialization
 * removed or added.
 */
class SpecializationAccountant implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One bit per SpecializedValue index. Indexes must stay below 64, since a long shift uses only
     * the low six bits and index 64 would share bit 0.
     */
    private long flags;
    private final List<Integer> removedIndexList = new ArrayList<Integer>();
    private final List<Integer> addedIndexList = new ArrayList<Integer>();

    SpecializationAccountant()
    {
    }

    boolean isSpecialized(AttributeDefinitionImp.SpecializedValue value)
    {
        return (flags & (1L << value.getIndex())) != 0;
    }

    void setSpecialized(AttributeDefinitionImp.SpecializedValue value, boolean specialized)
    {
        if (specialized)
        {
            flags |= 1L << value.getIndex();
        }
        else
        {
            flags &= ~(1L << value.getIndex());
        }
    }

    /**
     * An index removed after being added only cancels the addition, and the other way round.
     */
    void addRemovedIndex(Integer index)
    {
        // remove(Object) takes the Integer by value, not by position. Adding 3 then removing 3
        // leaves both lists empty; removing 3 twice records it once.
        if (!addedIndexList.remove(index) && !removedIndexList.contains(index))
        {
            removedIndexList.add(index);
        }
    }

    void addAddedIndex(Integer index)
    {
        if (!removedIndexList.remove(index) && !addedIndexList.contains(index))
        {
            addedIndexList.add(index);
        }
    }

    List<Integer> getRemovedIndexList()
    {
        return removedIndexList;
    }

    List<Integer> getAddedIndexList()
    {
        return addedIndexList;
    }

    /**
     * Clears the flags and both index lists.
     */
    void clear()
    {
        flags = 0;
        removedIndexList.clear();
        addedIndexList.clear();
    }
}
