/*
 * Narrow view of the type system. Through it, attribute types, attribute definitions and kinds are
 * acquired by guid and added to the cache, and the special last-modified attribute ids and
 * database permissions are set. TypeSystemManager implements it.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.identity.Guid;

import java.util.Collection;
import java.util.Map;

public interface TypeSystemAccesser {

	AttributeType aquireAttributeType( Guid guid );

	AttributeDefinition aquireAttributeDefinition( Guid guid );

	Kind aquireKind( Guid guid );

	void addAttributeType(AttributeType attributeType);

	void addAttributeDefinition(AttributeDefinition attributeDefinition);

	void addKind(Kind kind);

	void setLastModifiedOnAttributeDefinitionGuid(Guid lastModifiedOnAttributeDefinitionGuid);

	void setLastModifiedTimeAttributeDefinitionGuid(Guid lastModifiedTimeAttributeDefinitionGuid);

	void setLastModifiedByAttributeDefinitionGuid(Guid lastModifiedByAttributeDefinitionGuid);

	/**
	 * TypeSystemManager passes this map straight to its KindManager and does not keep it.
	 */
	void setDatabaseAttrDefUserPermissions(Map<Guid, UserPermissions> databaseAttrDefUserPermissions);

	Collection<AttributeDefinition> getGlobalAttributeDefinitions();
}
