/*
 * Turns ERS XML results into Kind objects in the type system, and writes changed kinds back out as
 * ErsStream XML. updateObjects walks a result set, hands attribute definition sets and attribute
 * type sets to their builders, and expects every other element to be a kind. One permissions map
 * is passed to the definition builder and added to each kind during the same pass. updateObject
 * rebuilds one kind from scratch, inheriting base type, primary attribute and base kind from the
 * parent when the XML leaves them out. writeChanges either writes a whole global kind or a
 * specialisation listing only how the kind's attribute definitions differ from its parent's.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.baseadapter.exception.AdapterException;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.Database;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.Kind.KindType;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.TypeObject;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.IdentifiableObjectSet;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds up a kind object from XML.
 *
 */
public class ErsKindBuilder implements ErsConstants {

	
	public ErsKindBuilder()
	{
		ersAttributeDefinitionBuilder = new ErsAttributeDefinitionBuilder();
		ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
	}
	
	/**
	 * Lets a caller supply the attribute definition builder. The attribute type builder is always
	 * created here.
	 */
	public ErsKindBuilder(ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder)
	{
		this.ersAttributeDefinitionBuilder = ersAttributeDefinitionBuilder;
		ersAttributeTypeBuilder = new ErsAttributeTypeBuilder();
	}


	/**
	 * Several tags collapse to one type: OBJECT, VIEW and PLACEHOLDER all give INFORMATION_OBJECT.
	 * The map is filled once in the static block and only read afterwards.
	 */
	@SuppressWarnings("boxing")
	private final static HashMap<ErsConstants.Element, KindType> baseTypeMap= new HashMap<ErsConstants.Element, KindType>();
    
	/*
	 * Initialise the Base Kind Type Map
	 */
	static
	{
		
		baseTypeMap.put(Element.LINK, 		KindType.LINK);
		baseTypeMap.put(Element.LINK_SET,	KindType.LINK_SET);
		baseTypeMap.put(Element.DOCUMENT, 	KindType.DOCUMENT);
		baseTypeMap.put(Element.FOLDER, 	KindType.FOLDER);
		baseTypeMap.put(Element.OBJECT, 	KindType.INFORMATION_OBJECT);
		baseTypeMap.put(Element.PROJECT, 	KindType.PROJECT);
		baseTypeMap.put(Element.DATABASE,	KindType.DATABASE);
		baseTypeMap.put(Element.VIEW,		KindType.INFORMATION_OBJECT);
		baseTypeMap.put(Element.PLACEHOLDER,KindType.INFORMATION_OBJECT);
		baseTypeMap.put(Element.BASELINE,KindType.BASELINE);
	}
	
	/**
	 * Never returns null. A tag without an entry, such as KIND or a null tag, raises
	 * UNKNOWN_BASE_KIND_TYPE_RECEIVED.
	 */
	public KindType getBaseKindType(ErsConstants.Element tag)
	{
		KindType kindType = baseTypeMap.get(tag);
		if(kindType == null)
		{
			throw new AdapterException(AdapterException.Reason.UNKNOWN_BASE_KIND_TYPE_RECEIVED,
                    new Object[]{tag});
		}
		return kindType;
	}

	public KindType getBaseKindType(String xmlTag)
	{
		// Accepts the raw XML tag text, as updateObject reads it from the XML_TAG_NAME attribute,
		// and converts it to an Element before the map lookup.
		return getBaseKindType(ErsConstants.Element.getElement(xmlTag));
	}

	public void updateObjects(XmlResultIterator resultIterator, 
            ObjectManager objectManager,
            TypeSystemAccesser typeSystemManager,
			Database database)
	{
		// Created once per call and shared by every element in the pass: definition sets receive
		// it, and each kind gets it through addUserPermissions.
		Map<Guid, UserPermissions> attrDefUserPermissions = new HashMap<Guid, UserPermissions>();
		while(resultIterator.hasElement())
		{
			switch(ErsConstants.Element.getElement(resultIterator.getElementName()))
			{
			case ATTRIBUTE_DEFINITION_SET:
				ersAttributeDefinitionBuilder.updateObjects(resultIterator.getChildIterator(), 
						objectManager,
						typeSystemManager,
						attrDefUserPermissions);
				break;
			case ATTRIBUTE_TYPE_SET:
				ersAttributeTypeBuilder.updateObjects(resultIterator.getChildIterator(),typeSystemManager);
				break;
			//default is assumed to be a kind object of some type
			default:
				// The Kind is obtained from the type system by the element's mandatory GUID, and
				// updateObject then mutates that same object in place.
				Guid guid = ErsXmlUtils.getMandatoryAttributeGuid(resultIterator);		
				Kind kind = typeSystemManager.aquireKind(guid);		        
				updateObject(resultIterator, kind, objectManager, typeSystemManager,attrDefUserPermissions,database);
				break;
		
			}
			// Advancing happens after every case, because the delegated sets read only through
			// their own child iterators.
			resultIterator.getNext();
		}
	}
	
	public void updateObject(XmlResultIterator resultIterator, TypeObject typeObject, 
			ObjectManager objectManager,
			TypeSystemAccesser typeSystemManager,
			Map<Guid, UserPermissions> attrDefUserPermissions,
			Database database) {	
		Kind kind;
		// Fails unless the iterator sits on a KIND element, and the cast below requires the type
		// object to be a Kind.
		resultIterator.assertElement(Element.KIND);
		kind = (Kind)typeObject;
		//Always do a fully update so clear any previous data
        kind.resetLocalData();
		kind.setGuid(ErsXmlUtils.getMandatoryAttributeGuid(resultIterator));				
		
		// The parent kind is mandatory; it supplies the defaults for the base type, primary
		// attribute and base kind further down.
		Kind parentKind = typeSystemManager.aquireKind(ErsXmlUtils.getMandatoryAttributeGuid(resultIterator, Attribute.PARENT_KIND_ID));
		kind.setParentKind(parentKind); 
		kind.setGlobalKind(typeSystemManager.aquireKind(parentKind.getGuid()));
		
        // (if exists) always apply unreadable
        if(resultIterator.hasAttribute(Attribute.UNREADABLE))
        {
            // An unreadable kind returns before display name, base type, attribute definitions,
            // permissions and the UPDATED_FROM_SERVER event. After the reset, it holds only its
            // GUID, parent, global kind and the flag.
            kind.setUnreadable(resultIterator.getAttributeBool(Attribute.UNREADABLE));
        
            // no more work to do if this is unreadable
            if(kind.isUnreadable())
                return;
        }
        
		// The container GUID is optional. When present, it is also reported to the object manager
		// as a server GUID.
		if(resultIterator.hasAttribute(Attribute.CONTAINER_GUID))
		{
            Guid containerGuid = ErsXmlUtils.getMandatoryAttributeGuid(resultIterator, Attribute.CONTAINER_GUID);
			kind.setContainerGuid(containerGuid);
            objectManager.notifyServerGuid(containerGuid);
		}
		
		
		kind.setDisplayName(resultIterator.getAttribute(Attribute.DISPLAY_NAME));
		
		kind.setSystem(resultIterator.getAttributeBool(Attribute.SYSTEM));
		kind.setPrivate(resultIterator.getAttributeBool(Attribute.PRIVATE));

		kind.setDescription(resultIterator.getAttribute(Attribute.DESCRIPTION));
		kind.setShortName(resultIterator.getAttribute(Attribute.SHORT_NAME));
		
		//XML_TAG_NAME may not always be set, if it's not retrieve the field from the parent kind instead
		if(resultIterator.hasAttribute(Attribute.XML_TAG_NAME))
		{
			// A declared base type must agree with the parent's. A tag giving DOCUMENT under a
			// FOLDER parent logs an error and throws UNEXPECTED_BASE_KIND_TYPE_RECEIVED, while a
			// parent with no base type accepts any tag.
			KindType kindType = getBaseKindType(resultIterator.getAttribute(Attribute.XML_TAG_NAME));
			
			KindType parentKindType = parentKind.getBaseType();
			
			if(parentKindType != null && kindType != null && parentKindType != kindType)
			{
				LogSystem.error(this.getClass(),
				"Expecting parent base kind type <{0}> but received <{1}> for kind <{2}>",
				new Object[]{kindType.toString(),parentKind.toString(), kind.getGuid()});					
				throw new AdapterException(AdapterException.Reason.UNEXPECTED_BASE_KIND_TYPE_RECEIVED,
						new Object[]{kindType.toString()});
			}
			
			kind.setBaseType(kindType);
			// Only kinds that declare their own tag are registered as base kinds, and only when a
			// database was passed in.
			if (database != null) {
			    database.addBaseKind(kindType,kind);
			}
		} else
		{
			// Without the tag, the base type is copied from the parent, which may itself be null.
			kind.setBaseType(parentKind.getBaseType());
		}		
		// The primary attribute and base kind follow the same rule: an explicit GUID wins,
		// otherwise the parent's value is inherited.
		if(resultIterator.hasAttribute(Attribute.PRIMARY_ATTRIBUTE_GUID)){
			kind.setPrimaryAttribute(
					typeSystemManager.aquireAttributeDefinition(
                            ErsXmlUtils.getMandatoryAttributeGuid(resultIterator, Attribute.PRIMARY_ATTRIBUTE_GUID)
							)
						);			
		} else
		{
			kind.setPrimaryAttribute(parentKind.getPrimaryAttribute());
		}
		
		if(resultIterator.hasAttribute(Attribute.BASE_KIND_ID)){
			kind.setBaseKind(
					typeSystemManager.aquireKind(
                            ErsXmlUtils.getMandatoryAttributeGuid(resultIterator, Attribute.BASE_KIND_ID)
							)
						);			
		}else
		{
			kind.setBaseKind(parentKind.getBaseKind());			
		}		
		
		// Children other than the two handled sets are skipped. If both sets appear, whichever is
		// processed later sets the attribute definitions last.
		XmlResultIterator children = resultIterator.getChildIterator();
		
		while(children.hasElement())
		{
			switch(ErsConstants.Element.getElement(children.getElementName()))
			{
			case ATTRIBUTE_DEFINITION_ID_SET: updateAttributeDefinitions(children.getChildIterator(),kind,typeSystemManager);break;
			case KIND_DEF_SPECIALISATION: updateSpecialisedKind(children.getChildIterator(),kind,typeSystemManager);break;
			default: break;
			}

			children.getNext();
		}
		
		// Permissions and the update event come last, so listeners see a kind whose fields are all
		// set.
		kind.addUserPermissions(attrDefUserPermissions);
		kind.notifyEvent(RemoteObject.Event.UPDATED_FROM_SERVER);	
	}


	/**
	 * Starts from the parent's definitions and applies ADDED and REMOVED entries. An added definition
	 * replaces a parent definition with the same display name. A removed definition is dropped from
	 * the set, matching what writeSpecialisedChanges sends.
	 */
	private void updateSpecialisedKind(XmlResultIterator resultIterator, Kind kind, TypeSystemAccesser typeSystemManager) {

		//First, obtain the attribute definitions for the parent
		Collection<AttributeDefinition> attrDefs = kind.getParentKind().getAttributeDefinitions();
		// Works on a new set copied from the parent's definitions, so the edits below do not alter
		// the parent's collection.
		IdentifiableObjectSet<AttributeDefinition> remDefs = new IdentifiableObjectSet<AttributeDefinition>();
		remDefs.addAll(attrDefs);		
		
		if(resultIterator.hasElement()) {
			// Only the first child is examined. A child that is not DEFINITION_SET is logged, and
			// the kind keeps the parent's full set.
			if (Element.DEFINITION_SET != Element.getElement(resultIterator.getElementName())) {
				LogSystem.warn(ErsKindBuilder.class, "Found invalid element in KIND_DEF_SPECIALISATION", new Object[0]);
			}
			else {
				
				// now modify the set; additions and removals are applied
				XmlResultIterator addSet = resultIterator.getChildIterator();			
				while(addSet.hasElement()) {
					Element specialisation = Element.getElement(addSet.getElementName());
					if (Element.ADDED == specialisation)
					{
						AttributeDefinition attributeDefinition = 
							typeSystemManager.aquireAttributeDefinition(
                                    ErsXmlUtils.getMandatoryAttributeGuid(addSet));
						
						// Additions match by display name, not GUID: an added "Priority" evicts
						// the parent's "Priority" even when their GUIDs differ. The search stops
						// at the first match.
						AttributeDefinition obsoleteDef = null;
						for(AttributeDefinition systemDef : remDefs) {
							if (attributeDefinition.getDisplayName().equals(systemDef.getDisplayName())) {
								obsoleteDef = systemDef;
								break;
							}
						}
						if (null != obsoleteDef) 
							remDefs.remove(obsoleteDef);
						
						remDefs.add(attributeDefinition);
					}
					else if (Element.REMOVED == specialisation)
					{
						// Removals acquire the definition by GUID from the type system instead of
						// matching display names, unlike additions.
						remDefs.remove(typeSystemManager.aquireAttributeDefinition(
                                    ErsXmlUtils.getMandatoryAttributeGuid(addSet)));
					}
					addSet.getNext();
				}							
			}
		}
		// Runs even when the set is empty, so the kind always ends up with the parent's
		// definitions less any removed ones.
		kind.setAttributeDefinitions(remDefs);
	}

    @SuppressWarnings("boxing")
	private void updateAttributeDefinitions(XmlResultIterator resultIterator, Kind kind, TypeSystemAccesser typeSystemManager)
	{
		// completeSet collects every listed definition, while fixedSet takes only those explicitly
		// marked non-removable. A missing IS_REMOVABLE attribute counts as removable.
		IdentifiableObjectSet<AttributeDefinition>completeSet = new IdentifiableObjectSet<AttributeDefinition>();
		IdentifiableObjectSet<AttributeDefinition>fixedSet = new IdentifiableObjectSet<AttributeDefinition>();

		while(resultIterator.hasElement())
		{
			AttributeDefinition attributeDefinition = 
				typeSystemManager.aquireAttributeDefinition(
                        ErsXmlUtils.getMandatoryAttributeGuid(resultIterator));
			
			completeSet.add(attributeDefinition);
			// The definition named exactly "Object Number" becomes the kind's object number
			// definition; if several match, the last one wins.
			if (attributeDefinition.getDisplayName().equals("Object Number")) {
				kind.setObjectNumberAttributeDefinition(attributeDefinition);
			}
			
			if (resultIterator.hasAttribute(Attribute.IS_REMOVABLE)) {
				boolean removable = resultIterator.getAttributeBool(Attribute.IS_REMOVABLE);
				
				if (!removable) {
					fixedSet.add(attributeDefinition);
				}
			}
			
			resultIterator.getNext();
		}
		
		kind.setFixedAttributeDefinitions(fixedSet);
		kind.setAttributeDefinitions(completeSet);			
	}
	
	/**
	 * Global kinds are written whole; any other kind is written as a difference from its parent.
	 */
	public ErsStream writeChanges(TypeObject obj) {
		if (obj.isGlobal())
			return writeGlobalChanges(obj);
		else
			return writeSpecialisedChanges(obj);
	}
	
	public ErsStream writeGlobalChanges(TypeObject obj)
	{

		Kind kind = (Kind)obj;
		ErsStream stream = new ErsStream();
		stream.openElement(Element.KIND_SET);
		stream.openElement(Element.KIND);
		// New kinds are sent without a GUID attribute, while existing ones are identified by it.
		if (!kind.isNew()) {
			stream.writeAttribute(kind.getGuid());
		}
		stream.writeAttribute(Attribute.DISPLAY_NAME,kind.getDisplayName());
		stream.writeAttribute(Attribute.DESCRIPTION,kind.getDescription());
		stream.writeAttribute(Attribute.SHORT_NAME,kind.getShortName());
		stream.writeAttribute(Attribute.PARENT_KIND_ID, kind.getParentKind().getGuid());
		// Requires a non-null parent and base kind, since both GUIDs are read unconditionally.
		stream.writeAttribute(Attribute.BASE_KIND_ID, kind.getBaseKind().getGuid());
		stream.openElement(Element.ATTRIBUTE_DEFINITION_ID_SET);
		for(AttributeDefinition ad : kind.getAttributeDefinitions())
		{
            stream.openElement(Element.ATTRIBUTE_DEFINITION_ID);
            stream.writeAttribute(ad.getGuid());
            // Writes IS_REMOVABLE as the inverse of isFixed, which is the value
            // updateAttributeDefinitions reads back into the fixed set.
            stream.writeAttribute(Attribute.IS_REMOVABLE,!kind.isFixed(ad));
            stream.closeElement();
		}

        // Closes ATTRIBUTE_DEFINITION_ID_SET, then KIND, then KIND_SET, innermost first, matching
        // the three opens above.
        stream.closeElement();
        stream.closeElement();
        stream.closeElement();
 
        return stream;
	}

	public ErsStream writeSpecialisedChanges(TypeObject obj)
	{

		Kind kind = (Kind)obj;
		ErsStream stream = new ErsStream();
		stream.openElement(Element.KIND);
		if (!kind.isNew()) {
			stream.writeAttribute(kind.getGuid());
		}
		stream.writeAttribute(Attribute.PARENT_KIND_ID, kind.getParentKind().getGuid());
		// The container GUID is always written here, although on reading it is optional.
		stream.writeAttribute(Attribute.CONTAINER_GUID, kind.getContainerGuid());
		stream.openElement(Element.KIND_DEF_SPECIALISATION);
		stream.openElement(Element.DEFINITION_SET);

		//Add any additional attribute definitions for the kind
		Collection<AttributeDefinition> myDefs = kind.getAttributeDefinitions();
		Collection<AttributeDefinition> parentDefs  = kind.getParentKind().getAttributeDefinitions();
		
		// Own set {A,B,D} against parent {A,B,C} writes ADDED D and REMOVED C. Read back through
		// updateSpecialisedKind, this again gives {A,B,D}, even if D replaces a same-named C.
		for (AttributeDefinition oneOfMine : myDefs) {
			if (!parentDefs.contains(oneOfMine)) {
				stream.openElement(Element.ADDED);
				stream.writeAttribute(oneOfMine.getGuid());
				stream.closeElement();
			}
		}
		
		for (AttributeDefinition oneOfParents : parentDefs) {
			if (!myDefs.contains(oneOfParents)) {
				stream.openElement(Element.REMOVED);
				stream.writeAttribute(oneOfParents.getGuid());
				stream.closeElement();
			}
		}
		
		stream.closeElement(); // DEFINITION_SET
        stream.closeElement(); // KIND_DEF_SPECIALISATION
        stream.closeElement(); // KIND
 
        return stream;
	}
	
	/** The attribute definition builder kind objects depend on */
	private final ErsAttributeDefinitionBuilder ersAttributeDefinitionBuilder;
    
	/** The attribute type builder kind objects depend on */
	final private ErsAttributeTypeBuilder ersAttributeTypeBuilder;

}
