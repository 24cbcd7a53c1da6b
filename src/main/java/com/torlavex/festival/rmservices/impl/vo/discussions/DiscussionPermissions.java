package com.torlavex.festival.rmservices.impl.vo.discussions;

/**
 * Permission holder class for <code>DiscussionsManager</code>. Holds flags for
 * each type of operation that can be performed.
 *
 */
public class DiscussionPermissions
{
    /**
     * The three flags are final and are read only through their getters.
     */
    private final boolean readable;
    private final boolean creatable;
    private final boolean removable;

    /**
     * Constructor.
     * @param readable flag indicating whether the operation is readable.
     * @param creatable flag indicating whether a <code>Discussion</code> can
     * be created.
     * @param removable flag indicating whether a <code>Discussion</code> can
     * be removed.
     */
    public DiscussionPermissions(
        boolean readable,     
        boolean creatable, 
        boolean removable)
    {
        // The flags are independent, so no combination of them is rejected.
        this.readable = readable; 
        this.creatable = creatable;  
        this.removable = removable;
    }

    /**
     * Fetches the readable flag. 
     * @return a flag indicating whether the view is readable.
     */
    public boolean isReadable()
    {
        return readable;
    }

    /**
     * Fetches the creatable flag.
     * @return a flag indicating whether a <code>Discussion</code> can be 
     * created.
     */
    public boolean isCreatable()
    {
        return creatable;
    }

    /**
     * Fetches the removable flag.
     * @return a flag indicating whether a <code>Discussion</code> can be 
     * removed.
     */
    public boolean isRemovable()
    {
        return removable;
    }
}
