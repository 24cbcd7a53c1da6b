/*
 * Central entry point of the type system: it owns one cache split into attribute-type, kind and
 * attribute-definition parts, plus three managers that each fill one part. Acquiring by guid
 * returns without synchronizing. The get and find methods run synchronize, so pending cache
 * updates are processed by the managers before a result is handed back. Construction registers
 * this instance with the server interface, builds the managers and can prefetch the server's
 * objects. Creation events for specialized kinds and attribute definitions are sent on to the
 * registered handlers.
 */
package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.ServerInterface;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.generalservices.authentication.SessionFactory;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class TypeSystemManager implements TypeSystemAccesser {
	/**
	 * Handlers are called in registration order. Adding one twice makes it notified twice, and
	 * remove drops only the first match.
	 */
	private final List<TypeSystemEventHandler> eventHandlers = new ArrayList<>();

	private final TypeSystemCache typeSystemCache;

	private final AttributeDefinitionManager attributeDefinitionManager;

	private final AttributeTypeManager attributeTypeManager;

	private final KindManager kindManager;

	/**
	 * Read-only unless the constructor sees a WRITABLE_TYPE_SYSTEM session parameter.
	 */
	private boolean isReadOnly = true;

	private Guid lastModifiedOnAttributeDefinitionGuid;

	private Guid lastModifiedTimeAttributeDefinitionGuid;

	private Guid lastModifiedByAttributeDefinitionGuid;

	public TypeSystemManager(ServerInterface serverInterface, Guid databaseGuid, SessionFactory.SessionParameter[] sessionParameters) {
		// Other parameters are ignored, and each occurrence of the writable one also logs an
		// error.
		for (SessionFactory.SessionParameter sp : sessionParameters) {
			switch (sp) {
				case WRITABLE_TYPE_SYSTEM:
					isReadOnly = false;
					LogSystem.error(getClass(), 
					   "A writable typesystem is not supported in this version. Use at your own risk",
					   new Object[0]);
					break;
				default:
					break;
			}
		}

		// Registration happens before the cache and managers are assigned, so any callback made
		// during it would see them as null.
		serverInterface.setTypeSystemManager(this);

		this.typeSystemCache = new TypeSystemCache();

		// Each manager receives this instance, the server interface and its own slice of the
		// shared cache.
		attributeTypeManager = new AttributeTypeManager(this, serverInterface, typeSystemCache.getAttributeTypeCache());

		kindManager = new KindManager(this, serverInterface, typeSystemCache.getKindCache());

		attributeDefinitionManager = new AttributeDefinitionManager(this, serverInterface,typeSystemCache.getAttributeDefinitionCache());

		// The prefetch acquires attribute types, then kinds, then attribute definitions, and does
		// not synchronize at the end.
		if (serverInterface.needsSyncOnInit()) {
			Collection<Guid> attributeTypes = serverInterface.getServerAttributeTypeSet(databaseGuid);
			for (Guid atGuid : attributeTypes) {
				aquireAttributeType(atGuid);
			}
			Collection<Guid> kinds = serverInterface.getServerKindSet(databaseGuid);
			aquireKinds(kinds);
			Collection<Guid> attributeDefs = serverInterface.getServerAttributeDefinitionSet(databaseGuid);
			aquireAttributeDefinitions(attributeDefs);
		}
	}

	public boolean isReadOnly() {
		return isReadOnly;
	}

	AttributeDefinitionManager getAttributeDefinitionManager() {
		return attributeDefinitionManager;
	}

	AttributeTypeManager getAttributeTypeManager() {
		return attributeTypeManager;
	}

	KindManager getKindManager() {
		return kindManager;
	}

	/**
	 * Delegates to the attribute-type manager without synchronizing; getAttributeType is the
	 * variant that processes pending updates first.
	 */
	public AttributeType aquireAttributeType(Guid guid) {
		return attributeTypeManager.aquire(guid);
	}

	/**
	 * Acquires first and then synchronizes, so the object is returned only after pending cache
	 * updates are processed.
	 */
	public AttributeType getAttributeType(Guid guid) {
		AttributeType at = aquireAttributeType(guid);
		synchronize();
		return at;
	}

	public AttributeDefinition aquireAttributeDefinition(Guid guid) {
		return attributeDefinitionManager.aquire(guid);
	}

	/**
	 * Returns a new list with the same size and order as the input guids; an empty input gives an
	 * empty list.
	 */
	public Collection<AttributeDefinition> aquireAttributeDefinitions(Collection<Guid> guids) {
		Collection<AttributeDefinition> attrdefs = new ArrayList<>();
		for (Guid guid : guids) {
			attrdefs.add(aquireAttributeDefinition(guid));
		}
		return attrdefs;
	}

	public AttributeDefinition getAttributeDefinition(Guid guid) {
		AttributeDefinition ad = aquireAttributeDefinition(guid);
		synchronize();
		return ad;
	}

	/**
	 * Only the attribute-definition and kind caches are invalidated; the attribute-type cache is
	 * left as is.
	 */
	public void invalidateAllByDoc(Guid documentGuid, long sequenceNo) {
		typeSystemCache.getAttributeDefinitionCache().invalidateAllInDoc(documentGuid, sequenceNo);
		typeSystemCache.getKindCache().invalidateAllInDoc(documentGuid, sequenceNo);
	}

	public void invalidateAll(long sequence) {
		typeSystemCache.getAttributeDefinitionCache().invalidateAll(sequence);
		typeSystemCache.getKindCache().invalidateAll(sequence);
	}

	/**
	 * Synchronizes first so the lookup sees the cache after pending updates.
	 */
	public AttributeDefinition findGlobalAttributeDefinition(String displayName) {
		synchronize();
		AttributeDefinition ad = typeSystemCache.getAttributeDefinitionCache().findGlobal(displayName);
		return ad;
	}

	@Override
	public Collection<AttributeDefinition> getGlobalAttributeDefinitions() {
		synchronize();
		Collection<AttributeDefinition> globals = typeSystemCache.getAttributeDefinitionCache().getGlobals();
		return globals;
	}

	public Collection<Kind> getGlobalKinds() {
		synchronize();
		Collection<Kind> globals = typeSystemCache.getKindCache().getGlobals();
		return globals;
	}

	public Collection<AttributeType> getGlobalAttributeTypes() {
		synchronize();
		Collection<AttributeType> globals = typeSystemCache.getAttributeTypeCache().getGlobals();
		return globals;
	}

	public Kind aquireKind(Guid guid) {
		return kindManager.aquire(guid);
	}

	public Collection<Kind> aquireKinds(Collection<Guid> guids) {
		Collection<Kind> kinds = new ArrayList<>();
		for (Guid guid : guids) {
			kinds.add(aquireKind(guid));
		}
		return kinds;
	}

	public AttributeDefinition createAttributeDefinition(Guid guid) {
		return attributeDefinitionManager.createLocalObject(guid);
	}

	public Kind createKind(Guid guid) {
		return kindManager.createLocalObject(guid);
	}

	public AttributeType createAttributeType(Guid guid) {
		return attributeTypeManager.createLocalObject(guid);
	}

	public Kind getKind(Guid guid) {
		Kind kind = aquireKind(guid);
		synchronize();
		return kind;
	}

	public Kind findGlobalKind(String displayName) {
		synchronize();
		return typeSystemCache.getKindCache().findGlobal(displayName);
	}

	public void addEventHandler(TypeSystemEventHandler handler) {
		eventHandlers.add(handler);
	}

	public void removeEventHandler(TypeSystemEventHandler handler) {
		eventHandlers.remove(handler);
	}

	/**
	 * Null is ignored. Kind is tested before AttributeDefinition, and any other type only logs a
	 * warning without notifying handlers.
	 */
	void fireSpecializedCreate(TypeObject to) {
		if (to == null)
			return;

		if (to instanceof Kind)
			fireSpecializedKindCreate((Kind) to);
		else if (to instanceof AttributeDefinition)
			fireSpecializedAttributeCreate((AttributeDefinition) to);
		else
			LogSystem.warn(getClass(), 
					"fireSpecializedCreate of unknown type:{0}",
					new Object[]{to.getClass().getName()});
	}

	/**
	 * Each handler gets the definition together with its container guid.
	 */
	public void fireSpecializedAttributeCreate(AttributeDefinition ad) {
		for (TypeSystemEventHandler tseh : eventHandlers)
			tseh.notifySpecializedAttributeCreate(ad, ad.getContainerGuid());
	}

	public void fireSpecializedKindCreate(Kind kind) {
		for (TypeSystemEventHandler tseh : eventHandlers)
			tseh.notifySpecializedKindCreate(kind, kind.getContainerGuid());
	}

	/**
	 * Runs full passes over the three managers, always in the same order, until the cache stops
	 * reporting a pending update. It returns at once when nothing is pending and does not end
	 * while the cache keeps reporting one.
	 */
	public void synchronize() {
		while (isNeedsUpdate()) {
			attributeDefinitionManager.sychronize();
			attributeTypeManager.sychronize();
			kindManager.sychronize();
		}
	}

	boolean isNeedsUpdate() {
		return typeSystemCache.isNeedsUpdate();
	}

	@Override
	public void addAttributeType(AttributeType attributeType) {
		typeSystemCache.getAttributeTypeCache().add(attributeType);
	}

	@Override
	public void addAttributeDefinition(AttributeDefinition attributeDefinition) {
		typeSystemCache.getAttributeDefinitionCache().add(attributeDefinition);
	}

	@Override
	public void addKind(Kind kind) {
		typeSystemCache.getKindCache().add(kind);
	}

	@Override
	public void setLastModifiedOnAttributeDefinitionGuid(Guid lastModifiedOnAttributeDefinitionGuid) {
		this.lastModifiedOnAttributeDefinitionGuid = lastModifiedOnAttributeDefinitionGuid;
	}

	public Guid getLastModifiedOnAttributeDefinitionGuid() {
		return lastModifiedOnAttributeDefinitionGuid;
	}

	@Override
	public void setLastModifiedByAttributeDefinitionGuid(Guid lastModifiedByAttributeDefinitionGuid) {
		this.lastModifiedByAttributeDefinitionGuid = lastModifiedByAttributeDefinitionGuid;
	}

	@Override
	public void setLastModifiedTimeAttributeDefinitionGuid(Guid lastModifiedTimeAttributeDefinitionGuid) {
		this.lastModifiedTimeAttributeDefinitionGuid = lastModifiedTimeAttributeDefinitionGuid;
	}

	public Guid getLastModifiedTimeAttributeDefinitionGuid() {
		return lastModifiedTimeAttributeDefinitionGuid;
	}

	@Override
	public void setDatabaseAttrDefUserPermissions(Map<Guid, UserPermissions> databaseAttrDefUserPermissions) {
		// Not stored here: the map goes to the kind manager only.
		kindManager.setDatabaseAttrDefUserPermissions(databaseAttrDefUserPermissions);
	}

	public Guid getLastModifiedByAttributeDefinitionGuid() {
		return lastModifiedByAttributeDefinitionGuid;
	}
}
