/*
 * Turns a permission letter string into four immutable read, modify, create and delete flags. One
 * instance per distinct string is cached in a concurrent map, so repeated lookups share objects.
 * Eight common sets are built and cached when the class loads; computePermissions validates and
 * caches any others on demand. combineToLessPermissivePermissions intersects two sets through that
 * same cache.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.exception.InternalException;

import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ERS specific UserPermissions.
 */

public class ErsUserPermissions
  implements UserPermissions {
  private final boolean readable;
  private final boolean modifiable;
  private final boolean creatable;
  private final boolean deletable;
  /**
   * Keys are the raw strings as given, so "MR" and "RM" are cached as separate instances even
   * though their flags are equal.
   */
  private static final Map<String, ErsUserPermissions> permissionSets =
    new ConcurrentHashMap<>();
  
  public static final ErsUserPermissions NONE = new ErsUserPermissions(new char[] {});
  public static final ErsUserPermissions RMCDA =
    new ErsUserPermissions(new char[] { 'R', 'M', 'C', 'D', 'A' });
  public static final ErsUserPermissions RMCD =
    new ErsUserPermissions(new char[] { 'R', 'M', 'C', 'D' });
  public static final ErsUserPermissions RMC =
    new ErsUserPermissions(new char[] { 'R', 'M', 'C' });
  public static final ErsUserPermissions RMD =
    new ErsUserPermissions(new char[] { 'R', 'M', 'D' });
  public static final ErsUserPermissions RC =
    new ErsUserPermissions(new char[] { 'R', 'C' });
  public static final ErsUserPermissions RM =
    new ErsUserPermissions(new char[] { 'R', 'M' });
  public static final ErsUserPermissions R =
    new ErsUserPermissions(new char[] { 'R' });
  
  static {
    // The static block runs after the constants above are constructed, so every value put here is
    // non-null.
    permissionSets.put("", NONE);
    permissionSets.put("R", R);
    permissionSets.put("RM", RM);
    permissionSets.put("RC", RC);
    permissionSets.put("RMD", RMD);
    permissionSets.put("RMC", RMC);
    permissionSets.put("RMCD", RMCD);
    permissionSets.put("RMCDA", RMCDA);
  }
  
  /**
   * Sorts the given array in place, because binarySearch needs sorted input to be correct.
   * Example: {'R','M'} becomes {'M','R'}, and the search for 'R' returns 1, so the object is
   * readable. The letter 'A' is accepted elsewhere but sets no flag.
   */
  private ErsUserPermissions( char[] permissionsChars ) {
    Arrays.sort(permissionsChars);
    readable = (Arrays.binarySearch(permissionsChars, 'R') > -1);
    modifiable = (Arrays.binarySearch(permissionsChars, 'M') > -1);
    deletable = (Arrays.binarySearch(permissionsChars, 'D') > -1);
    creatable = (Arrays.binarySearch(permissionsChars, 'C') > -1);
  }
  
  /**
   * Throws InternalException on any letter other than R, M, D, C or A. An empty string yields DONE
   * at once and passes. The true result is ignored by its caller.
   */
  private static boolean parsePermissionString( String permissionsStr ) {
    // Convert the string to a iterator.
    StringCharacterIterator iterator = new StringCharacterIterator(permissionsStr);
    
    // Check each character.
    char character = iterator.current();
    
    while (character != StringCharacterIterator.DONE) {
      switch (character) {
        case 'R':
        case 'M':
        case 'D':
        case 'C':
        case 'A':
          break;
        default:
          throw new InternalException(
            InternalException.Reason.CODE_INVARIANT_VIOLATION,
            "Unknown character (" + character + ") in permission string.");
      }
      
      character = iterator.next();
    }
    
    return true;
  }
  
  /**
   * A null string throws NullPointerException from ConcurrentHashMap.get. Example: "RD" misses the
   * cache, is validated, and becomes a readable, deletable instance stored under "RD". Two threads
   * racing on a new string may each build an instance, and the later put replaces the earlier one;
   * both have equal flags.
   */
  public static UserPermissions computePermissions( String permissionsStr ) {
    UserPermissions cached = permissionSets.get(permissionsStr);
    if (null != cached) {
      return cached;
    }
    
    parsePermissionString(permissionsStr);
    
    char[] permChars = permissionsStr.toCharArray();
    ErsUserPermissions userPermissions = new ErsUserPermissions(permChars);
    permissionSets.put(permissionsStr, userPermissions);
    return userPermissions;
  }
  
  /**
   * If either side is unreadable the result is NONE whatever the other flags are. Otherwise
   * letters are appended in R, M, C, D order, so RMCD combined with RC gives "RC", which matches
   * the cached RC; 'A' is never carried over.
   */
  public UserPermissions combineToLessPermissivePermissions( UserPermissions
                                                                               userPermissions ) {
    StringBuffer newPermissions = new StringBuffer();
    if ((!this.isReadable()) || (!userPermissions.isReadable())) {
      return NONE;
    }
    newPermissions.append('R');
    
    if (this.isModifiable() && userPermissions.isModifiable()) {
      newPermissions.append('M');
    }
    
    if (this.canCreateChild() && userPermissions.canCreateChild()) {
      newPermissions.append('C');
    }
    
    if (this.isDeletable() && userPermissions.isDeletable()) {
      newPermissions.append('D');
    }
    return computePermissions(newPermissions.toString());
  }
  
  /**
   * Flags print in modify, read, create, delete order; RC prints as
   * "[modify=n,read=y,create=y,delete=n]".
   */
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append("[modify=");
    stringBuffer.append((isModifiable() ? "y" : "n"));
    stringBuffer.append(",read=");
    stringBuffer.append((isReadable() ? "y" : "n"));
    stringBuffer.append(",create=");
    stringBuffer.append((canCreateChild() ? "y" : "n"));
    stringBuffer.append(",delete=");
    stringBuffer.append((isDeletable() ? "y" : "n"));
    stringBuffer.append("]");
    
    return stringBuffer.toString();
  }
  
  public boolean isReadable() {
    return readable;
  }
  
  public boolean isModifiable() {
    return modifiable;
  }
  
  public boolean canCreateChild() {
    return creatable;
  }
  
  public boolean isDeletable() {
    return deletable;
  }
}
