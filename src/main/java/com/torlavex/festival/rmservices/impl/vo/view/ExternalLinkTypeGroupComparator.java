package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.rmservices.impl.ExternalLinkTypeGroup;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator for the <code>ExternalLinkTypeGroup</code> class. Compares 
 * based on name.
 *
 */
public class ExternalLinkTypeGroupComparator implements Comparator<ExternalLinkTypeGroup>
{
    private Collator collator;

    /**
     * Constructor.
     * @param locale the locale used for comparison.
     */
    public ExternalLinkTypeGroupComparator(
        Locale locale)
    {
        // SECONDARY strength ignores case differences but keeps accent differences.
        collator = Collator.getInstance(locale);
        collator.setStrength(Collator.SECONDARY); 
    }

    /**
     * Compares two <code>ExternalLinkTypeGroup</code> instances.
     * 
     * @param group1 the first instance to compare.
     * @param group2 the second instance to compare.
     * @return > 0 if group1 > group2, 0 if group1 == group2, < 0 if
     * group1 < group2.
     */
    public int compare(ExternalLinkTypeGroup group1, ExternalLinkTypeGroup group2)
    {
        // Names that differ only in case compare as equal.
        return collator.compare(group1.getName(), group2.getName());        
    }

}
