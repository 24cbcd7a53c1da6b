package com.torlavex.festival.globalisation;

import org.springframework.context.HierarchicalMessageSource;
import org.springframework.context.MessageSource;

/**
 * Helpers for working with the application's message sources.
 */
public final class GlobalisationUtils
{
    private GlobalisationUtils()
    {
    }

    /**
     * Finds the {@link FestivalMessageSource} in a message source: the source itself, or the
     * nearest one up its chain of parent message sources (Spring wraps the configured source in a
     * delegating source whose parent it is).
     *
     * @param messageSource the injected message source; null gives null
     * @return the festival message source found
     * @throws IllegalArgumentException if neither the source nor any of its parents is one
     */
    public static FestivalMessageSource findFestivalMessageSource(final MessageSource messageSource)
    {
        MessageSource current = messageSource;
        while(current != null)
        {
            if(current instanceof FestivalMessageSource)
            {
                return (FestivalMessageSource)current;
            }
            // A source that is not hierarchical has no parent to follow, so the search stops
            // there.
            if(!(current instanceof HierarchicalMessageSource))
            {
                break;
            }
            // A null parent ends the loop.
            current = ((HierarchicalMessageSource)current).getParentMessageSource();
        }

        // Only a null argument yields null. A non-null source whose chain holds no festival source
        // throws instead, even when it is a delegating source with no parent.
        if(messageSource == null)
        {
            return null;
        }
        throw new IllegalArgumentException("No FestivalMessageSource found in message source " + messageSource);
    }
}
