/*
 * Converts one parsed XML result tree into a Document, walking its elements with XmlResultIterator
 * and handing each section to a specialised builder. updateObject runs the top-level loop: TYPES
 * goes to the attribute-type, attribute-definition and kind builders, CONTENT goes to the
 * hierarchy-object builder that yields the document, and BASELINEINFO is read either as baseline
 * metadata or as a set of baseline guids. Permissions gathered for attribute definitions while
 * reading types are held in a map. They are attached to the document's kind only after the loop,
 * so a document must have been found by then.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.BaselineDocument;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.datamodel.api.Document;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.impl.data.BaselineDocumentImpl;
import com.torlavex.festival.datamodel.impl.data.BaselineMetadataImpl;
import com.torlavex.festival.datamodel.impl.data.DocumentImp;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.data.SignatureImpl;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ErsDocumentBuilder implements ErsConstants
{

	private final ErsAttributeTypeBuilder ersAttributeTypeBuilder;

	private final ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder;

	private final ErsKindBuilder ersKindBuilder;

	private final ErsHierarchyObjectBuilder ersHierarchyObjectBuilder;

	/**
	 * Wires a fresh set of builders; one attribute-definition builder is shared by the kind and
	 * hierarchy-object builders so that both see the same definitions.
	 */
	public ErsDocumentBuilder()
	{
		ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
		ersAttributeDefinitionBuilder = new ErsAttributeDefinitionBuilder();
		ersKindBuilder = new ErsKindBuilder(ersAttributeDefinitionBuilder);
		ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder(ersAttributeDefinitionBuilder);
	}

	/**
	 * Takes three collaborating builders from the caller; the attribute-type builder is always
	 * created here and cannot be injected.
	 */
	public ErsDocumentBuilder(ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder,
		ErsHierarchyObjectBuilder ersHierarchyObjectBuilder, ErsKindBuilder ersKindBuilder)
	{
		this.ersAttributeDefinitionBuilder = ersAttributeDefinitionBuilder;
		this.ersKindBuilder = ersKindBuilder;
		this.ersHierarchyObjectBuilder = ersHierarchyObjectBuilder;
		ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
	}

	/**
	 * Returns the document found under CONTENT, or null when the tree has none, in which case
	 * baseline data and collected permissions are dropped.
	 */
	public Document updateObject(XmlResultIterator ri, ObjectManager objectManager,
		TypeSystemAccesser typeSystemManager)
	{
		BaselineMetadata baselineMetadata = null;
		Set<Guid> baselineGuids = null;
		Document document = null;
		// Filled by the attribute-definition builder while TYPES is read, and merged into the
		// document's kind after the loop.
		Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();
		// if it is a typed-document then skip one level
		if (ErsConstants.Element.TYPED_DOCUMENT == ErsConstants.Element.getElement(ri.getElementName()))
		{
			ri = ri.getChildIterator();
		}
		while (ri.hasElement())
		{
			switch (ErsConstants.Element.getElement(ri.getElementName()))
			{
			case TYPES:
				updateTypes(ri.getChildIterator(), objectManager, typeSystemManager, attrDefUserPermissions);
				break;
			case CONTENT:
				document = updateContents(ri.getChildIterator(), objectManager, typeSystemManager);
				break;
			case BASELINEINFO:
				// The choice depends on element order: document is set only once CONTENT has been
				// processed, so a BASELINEINFO that comes before CONTENT is always read as
				// baseline guids.
				if (document instanceof BaselineDocument)
				{
					baselineMetadata = extractBaselineMetadata(ri.getChildIterator(), typeSystemManager);
				}
				else
				// if it is not a baseline document then the parent doc must be
				// baselined in
				{
					baselineGuids = extractBaselineGuids(ri.getChildIterator());
				}
			default:
				break;
			}
			ri.getNext();
		}

		if (document instanceof BaselineDocument)
		{
			BaselineDocument baselineDocument = (BaselineDocument) document;
			if (null != document && null != baselineMetadata)
				((BaselineDocumentImpl) baselineDocument).setBaselineMetadata(baselineMetadata);
		}
		if (null != document && null != baselineGuids)
			((DocumentImp) document).setBaselineGuids(baselineGuids);
		// Merges the collected attribute-definition permissions into the document's kind; if no
		// definitions were read the map is empty.
		if (null != document) document.getKind().addUserPermissions(attrDefUserPermissions);

		return document;
	}

	/**
	 * Dispatches each child of TYPES to its builder in document order; unrecognised elements are
	 * skipped.
	 */
	private void updateTypes(XmlResultIterator ri, ObjectManager objectManager,
		TypeSystemAccesser typeSystemManager, Map<Guid, UserPermissions> attrDefPermissions)
	{
		while (ri.hasElement())
		{
			switch (ErsConstants.Element.getElement(ri.getElementName()))
			{
			case ATTRIBUTE_TYPE_SET:
				ersAttributeTypeBuilder.updateObjects(ri.getChildIterator(), typeSystemManager);
				break;
			case ATTRIBUTE_DEFINITION_SET:
				ersAttributeDefinitionBuilder.updateObjects(ri.getChildIterator(), objectManager, typeSystemManager,
					attrDefPermissions);
				break;
			case KIND_SET:
				// The kind builder gets no permissions map, so permissions are gathered only from
				// attribute definitions.
				ersKindBuilder.updateObjects(ri.getChildIterator(), objectManager, typeSystemManager, null);
				break;
			default:
				break;
			}
			ri.getNext();
		}
	}

	/**
	 * The hierarchy builder creates or updates every object under CONTENT; this keeps the last
	 * Document met while iterating the returned set, and returns null if none of them is a
	 * Document.
	 */
	private Document updateContents(XmlResultIterator ri, ObjectManager objectManager,
		TypeSystemAccesser typeSystemManager)
	{
		IdentifiableObjectSet<HierarchyObject> list = ersHierarchyObjectBuilder.updateObjects(ri, objectManager,
			typeSystemManager);
		Document document = null;
		for (HierarchyObject obj : list)
		{
			if (obj instanceof Document)
			{
				document = (Document) obj;
			}
		}
		return document;
	}

	/**
	 * Builds metadata from each BASELINE child; if several are present only the last one survives,
	 * and if there is none the result is null.
	 */
	private BaselineMetadata extractBaselineMetadata(XmlResultIterator ri, TypeSystemAccesser typeSystemManager)
	{
		BaselineMetadataImpl impl = null;
		while (ri.hasElement())
		{
			switch (ErsConstants.Element.getElement(ri.getElementName()))
			{
			case BASELINE:
				String name;
				DrmlValue description;
				String index;
				AttributeType lat = null;
				String createdBy;
				String createdOn;
				String signable;
				String deleted;
				String deletedBy;
				String deletedOn;
				Set<Signature> signatures;
				name = ri.getAttribute(ErsConstants.Attribute.NAME);
				description = new DrmlValueImpl(ri.getAttribute(ErsConstants.Attribute.DESCRIPTION));
				index = ri.getAttribute(ErsConstants.Attribute.INDEX);
				createdBy = ri.getAttribute(ErsConstants.Attribute.CREATED_BY);
				createdOn = ri.getAttribute(ErsConstants.Attribute.CREATED_ON);
				signable = ri.getAttribute(ErsConstants.Attribute.IS_SIGNABLE);
				deleted = ri.getAttribute(ErsConstants.Attribute.IS_DELETED);
				deletedBy = ri.getAttribute(ErsConstants.Attribute.DELETED_BY);
				deletedOn = ri.getAttribute(ErsConstants.Attribute.DELETED_ON);
				signatures = new HashSet<Signature>();
				// Child elements supply the signatures and an optional label attribute type; lat
				// stays null when there is no LABEL_ATTRIBUTE_TYPE child.
				XmlResultIterator cri = ri.getChildIterator();
				while (cri.hasElement())
				{
					switch (ErsConstants.Element.getElement(cri.getElementName()))
					{
					case SIGNATURES:
						XmlResultIterator sri = cri.getChildIterator();
						while (sri.hasElement())
						{
							if (ErsConstants.Element.getElement(sri.getElementName()) == ErsConstants.Element.SIGNATURE)
							{
								String signatory = sri.getAttribute(ErsConstants.Attribute.SIGNATORY);
								String signedon = sri.getAttribute(ErsConstants.Attribute.SIGNEDON);
								String label = sri.getAttribute(ErsConstants.Attribute.LABEL);
								String details = sri.getAttribute(ErsConstants.Attribute.DETAILS);
								String comments = sri.getAttribute(ErsConstants.Attribute.COMMENTS);
								Signature signature = new SignatureImpl(signatory, signedon, label, details, comments);
								// Each SIGNATURE child becomes one SignatureImpl; other elements
								// inside SIGNATURES are ignored.
								signatures.add(signature);
							}
							sri.getNext();
						}
						break;
					case LABEL_ATTRIBUTE_TYPE:
						XmlResultIterator lri = cri.getChildIterator();
						Guid labelGuid = ErsXmlUtils.getMandatoryAttributeGuid(lri);
						// The label type is first acquired by its mandatory guid and then filled
						// in by the attribute-type builder from the same child iterator.
						lat = typeSystemManager.aquireAttributeType(labelGuid);
						ersAttributeTypeBuilder.updateObject(lri, lat, typeSystemManager);

					default:
						break;

					}
					cri.getNext();
				}
				// Boolean.parseBoolean yields true only for "true" in any letter case, so a
				// missing or other flag value becomes false.
				impl = new BaselineMetadataImpl(new BaselineIndexType(index), description, name, createdBy, createdOn,
					Boolean.parseBoolean(deleted), deletedBy, deletedOn, signatures, lat, Boolean
						.parseBoolean(signable));
				break;
			default:
				break;
			}
			ri.getNext();
		}
		return (BaselineMetadata) impl;
	}

	/**
	 * Collects the mandatory guid of every BASELINE child; duplicates collapse in the set, and an
	 * element with no such children gives an empty set.
	 */
	private Set<Guid> extractBaselineGuids(XmlResultIterator ri)
	{
		Set<Guid> baselineGuids = new HashSet<Guid>();
		while (ri.hasElement())
		{
			if (ErsConstants.Element.getElement(ri.getElementName()) == ErsConstants.Element.BASELINE)
			{
				Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(ri);
				baselineGuids.add(guid);
			}
			ri.getNext();
		}
		return baselineGuids;
	}

}
