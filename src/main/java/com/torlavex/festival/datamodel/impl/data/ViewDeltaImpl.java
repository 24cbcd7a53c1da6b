package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.ViewContentElement;
import com.torlavex.festival.datamodel.api.ViewDelta;

import java.util.List;

/**
 * Represents a set of changes to an existing set of objects.
 */
public class ViewDeltaImpl implements ViewDelta {

   private DeltaAction deltaAction;
   /**
    * The list is kept by reference, not copied, so later changes by the caller show through
    * getElements.
    */
   private final List<ViewContentElement> elements;

   /**
    * Constructor.
    */
   public ViewDeltaImpl(final DeltaAction deltaAction,
                        final List<ViewContentElement> elements) {
      this.deltaAction = deltaAction;
      this.elements = elements;
   }

   /**
    * Retrieve the type of this delta.
    *
    * @return The type of this delta.
    */
   @Override
   public DeltaAction getDeltaAction() {
      return deltaAction;
   }

   /**
    * Retrieve the list of elements of this delta.
    *
    * @return The list of elements.
    */
   @Override
   public List<ViewContentElement> getElements() {
      return elements;
   }
}
