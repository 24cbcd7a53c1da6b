package com.torlavex.festival.datamodel.api;

import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;

import java.util.Collection;
import java.util.Map;

/** Represents a Kind, or type, for objects in the data model.
 * Kinds support inheritance. All objects have a "base" kind as well as an ordinary kind
 * which dictates which attribute definitions the object has.
 *
 */
public interface Kind extends TypeObject {

	/**
	 * The standard kinds; each records whether its objects can be moved and whether they may be
	 * cached.
	 */
	static public enum KindType {
		/**
		 * LINK is the only type that can neither be moved nor cached; DATABASE and UNKNOWN can be
		 * cached but not moved.
		 */
		BACKGROUND(true, true), DATABASE(false, true), DOCUMENT(true, true), FOLDER(true, true), HEADING(true, true), INFORMATION_OBJECT(
				true, true), LINK(false, false), LINK_SET(true, true), PROJECT(true, true), REQUIREMENT(true, true), BASELINE(true,true), UNKNOWN(
				false, true);

		private final boolean canMove;
		private final boolean cacheable;

		private KindType(boolean canMove, boolean cacheable) {
			this.canMove = canMove;
			this.cacheable = cacheable;
		}

		public boolean canMove() {
			return canMove;
		}

		public boolean isCacheable () {
			return cacheable;
		}
	}

	/**
	 * @return the list of all available AttributeDefinition for this type, including inherited ones.
	 */
	public Collection<AttributeDefinition> getAttributeDefinitions();
	
	/**
	 * Adds several definitions at once; addAttributeDefinition adds a single one.
	 */
	public void addAttributeDefinitions (Collection<AttributeDefinition> attributeDefinitions);

	public void addAttributeDefinition(AttributeDefinition definition);

	public void removeAttributeDefinitions (Collection<AttributeDefinition> attributeDefinitions);
	
	public void removeAttributeDefinition (AttributeDefinition attView);

	/**
	 * Query the description.
	 * 
	 * @return The description.
	 */
	public String getDescription();

	/**
	 * Change the description.
	 * 
	 * @param description
	 */
	public void changeDescription(String description);

	/**
	 * Query the full display name.
	 * 
	 * @return The display name.
	 */
	public String getDisplayName();

	/**
	 * Change the full display name.
	 * 
	 * @param displayName
	 */
	public void changeDisplayName(String displayName);

	/**
	 * Test whether the kind is private. A private kind cannot be re-used by any
	 * other project.
	 * 
	 * @return Whether the kind is private.
	 */
	public boolean isPrivate();

	/**
	 * Query the short display name.
	 * 
	 * @return The value.
	 */
	public String getShortName();

	/**
	 * Changes the short display name and records the change; setShortName sets the value directly.
	 */
	public void changeShortName (String shortName);
	
	/**
	 * Tests if the Kind is a system.
	 * @return Whether true if Kind is a system, false otherwise
	 */
	public boolean isSystem();
	
	/**
	 * Test whether the Kind is global.
	 * 
	 * @return True if the Kind is global.
	 */
	public boolean isGlobal();
	
	/**
	 * Query the base type kind of the object. Depending on the object, the base
	 * type indicates if the object is for instance an object or a module.
	 * 
	 * @return The base kind.
	 */
	public Kind.KindType getBaseType();

	/**
	 * Query the closest base kind. This may be from this kind or from the first
	 * (significant) parent kind.
	 */
	public Kind getBaseKind();

	/**
	 * The kind this kind inherits from, used by isA and getBaseKind.
	 */
	public Kind getParentKind();

	public AttributeDefinition getPrimaryAttribute ();
	
	public void setObjectNumberAttributeDefinition (AttributeDefinition atDefinition);
	
	public AttributeDefinition getObjectNumberAttributeDefinition();

	/**
	 * Creates a new kind that inherits from this kind.
	 */
	public Kind createChildKind();
	
	/**
	 * Sends the pending changes to the server.
	 */
	public void writeChanges();
	
	public void hardDelete();

	/**
	 * True when this kind is the given kind or inherits from it.
	 */
	public boolean isA(Kind kind);

	public boolean isBase();
	
	public boolean isUnreadable();
	
	/**
	 * @return The TypeObject for the global Kind, if available, otherwise null.
	 */
	public Kind getGlobalKind();
	
	/**
	 * Test whether objects of this Kind can be moved.
	 * 
	 * @return true if moving is allowed.
	 */
	public boolean canMove();

	public AttributeDefinition getAttributeDefinition (String displayName);
	
	public AttributeDefinition getAttributeDefinition (Guid guid);
	
	public boolean hasAttributeDefinition (AttributeDefinition attributeDefinition);
	
	public void setParentKind(Kind parentKind);
	
	public void setBaseKind (Kind baseKind);
	
	/**
	 * Replaces all attribute definitions of this kind.
	 */
	public void setAttributeDefinitions (IdentifiableObjectSet<AttributeDefinition> attViewDefinition);
	
	/**
	 * Fixed definitions are those for which isFixed reports true.
	 */
	public void setFixedAttributeDefinitions(IdentifiableObjectSet<AttributeDefinition> fixedAttDefinition);

	public void addUserPermissions(Map<Guid, UserPermissions> permissions);

	public Map<Guid, UserPermissions> getUserPermissions();
	
	/**
	 * The permissions of a single group, looked up by the group guid.
	 */
	public UserPermissions getUserPermissions(Guid groupGuid);

	public void setPrimaryAttribute(AttributeDefinition pa);
	
	/**
	 * Creates a kind specialized for the given definition.
	 */
	public Kind createSpecializedKind (Guid definition);
	
	public void setUnreadable (boolean unReadable);
	
	public void setSystem (boolean isSystem);
	
	public void setPrivate (boolean isPrivate);
	
	public void setShortName (String shortName);
	
	public void setBaseType (Kind.KindType baseType);
	
	public void setGlobalKind (Kind kind);
	
	/**
	 * True when the definition is one of the fixed definitions set for this kind.
	 */
	public boolean isFixed(AttributeDefinition att);

}
