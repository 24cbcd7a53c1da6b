package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.impl.ExternalLinkProviderGroup;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator for the <code>ExternalLinkProviderGroup</code> class. Compares 
 * based on name.
 *
 */
public class ExternalLinkProviderGroupComparator implements Comparator<ExternalLinkProviderGroup>
{
    private Collator collator;

    /**
     * Constructor.
     * @param locale the locale used for comparison.
     */
    public ExternalLinkProviderGroupComparator(
        Locale locale)
    {
        // Sorting depends on the locale passed in.
        collator = Collator.getInstance(locale);
        // SECONDARY strength treats case differences as equal but keeps accents distinct, so names
        // differing only in case compare as 0.
        collator.setStrength(Collator.SECONDARY); 
    }

    /**
     * Compares two <code>ExternalLinkProviderGroup</code> instances.
     * 
     * @param group1 the first instance to compare.
     * @param group2 the second instance to compare.
     * @return > 0 if group1 > group2, 0 if group1 == group2, < 0 if
     * group1 < group2.
     */
    public int compare(ExternalLinkProviderGroup group1, ExternalLinkProviderGroup group2)
    {
        // A group with a null name is not handled here and will fail inside the collator.
        return collator.compare(group1.getName(), group2.getName());        
    }

}
