/*
 * Orders OSLC service dialog resources by title using String.compareTo, which is case-sensitive.
 * The comparator is Serializable.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.oslcservices.oslc.discovery.resource.impl.OslcServiceDialogResource;

import java.io.Serializable;
import java.util.Comparator;

class ServiceDialogComparator implements Comparator<OslcServiceDialogResource>, Serializable
{
   private static final long serialVersionUID = 1L;
   
   @Override
   public int compare(OslcServiceDialogResource object1, OslcServiceDialogResource object2)
   {
      return object1.getTitle().compareTo(object2.getTitle());
   }
}
