package com.torlavex.festival.datamodel.impl.typesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Specialization flags are independent bits, and an enumeration index added then removed (or
 * the reverse) leaves no trace.
 */
public class SpecializationAccountantTest
{
    @Test
    public void flagsAndIndexChangesAreTrackedAndCancelOut()
    {
        SpecializationAccountant accountant = new SpecializationAccountant();
        accountant.setSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT, true);
        accountant.setSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION, true);
        accountant.setSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT, false);
        assertFalse(accountant.isSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT));
        assertTrue(accountant.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION));

        accountant.addRemovedIndex(1);
        accountant.addAddedIndex(4);
        accountant.addAddedIndex(1);
        accountant.addRemovedIndex(4);
        accountant.addRemovedIndex(3);
        accountant.addRemovedIndex(3);
        assertEquals(List.of(3), accountant.getRemovedIndexList());
        assertTrue(accountant.getAddedIndexList().isEmpty());

        accountant.clear();
        assertFalse(accountant.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION));
        assertTrue(accountant.getRemovedIndexList().isEmpty());
    }
}
