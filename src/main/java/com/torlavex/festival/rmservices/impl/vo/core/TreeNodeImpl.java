/*
 * Tree node value object whose guid, permissions and uri are fixed at construction. Type, primary
 * attribute value, parent, ancestors, path and flags are filled in afterwards by setters.
 * isContainer and isModule are derived from the type, so setType must be called first; otherwise
 * they throw NullPointerException. TreeNodeComparator relies on both of these methods and on the
 * primary attribute value to order nodes.
 */
package com.torlavex.festival.rmservices.impl.vo.core;

import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidList;
import com.torlavex.festival.rmservices.vo.core.Node;
import com.torlavex.festival.rmservices.vo.core.TreeNode;

public class TreeNodeImpl implements TreeNode
{
   public static final long serialVersionUID = 1L;

   private Guid guid;
   private String uri;
   private Node.Type type;
   private String primaryAttributeValue;
   private boolean deleted = false;
   private final UserPermissions userPermissions;
   private Guid parent;
   private GuidList ancestorGuids;
   private String path;
   private boolean isActiveResourceAsPerCurrentGC = false;

   /**
    * Public constructor.
    *
    * @param guid - Guid
    * @param userPermissions - User Permissions
    * @param uri - Uri
    */
   public TreeNodeImpl(final Guid guid, final UserPermissions userPermissions, final String uri)
   {
      this.guid = guid;
      this.userPermissions = userPermissions;
      // The path starts as a non-null string, so getPathToRoot does not return null before
      // setPathToRoot is called.
      this.path = "";
      this.uri = uri;
   }

   public void setParent(final Guid parentGuid)
   {
      this.parent = parentGuid;
   }

   public Guid getParent()
   {
      return this.parent;
   }

   public void setType(final Node.Type type)
   {
      this.type = type;
   }

   public Node.Type getType()
   {
      return this.type;
   }

   public Guid getGuid()
   {
      return this.guid;
   }

   public void setPrimaryAttributeValue(final String primaryAttributeValue)
   {
      this.primaryAttributeValue = primaryAttributeValue;
   }

   public String getPrimaryAttributeValue()
   {
      return this.primaryAttributeValue;
   }

   /**
    * Databases, baseline entries, documents, folders and projects count as containers, and
    * TreeNodeComparator accepts only these types.
    */
   public Boolean isContainer()
   {
      return this.type.equals(Node.Type.DATABASE)
             || this.type.equals(Node.Type.BASELINE_ENTRY)
             || this.type.equals(Node.Type.DOCUMENT)
             || this.type.equals(Node.Type.FOLDER)
             || this.type.equals(Node.Type.PROJECT);
   }

   public Boolean isModule()
   {
      // Documents and baseline entries count as modules, so TreeNodeComparator sorts both after
      // folders, projects and databases.
      return this.type.equals(Node.Type.DOCUMENT) || this.type.equals(Node.Type.BASELINE_ENTRY);
   }

   public boolean isDeleted()
   {
      return deleted;
   }

   public void setDeleted(boolean deleted)
   {
      this.deleted = deleted;
   }

   /**
    * Returns the permissions given to the constructor. The field is final and has no setter, so
    * the reference never changes.
    */
   public UserPermissions getComputedPermissions()
   {
      return userPermissions;
   }

   public void setAncestors(final GuidList ancestors)
   {
      this.ancestorGuids = ancestors;
   }

   public GuidList getAncestors()
   {
      return ancestorGuids;
   }

   public void setPathToRoot(String pathToRoot)
   {
      this.path = pathToRoot;
   }

   public String getPathToRoot()
   {
      return path;
   }

   public boolean isActiveResourceAsPerCurrentGC()
   {
      return isActiveResourceAsPerCurrentGC;
   }
   public void setActiveResourceAsPerCurrentGC(boolean isActiveResourceAsPerCurrentGC)
   {
      this.isActiveResourceAsPerCurrentGC = isActiveResourceAsPerCurrentGC;
   }
}
