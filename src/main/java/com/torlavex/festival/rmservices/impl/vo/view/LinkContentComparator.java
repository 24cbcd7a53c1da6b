/*
 * Orders LinkContent values of one concrete class, comparing names with a Collator at SECONDARY
 * strength so that case alone does not separate two names. Internal links sort by document name,
 * then by document guid text, then by direction in reverse enum order, then by the absolute number
 * of the object at the far end of the link. External links sort by description, then by reversed
 * direction. Null arguments or arguments of different classes raise an InternalException, and any
 * other LinkContent class compares as equal.
 */
package com.torlavex.festival.rmservices.impl.vo.view;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.rmservices.vo.core.ExternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.InternalLinkContent;
import com.torlavex.festival.rmservices.vo.core.LinkContent;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * A <code>Comparator</code> that can be used to compare two <code>LinkContent</code> objects of the same type.  
 *
 */
public class LinkContentComparator implements Comparator<LinkContent>
{
    private Collator collator;

    /**
     * Constructor.
     */
    public LinkContentComparator()
    {
        // With no locale given, the collator uses the default locale's rules.
        collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY); 
    }
    
    /**
     * Constructor.
     * @param locale the locale used for comparison.
     */
    public LinkContentComparator(
        Locale locale)
    {
        collator = Collator.getInstance(locale);
        collator.setStrength(Collator.SECONDARY); 
    }

    /**
     * Compares two <code>LinkContent</code> instances.
     * 
     * @param link1 the first instance to compare.
     * @param link2 the second instance to compare.
     * @return >0 if link1 > link2, 0 if link1 == link2, <0 if
     * link1 < link2.
     */
    public int compare(LinkContent link1, LinkContent link2)
    {        
        if(null==link1 || null==link2)
        {
            throw new InternalException(
                InternalException.Reason.CODE_INVARIANT_VIOLATION,
                "Cannot compare null LinkContent");
        }

        // Because both runtime classes must match, link2 can always be cast to the same type as
        // link1 in the branches below.
        if(link1.getClass() != link2.getClass())
        {
            throw new InternalException(
                InternalException.Reason.CODE_INVARIANT_VIOLATION,
                "Cannot compare Different LinkContent");
        }

        int result = 0;

        if(link1 instanceof InternalLinkContent)
        {
            InternalLinkContent compareLink1 = (InternalLinkContent) link1;
            InternalLinkContent compareLink2 = (InternalLinkContent) link2;

            // Document Name
            result = collator.compare(compareLink1.getDocumentName(), compareLink2.getDocumentName());
            if (result != 0) 
                return result;
        
            // Document guid (compare as strings).
            String documentGuidStr1 = compareLink1.getDocumentGuid().toString();
            String documentGuidStr2 = compareLink2.getDocumentGuid().toString();
            // Guid strings are compared by char code rather than by the collator, which gives a
            // locale-independent tie-break between documents with equal names.
            result = documentGuidStr1.compareTo(documentGuidStr2);
            if (result != 0) 
                return result;
            
            // Direction (reverse enum order)
            if(compareLink1.getDirection() != compareLink2.getDirection())
                return compareLink2.getDirection().compareTo(compareLink1.getDirection());
            
            // Absolute number of the object at the other end of each link.
            GuidHelper helper = GuidFactory.getGuidTypeHelper(compareLink1.getDocumentGuid());
            // The helper comes from link1's document guid and is reused for link2. This is
            // consistent because the check above has already shown that both document guids are
            // equal as strings.
            Guid linkGuid = compareLink1.getLinkGuid();
                        
            // For an IN link the far end is the link source, and otherwise it is the target. The
            // value taken is that object's absolute number.
            int absno1 = compareLink1.getDirection() == LinkContent.Direction.IN
                                 ? helper.getLinkSourceAbsoluteNumber(linkGuid)
                                 : helper.getLinkTargetAbsoluteNumber(linkGuid);
            
            linkGuid = compareLink2.getLinkGuid();                    
            
            // Testing link1's direction here is the same as testing link2's, because the method
            // has already returned when the directions differ.
            int absno2 = compareLink1.getDirection() == LinkContent.Direction.IN
                                 ? helper.getLinkSourceAbsoluteNumber(linkGuid)
                                 : helper.getLinkTargetAbsoluteNumber(linkGuid);

            // The difference gives the order directly: absolute numbers 7 and 3 yield 4, which
            // puts link2 first.
            result = absno1 - absno2;                          
        }

        else if(link1 instanceof ExternalLinkContent)
        {
            ExternalLinkContent compareLink1 = (ExternalLinkContent) link1;
            ExternalLinkContent compareLink2 = (ExternalLinkContent) link2;

            // Description
            if (!compareLink1.getDescription().equals(compareLink2.getDescription()))
            {
                // This branch runs only when the descriptions differ as exact strings. The
                // collator can still return 0 at SECONDARY strength, for example when they differ
                // only in case, and direction is then not checked.
                result = collator.compare(compareLink1.getDescription(), compareLink2.getDescription());
            }
            // Direction
            else
            {                
                if(!compareLink1.getDirection().equals(compareLink2.getDirection()))
                    result = compareLink2.getDirection().compareTo(compareLink1.getDirection());

                else
                    result = 0;
            }
        }

        // The result stays 0 when link1 is neither an InternalLinkContent nor an
        // ExternalLinkContent.
        return result;
    }

}
