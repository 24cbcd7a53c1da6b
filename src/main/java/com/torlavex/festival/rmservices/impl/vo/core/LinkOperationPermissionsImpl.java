/*
 * Holds one unlink permission flag and a matching one-character code, both fixed in the
 * constructor, so getCompactRepresentation does no work on each call.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.rmservices.vo.core.LinkOperationPermissions;

public class LinkOperationPermissionsImpl implements LinkOperationPermissions
{
   private static final String CAN_UNLINK_STR = "U";
   private static final String CANNOT_UNLINK_STR = "-";
   
   private final boolean canUnlink;
   
   private final String compactRepresentation;
   
   // Public constructor
   public LinkOperationPermissionsImpl(boolean canUnlink)
   {
      this.canUnlink = canUnlink;
      // The code is chosen once here: true gives U and false gives a dash, so the two fields
      // always agree.
      if (canUnlink)
         compactRepresentation = CAN_UNLINK_STR;
      else
         compactRepresentation = CANNOT_UNLINK_STR;
   }
   
   public boolean canUnlink()
   {
      return canUnlink;
   }
   
   public String getCompactRepresentation()
   {
      return compactRepresentation;
   }
   
}
