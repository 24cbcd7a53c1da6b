package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.ContainerObject;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;

import java.util.Collection;

/**
 * A container object in the hierarchy that holds the specialized kinds and
 * specialized attribute definitions defined at its level.
 */
public class ContainerObjectImp extends HierarchyObjectImp implements ContainerObject {

	/**
	 * The set of specialized Kind asymmetric children of this container -
	 * persisted.
	 */
	private final IdentifiableObjectSet<Kind> specializedKinds = new IdentifiableObjectSet<Kind>();

	/**
	 * The set of specialized Attribute Definition asymmetric children of this
	 * container - persisted.
	 */
	private final IdentifiableObjectSet<AttributeDefinition> specializedAttributeDefinitions = new IdentifiableObjectSet<AttributeDefinition>();

	/**
	 * For Serialization.
	 */
	private static final long serialVersionUID = -2984521782111610203L;

	/**
	 * DataModel-Only Constructor.
	 * 
	 * @param guid
	 *            The Global Unique ID
	 * @param type
	 *            Container Type (for Classification in UI)
	 */
	public ContainerObjectImp(final Guid guid, final HierarchyObject.HierarchyObjectType type) {
		super(guid);
		setType(type);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBaselined() {
		// Baseline state is meaningless for containers, so any call is treated as a broken code
		// invariant rather than answered.
		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
				new Object[] { "Container Objects do not maintain Baseline State" });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Kind getKind() {
		// This method recurses: it returns the nearest specialization of the inherited kind here or
		// in a parent container, or the global kind when none exists.
		return getKind(super.getKind(), true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetLocalData() {
		super.resetLocalData();
		specializedKinds.clear();
		specializedAttributeDefinitions.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttributeDefinition createSpecializedAttributeDefinition(final AttributeDefinition parentDefinition) {
		// Only one specialization per global definition may exist in this container, and the check
		// looks only locally.
		if (getSpecialization(parentDefinition, false) != null) {
			throw new DataModelException(DataModelException.Reason.SPECIALIZED_ATTRIBUTE_DEFINITION_ALREADY);
		}

		// First try to get my locally specialized version of the attribute
		// definition (if the parent one is global)... this way specializations
		// can be nested
		AttributeDefinition latestSpecialization;
		if (parentDefinition.isGlobal()) {
			// The new definition is created from the nearest existing specialization up the tree,
			// so specializations nest instead of always branching from the global definition.
			latestSpecialization = getSpecialization(parentDefinition, true);
		} else {
			// A non-global parent is reduced to its global definition first, so the lookup starts
			// from the shared root.
			latestSpecialization = getSpecialization(parentDefinition.getGlobalDefinition(), true);
		}

		AttributeDefinition ad = latestSpecialization.createSpecializedAttributeDefinition(getGuid());

		return ad;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Kind createSpecializedKind(final Kind parentKind) {
		if (getKind(parentKind, false) != null) {
			throw new DataModelException(DataModelException.Reason.SPECIALIZED_KIND_ALREADY);
		}

		// First try to get my locally specialized version of the kind (if the
		// parent one is global)... this way specializations can be nested
		Kind latestSpecialization;
		if (parentKind.isGlobal()) {
			// Because getKind recurses here, it walks parent containers and falls back to the
			// global kind when none has a specialization.
			latestSpecialization = getKind(parentKind, true);
		} else {
			latestSpecialization = getKind(parentKind.getGlobalKind(), true);
		}

		Kind kind = latestSpecialization.createSpecializedKind(getGuid());

		return kind;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttributeValue getInheritedAttributeValue(final AttributeDefinition specializedAd) {
		// Am I supposed to inherit?
		// Am I specialized?
		// -- yes? then take my specialized default value
		// Does my parent have a value?

		AttributeValue av = findAttributeValue(specializedAd);
		// A defined local value takes precedence over any specialization default or parent value.
		if (av != null && av.isDefined()) {
			return av;
		}

		// Only this container's own specialization is consulted here. Ancestors are reached
		// through the parent recursion below.
		AttributeDefinition mySpecialization = getSpecialization(specializedAd, false);

		// mySpecialization may be null here. In that case iad is expected to be null, so the
		// default-value branch is skipped.
		InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(mySpecialization);

		// If there is a local specialization that either specializes the
		// default value or does not inherit, return its default value.
		if (iad != null && (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT)
				|| mySpecialization.isInherits() == false)) {
			return iad.getDefaultValue();
		}

		HierarchyObject parent = getParent();

		// At the top of the hierarchy with no value found, the result is null.
		if (parent == null) {
			return null;
		}

		return parent.getInheritedAttributeValue(specializedAd);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<AttributeDefinition> getSpecializedAttributeDefinitions() {
		// A clone is returned so callers cannot change the persisted set.
		Collection<AttributeDefinition> col = specializedAttributeDefinitions.clone();
		return col;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSpecializedAttributeDefinitions(final Collection<AttributeDefinition> attributeDefinitions) {
		specializedAttributeDefinitions.set(attributeDefinitions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Kind> getSpecializedKinds() {
		Collection<Kind> col = specializedKinds.clone();
		return col;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSpecializedKinds(final Collection<Kind> kinds) {
		specializedKinds.set(kinds);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Kind getKind(final Kind.KindType kindType) {
		for (Kind aKind : specializedKinds) {
			// Returns the first specialized kind with this base type. The iteration order of the
			// set decides the result if several kinds match.
			if (aKind.getBaseType() == kindType) {
				return aKind;
			}
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Kind getKind(Kind globalKind, final boolean recurse) {
		if (!globalKind.isGlobal()) {
			// Lookups always compare against the global kind, so a specialized argument finds its
			// sibling specialization here.
			globalKind = globalKind.getGlobalKind();
		}

		for (Kind aKind : specializedKinds) {
			if (aKind.getGlobalKind().equals(globalKind)) {
				return aKind;
			}
		}

		if (!recurse) {
			return null;
		}

		// Recurse up the tree looking for a specialization, falling back to
		// the global kind at the top
		ContainerObject container = (ContainerObject) getParent();

		// The parent may not be available
		if (container != null) {
			return container.getKind(globalKind, true);
		}

		return globalKind;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttributeDefinition getSpecialization(AttributeDefinition globalAd, final boolean recurse) {
		if (!globalAd.isGlobal()) {
			globalAd = globalAd.getGlobalDefinition();
		}

		for (AttributeDefinition ad : specializedAttributeDefinitions) {
			if (ad.getGlobalDefinition().equals(globalAd)) {
				return ad;
			}
		}

		if (!recurse) {
			return null;
		}

		// Recurse up the tree looking for a specialization, falling back to
		// the global definition at the top
		ContainerObject container = (ContainerObject) getParent();

		// The parent may not be available
		if (container != null) {
			return container.getSpecialization(globalAd, true);
		}

		// The global definition is the final fallback, so with recurse set the result is never
		// null.
		return globalAd;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateDependentGuids(final Guid oldGuid) {
		super.updateDependentGuids(oldGuid);

		for (Kind aKind : specializedKinds) {
			// Owned specializations record their container's guid, so after a guid change they are
			// repointed to the new one.
			aKind.setContainerGuid(getGuid());
		}

		for (AttributeDefinition ad : specializedAttributeDefinitions) {
			ad.setContainerGuid(getGuid());
		}
	}

	/**
	 * Simply adds the specified specialized definition to the local data.
	 * 
	 * @param ad
	 *            The specialized definition.
	 */
	@Override
	public void addSpecializedAttributeDefinition(final AttributeDefinition ad) {
		specializedAttributeDefinitions.add(ad);
	}

	/**
	 * Simply adds the specified specialized kind to the local data.
	 * 
	 * @param kind
	 *            The specialized kind.
	 */
	@Override
	public void addSpecializedKind(final Kind kind) {
		specializedKinds.add(kind);
	}

	@Override
	public String toString() {
		return "Container:" + getGuid();
	}
}
