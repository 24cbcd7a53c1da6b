package com.torlavex.festival.datamodel.api;

import java.util.List;

/**
 * A change to the elements of a view: elements inserted or removed.
 */
public interface ViewDelta
{
    /**
     * VETOABLE_REMOVE removes the elements only where the view does not keep them (e.g. a view
     * that shows deleted objects).
     */
    public enum DeltaAction { INSERT, REMOVE, VETOABLE_REMOVE }

    /**
     * Decides whether the elements join or leave the view; with VETOABLE_REMOVE the view may keep
     * some.
     */
    DeltaAction getDeltaAction();

    List<ViewContentElement> getElements();
}
