package com.torlavex.festival.rmservices.vo.view;

import com.torlavex.festival.generalservices.identity.Guid;

/**
 * A consecutive part of a view, e.g. the objects around one that was created, moved or deleted.
 */
public interface ViewFragment extends ViewInformation, Iterable<ViewElement>
{
    /**
     * @return true if the given object is the first one of the whole view
     */
    public boolean isFirstInView(Guid referenceGuid);

    /**
     * @return true if the given object is the last one of the whole view
     */
    public boolean isLastInView(Guid referenceGuid);

    /**
     * @return the element after the given object in this fragment, or null
     */
    public ViewElement getAfter(Guid referenceGuid);

    /**
     * @return the element before the given object in this fragment, or null
     */
    public ViewElement getBefore(Guid referenceGuid);

    /**
     * First element of this fragment; it need not be first in the whole view, which isFirstInView
     * tells.
     */
    public ViewElement getFirst();

    /**
     * Last element of this fragment; it need not be last in the whole view, which isLastInView
     * tells.
     */
    public ViewElement getLast();

    /**
     * @return the number of elements in this fragment
     */
    public int getCount();
}
