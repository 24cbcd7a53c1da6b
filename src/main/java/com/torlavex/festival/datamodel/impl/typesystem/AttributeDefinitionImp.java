package com.torlavex.festival.datamodel.impl.typesystem;

import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.DatabaseConfiguration;
import com.torlavex.festival.datamodel.api.Enumeration;
import com.torlavex.festival.datamodel.api.GlobalTypeAccessor;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.exception.DataFormatException;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.base.TempGuid;
import com.torlavex.festival.datamodel.impl.data.AttributeValueImpl;
import com.torlavex.festival.datamodel.impl.data.DatabaseConfigurationImpl;
import com.torlavex.festival.datamodel.impl.data.UserPermissionsImpl;
import com.torlavex.festival.datamodel.impl.typesystem.conversion.DataConverter;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;
import com.torlavex.festival.generalservices.util.UrnUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class AttributeDefinitionImp extends TypeObjectImp implements AttributeDefinition, InternalAttributeDefinition {

	/**
	 * Indicates which value is specialized
	 */
	public static enum SpecializedValue {
		/**
		 * Each constant's index is its bit position among the specialization flags, so these
		 * numbers must stay fixed and must not repeat.
		 */
		MINIMUM( 0 ),
		MAXIMUM( 1 ),
		DEFAULT( 2 ),
		DESCRIPTION( 3 ),
		INHERITS( 4 ),
		ENUMERATION( 5 );
		private int bitIndex;
		SpecializedValue( int bitIndex ) {
			this.bitIndex = bitIndex;
		}
		public int getIndex() {
			return bitIndex;
		}
	}
	
	private boolean system;
	private boolean privateAttr;
	private boolean history;
	private boolean inherits;
	private boolean mandatory;
	private boolean systemMaintained;
	
	private int precision;
	private AttributeType attributeType;
	private AttributeValueImpl maximumValue = new AttributeValueImpl(UserPermissionsImpl.readOnlyPermissions);
	private AttributeValueImpl minimumValue = new AttributeValueImpl(UserPermissionsImpl.readOnlyPermissions);
	private AttributeValueImpl defaultValue = new AttributeValueImpl(UserPermissionsImpl.defaultPermissions);
	private String currency;
	private String shortName;
	private Integer index;
	private String predicateUri;
	private String baseUri;
	private DataConverter converter;
	private AttributeDefinition globalDefinition;
	private AttributeDefinition parentDefinition;
	// Flag if this attribute definition has global attribute mappings
	private boolean hasGlobalMappings;

	// flags: MINIMUM = 0x0000000000000001, MAXIMUM = 0x0000000000000002, DEFAULT = 0x0000000000000004, DESCRIPTION = 0x0000000000000008, INHERITS = 0x0000000000000010, ENUMERATION = 0x0000000000000020; 
	private SpecializationAccountant specializationAccountant = new SpecializationAccountant();
	
	// Enumeration lists
	// sortList is calculated by ordering visibilityList according to the order in the enumeration.
	// If either of the lists below is null use the enumerations sort list.
	private List<Integer> displayList;
	private List<Integer> visibilityList;
	private List<Integer> sortList;
	
	
	private TypeObjectManager<AttributeDefinition> typeObjectManager;
	private boolean readLocked;
	private Locale locale;
	/**
	 * Flag to indicate if this AttributeDefinition is actually associated with
	 * an rdf:Statement dxl file.  These are not always tied to the attribute 
	 * definition (e.g. screen layout attributes control the look and feel of 
	 * attributes in a given view).
	 */
	private boolean isLayoutDxl = false;
	/**
	 * Flag to indicate if this AttributeDefnition is actually associated with
	 * an rdf:Statement dxl file.  These will be true if they come from the 
	 * Attribute Set.
	 */
	private boolean isAttributeDxl = false;

	
	private static final long serialVersionUID = -5097602960046107363L;


	protected AttributeDefinitionImp( Guid guid, TypeObjectManager<AttributeDefinition> typeObjectManager ) {
		super( guid );
		this.typeObjectManager = typeObjectManager;
		
		// Construction asserts the type system may be changed before any field is reset.
		assertTypeSystemImmutability();
		resetLocalData();
	}

	
	public static AttributeDefinition create( Guid guid, TypeObjectManager<AttributeDefinition> typeObjectManager) {
		AttributeDefinition ad = new AttributeDefinitionImp( guid, typeObjectManager );
		return ad;
	}
	

	public void writeChanges() {
		// Only objects in the MODIFIED state are sent to the manager, so calling this on an
		// unchanged object does nothing.
		if ( isState( RemoteObject.State.MODIFIED ) ) {
			TypeObjectManager<AttributeDefinition> typeObjectManager = getManager();
			typeObjectManager.writeChanges( this );
		}
	}
	

	protected TypeObjectManager<AttributeDefinition> getManager() {
		return typeObjectManager;
	}


/**
 * Reset all local data, which includes things changed by the user, but 
 * not user permissions.
 */
public void resetLocalData() {
	// The superclass is reset first, then every field of this class; user permissions and the
	// attribute type are kept.
	super.resetLocalData();
	
	system = false;
	privateAttr = false;
	history = false;
	inherits = false;
	mandatory = false;
	systemMaintained = false;

	precision = 2;
	currency = "";
	shortName = "";
	globalDefinition = null;
	parentDefinition = null;
	
	displayList = null;
	visibilityList = null;
	sortList = null;
	
	// The value holders are cleared in place rather than replaced, so references handed out
	// through getMinimumValue and the like stay valid.
	maximumValue.clear();
	minimumValue.clear();
	defaultValue.clear();
	
	specializationAccountant.clear();
    
	readLocked = false;
	
	isLayoutDxl = false;
	isAttributeDxl = false;
	
	// Clean up
	index = null; 
	predicateUri = null;
	baseUri = null;
	hasGlobalMappings = false;
}


//	********** Methods defined by AttributeDefinition  ******
	
	public void setAttributeType( AttributeType attrType ) {
		attributeType = attrType;
	}
	
	public AttributeType getAttributeType() {
		return attributeType;
	}

	public AttributeType getAttributeTypeForEnum() {
		
		// With global mappings, the attribute type found for the predicate uri in the global type
		// system wins over the local type; otherwise, or when the lookup gives null, the local
		// type is used.
		if ( hasGlobalMappings ) {
			DatabaseConfiguration databaseConfiguration = DatabaseConfigurationImpl.getInstance();
			GlobalTypeAccessor globalTypeAccessor = databaseConfiguration.getGlobalTypeAccessor();
			AttributeType globalAttributeType = globalTypeAccessor.getAttributeTypeByPredicateUri( predicateUri );
			if ( globalAttributeType != null ) {
				return globalAttributeType;
			}
		}
		
		return attributeType;
	}
	
	
public Enumeration getEnumeration() {
	if ( !isEnumerated() ) {
		return null;
	}
	
	// The cast relies on every enumerated attribute type being an Enumeration, including the
	// global one chosen above.
	return (Enumeration) getAttributeTypeForEnum();
}

public void changeEnumeration( Enumeration enumType ) {
	// Once saved, an enumerated definition cannot switch enumerations; only new ones or ones not
	// yet enumerated may change.
	if ( !isNew() && isEnumerated() ) {
		throw new DataModelException(DataModelException.Reason.ATTRIBUTE_DEFINITION_NOT_ENUMERATION);
	}

	if ( !isGlobal() ) {
		throw new DataModelException(DataModelException.Reason.INVALID_ACTION_ON_SPECIALIZATION);
	}
	
	assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	// Private lists and specialization flags refer to ids of the old enumeration, so they are all
	// dropped together with it.
	attributeType = enumType;
	displayList = null;
	visibilityList = null;
	sortList = null;
	specializationAccountant.clear();
		
	notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
}

public void changeFundamentalType(Type type) {
	// The fundamental type can only change before the definition is first saved.
	if ( !isNew() ) {
		throw new DataModelException(DataModelException.Reason.INVALID_TYPE_CHANGE);
	}
	
	if ( !isGlobal() ) {
		throw new DataModelException(DataModelException.Reason.INVALID_ACTION_ON_SPECIALIZATION);
	}
	
	assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	attributeType = ((AttributeDefinitionManager)getManager()).getAttributeType(type);
	notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
}

public Type getFundamentalType() {
	return attributeType.getFundamentalType();
}


public boolean isEnumerated() {
	return attributeType.isEnumerated();
}


	
	public boolean hasMinMax() {
		// Only decimal, number, date-time and monetary types have bounds.
		return ( attributeType.getFundamentalType() == Type.DECIMAL
				|| attributeType.getFundamentalType() == Type.NUMBER  
				|| attributeType.getFundamentalType() == Type.DATE_TIME 
				|| attributeType.getFundamentalType() == Type.MONETARY );
	}
	
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void changeCurrency( String theCurrency) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		currency = theCurrency;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	
	public void changeDescription( String newDescription ) {
		super.changeDescription( newDescription );
		// For a global definition this does nothing, because setSpecialized ignores globals.
		setSpecialized( SpecializedValue.DESCRIPTION, true );
	}
	
	public void changeDisplayName( String newDisplayName ) {
		// Only a global definition may be renamed; a specialization keeps the global's name.
		if ( !isGlobal() ) {
			throw new DataModelException(DataModelException.Reason.INVALID_ACTION_ON_SPECIALIZATION);
		}
		super.changeDisplayName( newDisplayName );
	}
	
	public boolean recordsHistory() {
		return history;
	}
	public void setHistory( boolean history ) {
		this.history = history;
	}
	public void changeRecordsHistory( boolean theHistory ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		history = theHistory;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	public boolean isInherits() {
		return inherits;
	}
	public void setInherits(boolean inherits) {
		this.inherits = inherits;
	}
	public void changeInherits( boolean isInherits ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		inherits = isInherits;
		// The new value is marked specialized, so a child keeps its own setting apart from its
		// parent.
		setSpecialized( SpecializedValue.INHERITS, true );
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	public boolean isMandatory() {
		return mandatory;
	}
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	public void changeMandatory( boolean newMandatory ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		mandatory = newMandatory;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}

	public String getMaximum() {
		String plainValue = maximumValue.getServerPlainValue(this);
		// An empty server value means no maximum was set, and the caller gets null rather than an
		// empty display string.
		if (plainValue.equals("")) {
			return null;
		}
		return maximumValue.getDisplayValue(this);
	}

	
	public void setMaximum( String serverMaximum ) {
		DrmlValue cv = new DrmlValueImpl(serverMaximum);
		maximumValue.setValue(cv);
	}
	
	
	public void changeMaximum( String displayMaximum ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		maximumValue.setDisplayValue(displayMaximum);
		setSpecialized( SpecializedValue.MAXIMUM, true );
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	public String getMinimum() {
		String plainValue = minimumValue.getServerPlainValue(this);
		// An empty server value means no minimum was set, and the caller gets null.
		if (plainValue.equals("")) {
			return null;
		}
		return minimumValue.getDisplayValue(this);
	}
	
	public void setMinimum( String serverMinumum ) {
		DrmlValue cv = new DrmlValueImpl(serverMinumum);
		minimumValue.setValue(cv);
	}
	
	
	public void changeMinimum( String displayMinimum ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		minimumValue.setDisplayValue(displayMinimum);
		setSpecialized( SpecializedValue.MINIMUM, true );
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}

	
	public String getDefault() {
		return defaultValue.getDisplayValue(this);
	}
	
	public AttributeValue getDefaultValue() {
		return defaultValue;
	}
	
	public AttributeValue getMinimumValue() {
		return minimumValue;
	}
	
	public AttributeValue getMaximumValue() {
		return maximumValue;
	}
	
	public String getMinimumValueString() {
		return minimumValue.toString();
	}
	
	public String getMaximumValueString() {
		return maximumValue.toString();
	}
	
	public void changeDefault( String newDefault ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		defaultValue.setDisplayValue(this, newDefault);
		setSpecialized( SpecializedValue.DEFAULT, true );
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	public void setDefault( DrmlValue newDefaultValue ) {
		defaultValue.setValue(newDefaultValue);
	}
	
	public int getPrecision() {
		return precision;
	}
	public void setPrecision( int precision ) {
		this.precision = precision;
	}
	public void setReadLocked( boolean readLocked ) {
		this.readLocked = readLocked;
	}
	public boolean isReadLocked() {
		return readLocked;
	}
	public void changePrecision( int newPrecision ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		precision = newPrecision;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}

	public boolean isPrivate() {
		return privateAttr;
	}
	public void setPrivate( boolean privateAttr ) {
		this.privateAttr = privateAttr;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public void changeShortName( String newShortName ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		shortName = newShortName;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	// For efficiency - only retrieve once.
	private DataConverter getConverter() {
		// The converter is built once and cached; later changes to type or precision do not
		// rebuild it.
		if ( converter != null ) {
			return converter;
		}
		converter = DataConverter.create(this);
		return converter; 
	}
	
	public String convertToDisplay( String value ) {
		return getConverter().toDisplay(value);
	}
	
	public String convertToServer( String value ) {
		return getConverter().toServer(value);
	}
	
	public void validateDisplay( String value ) throws DataFormatException {
		getConverter().validateDisplay(value);
	}
	
	public boolean isSystem() {
		return system;
	}
	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isSystemMaintained() {
		return systemMaintained;
	}

	public void setSystemMaintained( boolean systemMaintained ) {
		this.systemMaintained = systemMaintained;
	}
	
	public AttributeDefinition getGlobalDefinition() {
		return globalDefinition;
	}

	public void setGlobalDefinition( AttributeDefinition globalDefinition ) {
		this.globalDefinition = globalDefinition;
	}
	
	public AttributeDefinition getParentDefinition() {
		return parentDefinition;
	}

	public void setParentDefinition( AttributeDefinition parentDefinition ) {
		this.parentDefinition = parentDefinition;
	}
	
	/*
	 * @see com.torlavex.festival.datamodel.api.InternalAttributeDefinition#createSpecializedAttributeDefinition(com.torlavex.festival.generalservices.identity.Guid)
	 */
	public AttributeDefinition createSpecializedAttributeDefinition( Guid containerGuid ) {
		
		// A child's parent must already exist in the type system, so a new, unsaved global cannot
		// be specialized.
		if ( isNew() ) {
			// Can't create new specializations until global is saved to type system. 
			throw new DataModelException(DataModelException.Reason.TYPE_SYSTEM_MUST_BE_CREATED);
		}
		String repositoryId = UrnUtils.getRepositoryIdFromGuid( containerGuid );
		// The child gets a temporary guid within the container's repository and shares this
		// definition's manager.
		AttributeDefinition childAd = new AttributeDefinitionImp( new TempGuid(repositoryId), getManager() );
		childAd.setParentDefinition( this );
		childAd.setContainerGuid( containerGuid );
		childAd.setAttributeType( attributeType );
		if ( isEnumerated() ) {
			// The child starts with its own copies of the parent's effective lists.
			childAd.setEnumerationSpecialization( new ArrayList<Integer>( getVisibilityList() ), new ArrayList<Integer>( getDisplayList() ) );
		}
		return childAd;
	}

	public boolean isSpecialized( SpecializedValue val ) {
		// A global definition is never specialized, whatever flags the accountant holds.
		if ( isGlobal() ) {
			return false;
		}
		return specializationAccountant.isSpecialized(val);
	}
	public void clearAllSpecializationFlags() {
		specializationAccountant.clear();
	}
	public void setSpecialized( SpecializedValue val, boolean special ) {
		if ( isGlobal() ) {
			return;
		}
		specializationAccountant.setSpecialized(val, special);
	}

	public void setEnumerationSpecialization( List<Integer> visibilityList, List<Integer> displayValues ) {
		this.visibilityList = visibilityList;
		this.displayList = displayValues;
		// The sort list is derived from visibility, so it is cleared to be rebuilt on the next
		// call to getSortList.
		sortList = null;
	}
	
	
	public List<String> getDisplayValues() {
		if ( !isEnumerated() ) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		List<String> values = new ArrayList<String>();
		for ( int id : getDisplayList() ) {
			values.add( getEnumeration().getValue(id) );
		}
		return values;
	}
	
	public List<String> getSortValues() {
		if ( !isEnumerated() ) {
			throw new DataModelException(DataModelException.Reason.NOT_AN_ENUMERATION);
		}
		List<String> values = new ArrayList<String>();
		for ( int id : getSortList() ) {
			values.add( getEnumeration().getValue(id) );
		}
		return values;
	}
	
	
	public void reorderDisplayValues( List<String> values ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		
		// A reorder must name exactly as many values as are currently visible; neither adding nor
		// dropping is allowed here.
		if ( values.size() != getVisibilityList().size() ) {
			throw new DataModelException(DataModelException.Reason.INVALID_ENUMERATION_REORDER);
		}
		
		// Private copies are taken before checking membership, because displayList may still be
		// null while the enumeration's shared list is in use.
		obtainPrivateEnumerationLists();
		
		List<Integer> newDisplayList = new ArrayList<Integer>();
		for (String aValue : values) {
			Integer id = getEnumeration().getId(aValue);
			// An id below zero marks a value that is not in the enumeration.
			if ( id < 0 ) {
				throw new DataModelException(DataModelException.Reason.ENUMERATION_VALUE_NOT_PRESENT, aValue);
			}
			
			if ( newDisplayList.contains(id) ) {
				throw new DataModelException(DataModelException.Reason.DUPLICATE_ENUMERATION_VALUE, aValue);
			}
			
			if ( !displayList.contains(id) ) {
				throw new DataModelException(DataModelException.Reason.ENUMERATION_VALUE_NOT_PRESENT, aValue);				
			}
			
			newDisplayList.add(id);
		}
		// Only display order changes; visibility, and so the sort list, stay the same.
		this.displayList = newDisplayList;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}

	public void changeDisplayValues( List<String> values ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		// The old list is read before the fields are replaced, so the added and removed ids can be
		// worked out against it.
		List<Integer> oldList = getVisibilityList();
		visibilityList = new ArrayList<Integer>();
		displayList = new ArrayList<Integer>();
		for (String aValue : values) {
			Integer id = getEnumeration().getId(aValue);
			// An unknown value throws after the lists have been partly rebuilt, which leaves them
			// holding only the values before it.
			if ( id < 0 ) {
				throw new DataModelException(DataModelException.Reason.ENUMERATION_VALUE_NOT_PRESENT, aValue);
			}
			visibilityList.add(id);
			displayList.add(id);
		}
		sortList = null;
				
		// Example: old [1,2,3] and new [2,4] record removed 1 and 3 and added 4.
		for (Integer i: oldList) {
			if ( !visibilityList.contains(i) ) {
				specializationAccountant.addRemovedIndex(i);
			}
		}
		for (Integer i: visibilityList) {
			if ( !oldList.contains(i) ) {
				specializationAccountant.addAddedIndex(i);
			}
		}
		
		setSpecialized(SpecializedValue.ENUMERATION, true);
				
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	
	/**
	 * Copy-on-write: the enumeration's shared sort list is copied before any local edit, so the
	 * edit cannot change the shared list.
	 */
	private void obtainPrivateEnumerationLists() {
		if ( visibilityList == null ) {
			// Copy global list
			visibilityList = new ArrayList<Integer>();
			visibilityList.addAll( getEnumeration().getSortList() );
		}

		if ( displayList == null ) {
			// Copy global list
			displayList = new ArrayList<Integer>();
			displayList.addAll( getEnumeration().getSortList() );
		}
	}
	
	
	public void removeEnumerationValue( String value ) {
		assertValidEvent( RemoteObject.Event.MODIFIED_LOCALLY );
		int id = getEnumeration().getId(value);
		if ( id < 0 ) {
			throw new DataModelException(DataModelException.Reason.ENUMERATION_VALUE_NOT_PRESENT, value);
		}
		obtainPrivateEnumerationLists();
				
		// Removing by Integer.valueOf removes the element with that value rather than the one at
		// that position.
		visibilityList.remove(Integer.valueOf(id) );
		displayList.remove(Integer.valueOf(id) );
		sortList = null;
		notifyEvent( RemoteObject.Event.MODIFIED_LOCALLY );
	}
	
	
	public boolean enumerationContains( String value ) {
		// Every id that getIdList returns must be known (not below zero) and visible; an empty id
		// list counts as contained.
		int[] list = getEnumeration().getIdList(value);
		List<Integer> visiblityList = getVisibilityList();
		for (int id : list ) {
			if ( id < 0 ) {
				return false;
			}
			if ( !visiblityList.contains(id))  {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the visible value ids in the enumeration's sort order.
	 */
	public List<Integer> getSortList() {
		if ( !isEnumerated() ) {
			return Collections.emptyList();
		}

		// The sort list is cached until visibility changes: visible ids in the enumeration's own
		// order. Example: enumeration order [3,1,2] with visible [1,3] gives [3,1].
		if ( sortList == null ) {
			List<Integer> visibleList = getVisibilityList();
			sortList = new ArrayList<Integer>();
			for (int anIndex : getEnumeration().getSortList() ) {
				Integer index = Integer.valueOf(anIndex);
				if ( visibleList.contains(index) ) {
					sortList.add(index);
				}
			}
		}
		return Collections.unmodifiableList(sortList);
	}

	
	public List<Integer> getDisplayList() {
		if ( !isEnumerated() ) {
			return Collections.emptyList();
		}
		
		if (displayList == null ) {
			// Use global definition
			return getEnumeration().getSortList();
		}
		return Collections.unmodifiableList(displayList);
	}


	public List<Integer> getVisibilityList() {
		if ( !isEnumerated() ) {
			return Collections.emptyList();
		}
		
		if (visibilityList == null ) {
			// Use global definition
			return getEnumeration().getSortList();
		}
		return Collections.unmodifiableList(visibilityList);
	}
	
	
	public List<Integer> getRemovedIndexList() {
		return specializationAccountant.getRemovedIndexList();
	}
	
	public List<Integer> getAddedIndexList() {
		return specializationAccountant.getAddedIndexList();
	}
	
	public String toString() {
		return getGuid() + "[" + getDisplayName() + "]" + ( isEnumerated() ? "[Enum]" : "");
	}	

	public void setLocale( Locale value ) {
		locale = value;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns the colour for the passed in attribute value.
	 * 
	 * @param value
	 * @return
	 */
	public String getAttrdefColourForValue(DrmlValue value) {
		String colour = "Black";
		
		if (getAttributeType().isEnumerated())
		{		
			List<String> colourList = getAttributeType().getColourList();
			// -1 stays when the value is not numeric or cannot be read, and any such value gives
			// "Black".
			int numericValue = Integer.valueOf(-1);
			try {
				numericValue = Integer.parseInt(DrmlTransformations.transformValueToPlainTextString(value));
			} catch (NumberFormatException e) {}
			catch (XMLStreamException x) {}
			// Only ids above zero pick a colour; an id past the end of the colour list throws.
			if (numericValue > 0) {
				colour = colourList.get(numericValue);
			}
		}		
		return colour;
	}

	/**
	 * In some cases attribute definitions are not tied to actual RDF statements
	 * in a dxl file.  
	 */	
	public void setAttributeDxl(Boolean attributeDxl) {
		// A null argument leaves the flag unchanged.
		if ( attributeDxl != null){
			isAttributeDxl = attributeDxl;
		}
	}
	
	/**
	 * In some cases attribute definitions are not tied to actual RDF statements
	 * in a dxl file.  
	 */	
	public boolean isAttributeDxl() {
		return isAttributeDxl;
	}
	
	/**
	 * Flag an attribute definition being set as a layout dxl.  
	 * 
	 * Attribute definitions normally represent a rdf:Statement in a given 
	 * document. Layout information for a view for instance.
	 */	
	public void setLayoutDxl(boolean layoutDxl) {
		this.isLayoutDxl = layoutDxl;
	}
	
	/**
	 * In some cases attribute definitions are not tied to actual RDF statements
	 * in a dxl file.  
	 */	
	public boolean isLayoutDxl() {
		return isLayoutDxl;
	}	
	
	/**
	 * Set the unique index value for this attribute definition - used to create
	 * the Uri value.  If the index is <= 0, then we reset it to null.
	 * @param index  The unique index value for this attr.
	 */
	public void setIndex(int index) {
		// Zero and negative values are stored as null, which makes getUri return null.
		this.index = index > 0 ? index : null;
	}
	
	/**
	 * Get the unique index value used to create the Uri value - null 
	 * if not set.
	 * @return Integer The unique index value if it exists, else null
	 */
	public Integer getIndex() {
		return index;
	}
	
	
	/**
	 * Setter for the base Uri used for this rdf:Statement (if available)
	 * @param String baseUri  The value for the base uri
	 */
	public void setBaseUri(String baseUri) {
		// The field is assigned before validation, so a rejected uri still stays set. Null or
		// blank values are accepted without a check.
		this.baseUri = baseUri;
		if (baseUri != null 
				&& baseUri.trim().length() > 0 
				&& !UriUtils.isValidPredicateUri(baseUri)) {
			LogSystem.debug(this.getClass(), "Unable to use invalid base uri <{0}> for attr def <{1}>", new Object[] {baseUri, getDisplayName()});
			throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {baseUri});
		}
		if (LogSystem.isDebugEnabled(this.getClass())) {
			LogSystem.debug(this.getClass(), "Setting base uri to <{0}> for attr def <{1}>", new Object[] {baseUri, getDisplayName()});
		}
	}
	
	/**
	 * Getter for the base Uri value used for this rdf:Statement (if available)
	 */
	public String getBaseUri() {
		return baseUri;
	}

	/**
	 * Get the unique Uri for this attr def.  If there is not enough information
	 * this will return null
	 * @return	String	The Uri value if available, else null.
	 */	
	public String getUri() {
		return getUri(null);
	}
	/**
	 * Get the unique Uri for this attr def.  If there is not enough information
	 * this will return null.  This will use the passed in default namespace
	 * to establish the namespace if there is no value in the BaseUri.
	 * @param String rmPropertyUri  The default RM namespace to use.
	 */
	public String getUri(String rmPropertyUri) {
		String uri = null;
	
		if (baseUri != null && index != null && index.intValue() > 0) {
			uri = baseUri + "/types/attrDef-" + index;
		} else if (rmPropertyUri != null && index != null && index.intValue() > 0) {
			uri = rmPropertyUri + "attrDef-" + index;
		}
		
		return uri;
	}

	/**
	 * Get the list of enum value uri's associated with this attribute definition.
	 * Note that this does not return the actual predicate values as extracted, but rather
	 * builds the standard enum values based on the attr def index.
	 * @param rmPropertyUri
	 * @return
	 */
	public List<String> getEnumValueUriList(String rmPropertyUri) {
		if (!isEnumerated()) {
			return null;
		}

		// A null display list means this definition still follows the enumeration's own lists; in
		// that case an empty list is returned instead of a uri per value.
		if (null == displayList) {
			return Collections.unmodifiableList(new ArrayList<String>());	
		}

		// The array is sized one past the display list so that ids 1..n fit at their own position;
		// slot 0 and any id not listed stay null. Example: display list [1, 3, 2] gives an array
		// of length 4 with slots 1, 2 and 3 filled and slot 0 null.
		String[] enumValueUriArray = new String[displayList.size() + 1];

		String enumValueUri = null;
		// From the display list, build up the list of uri's for all visible enum values
		for (Integer index : displayList) {
			if (index != null) {
				// Fail if the index is not within the array size.
				if (index >= enumValueUriArray.length) {
					LogSystem.debug(this.getClass(), "The enum value index is invalid for index <{0}>, attr def <{1}> and default namespace <{2}>", new Object[] {index, getDisplayName(), rmPropertyUri});
					throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY, new Object[] {getDisplayName()});
				}
				// If getUri returns null because index or namespace is missing, the text
				// "null#<id>" is built here and is then checked as a predicate uri just below.
				enumValueUri = getUri(rmPropertyUri) + "#" + index;
				enumValueUriArray[index] = enumValueUri;
				if (!UriUtils.isValidPredicateUri(enumValueUri)) {
					LogSystem.debug(this.getClass(), "The enum value predicate uri is invalid.  Uri <{0}> for enum value index <{1}>, attr def <{2}> and default namespace <{3}>", new Object[] {enumValueUri, index, getDisplayName(), rmPropertyUri});
					throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {enumValueUri});
				}
				if (LogSystem.isDebugEnabled(this.getClass())) {
					LogSystem.debug(this.getClass(), "Adding user mapped enum value predicate uri enum value uri <{0}> for enum value index <{1}>, attr def <{2}> and default namespace <{3}>", new Object[] {enumValueUri, index, getDisplayName(), rmPropertyUri});
				}
			}
		}
		
		List<String> enumValueUriList = Arrays.asList(enumValueUriArray);
		return Collections.unmodifiableList(enumValueUriList);
	}

	
	/**
	 * Get the predicate Uri if available
	 * @return	String	The predicate Uri value if available, else null.
	 */	
	public String getPredicateUri() {
		return predicateUri;
	}

	/**
	 * Get the predicate Uri if available.  If not, use the default namespace
	 * to pick up any DXL/attr set files created by the user.
	 * @param String rmPropertyUri	The default namespace to use.
	 * @return	String	The predicate Uri value if available, else null.
	 */	
	public String getPredicateUri(String rmPropertyUri) {
		String predicate = predicateUri;
		// A mapped predicate uri wins; the index-based uri is only a fallback and may still be
		// null when no namespace is known.
		if (predicateUri == null && index != null) {
			predicate = getUri(rmPropertyUri);
		}
		return predicate;
	}

	
	/**
	 * Setter for the mapped predicate Uri used for this rdf:Statement/attribute (if available)
	 * @param String predicateUri  The mapped predicate Uri value for this attr.
	 */
	public void setPredicateUri(String predicateUri) {
		// The field is assigned before validation, so an invalid uri stays stored even though the
		// exception is thrown.
		this.predicateUri = predicateUri;
		if (!UriUtils.isValidPredicateUri(predicateUri)) {
			LogSystem.debug(this.getClass(), "Unable to use invalid predicate uri <{0}> for attr def <{1}>", new Object[] {predicateUri, getDisplayName()});
			throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {predicateUri});
		}
		if (LogSystem.isDebugEnabled(this.getClass())) {
			LogSystem.debug(this.getClass(), "Setting predicate uri to <{0}> for attr def <{1}>", new Object[] {predicateUri, getDisplayName()});
		}
	}
	
	
	/**
	 * Returns the index based predicate Uri when the passed in predicate Uri is this
	 * attr's mapped predicate Uri and differs from it, else null.
	 */
	public String getOverriddenPredicateUri(String rmPropertyUri, String overridingPredicate) {
		String overriddenPredicateUri = null;
		// An override is returned only when the caller's predicate is this attribute's mapped uri
		// and differs from the index-based form "<ns>attrDef-<index>"; in every other case the
		// result is null.
		if (overridingPredicate != null 
				&& predicateUri != null 
				&& predicateUri.equals(overridingPredicate) 
				&& index != null 
				&& !overridingPredicate.equals(rmPropertyUri + "attrDef-" + index)) {
			
			// We need to create the overridden uri
			overriddenPredicateUri = rmPropertyUri + "attrDef-" + index;
		}
		
		return overriddenPredicateUri;
	}
	

	/**
	 * Get the list of enum values predicate uri's associated with this attribute definition.
	 * @return List<String> The list of enum value predicate uri's
	 */
	public List<String> getEnumValuePredicateUriList() {
		if (!isEnumerated()) {
			return null;
		}

		// As in the overload taking a namespace, a definition without a private display list
		// gives an empty list.
		if (null == displayList) {
			return Collections.unmodifiableList(new ArrayList<String>());
		}

		String[] enumValuePredicateUriArray = new String[displayList.size() + 1];
		// toArray fills the array with the type's uris; if the type's list is longer than the
		// array, the larger array it returns is used instead.
		enumValuePredicateUriArray = getAttributeTypeForEnum().getEnumValuePredicateUriList().toArray(enumValuePredicateUriArray);
		String enumValuePredicateUri = null;
		
		// From the display list, build up the list of uri's for all visible enum values
		for (Integer index : displayList) {
			if (index != null) {
				// Fail if the index is not within the array size.
				if (index < enumValuePredicateUriArray.length) {
					// A visible id with no mapped uri is an error here, whereas the overload
					// taking a namespace builds an index-based uri for it.
					if (enumValuePredicateUriArray[index] == null) {
						throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {"Invalid enum value uri at index [" + index + "] for [" + shortName + "]"});
					}
					
					enumValuePredicateUri = enumValuePredicateUriArray[index];
					if (!UriUtils.isValidPredicateUri(enumValuePredicateUri)) {
						LogSystem.debug(this.getClass(), "The enum value predicate uri is invalid.  Uri <{0}> for enum value index <{1}>, attr def <{2}>", new Object[] {enumValuePredicateUri, index, getDisplayName()});
						throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {enumValuePredicateUri});
					}
					if (LogSystem.isDebugEnabled(this.getClass())) {
						LogSystem.debug(this.getClass(), "Adding user mapped enum value predicate uri enum value uri <{0}> for enum value index <{1}>, attr def <{2}>", new Object[] {enumValuePredicateUri, index, getDisplayName()});
					}
				} else {
					throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {"Invalid enum value uri at index [" + index + "] for [" + shortName + "]"});
					
				}
			}
		}
				
		List<String> enumValuePredicateUriList = Arrays.asList(enumValuePredicateUriArray);
		return Collections.unmodifiableList(enumValuePredicateUriList);
	}
	
	
	public List<String> getEnumValuePredicateUriList(String rmPropertyUri) {
		if (!isEnumerated()) {
			return null;
		}

		if (null == displayList) {
			return Collections.unmodifiableList(new ArrayList<String>());	
		}
		
		String[] enumValuePredicateUriArray = new String[displayList.size() + 1];
		enumValuePredicateUriArray = getAttributeTypeForEnum().getEnumValuePredicateUriList().toArray(enumValuePredicateUriArray);
		String enumValuePredicateUri = null;
		// From the display list, build up the list of uri's for all visible enum values
		for (Integer index : displayList) {
			// Each id is checked on its own and failures are caught below, so one bad entry leaves
			// its slot as it was and does not abort the whole list.
			try{
			if (index != null) {
				// Fail if the index is not within the array size.
				if (index >= enumValuePredicateUriArray.length) {
					LogSystem.debug(this.getClass(), "The enum value index is invalid for index <{0}>, attr def <{1}> and default namespace <{2}>", new Object[] {index, getDisplayName(), rmPropertyUri});
					throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY, new Object[] {getDisplayName()});
				}
				
				// Slots with no mapped uri fall back to the index-based uri "<attrDef uri>#<id>",
				// for example "…attrDef-7#3".
				if (enumValuePredicateUriArray[index] == null) {
					enumValuePredicateUri = getUri(rmPropertyUri) + "#" + index;
					enumValuePredicateUriArray[index] = enumValuePredicateUri;
				}
				enumValuePredicateUri = enumValuePredicateUriArray[index];
				if (!UriUtils.isValidPredicateUri(enumValuePredicateUri)) {
					LogSystem.debug(this.getClass(), "The enum value predicate uri is invalid.  Uri <{0}> for enum value index <{1}>, attr def <{2}> and default namespace <{3}>", new Object[] {enumValuePredicateUri, index, getDisplayName(), rmPropertyUri});
					throw new ResourceException(ResourceException.Reason.INVALID_PROPERTY_URI, new Object[] {enumValuePredicateUri});
				}
				if (LogSystem.isDebugEnabled(this.getClass())) {
					LogSystem.debug(this.getClass(), "Adding user mapped enum value predicate uri enum value uri <{0}> for enum value index <{1}>, attr def <{2}> and default namespace <{3}>", new Object[] {enumValuePredicateUri, index, getDisplayName(), rmPropertyUri});
				}
			}
			} catch (ResourceException rE) {
				// Invalid entries are skipped.
			}
		}
		
		List<String> enumValuePredicateUriList = Arrays.asList(enumValuePredicateUriArray);
		return Collections.unmodifiableList(enumValuePredicateUriList);
	}
	
	
	/**
	 * Get the preferred enum value predicate uri associated with an attr def.
	 * @param rmPropertyUri
	 * @param enumValueUri
	 * @return
	 */
	public String getPreferredEnumValuePredicateUri(String rmPropertyUri, String enumValueUri) {

		String overrridenEnumValueUri = null;
		
		// If this attribute definition is not enumerated, return null.
		if (!isEnumerated()) {
			return null;
		}
		
		List<String> enumValuePredicateUriList = getAttributeTypeForEnum().getEnumValuePredicateUriList();
		// Uris already in the type's mapped list need no overriding, so only unmapped, index-built
		// uris get past this point.
		boolean isFound = enumValuePredicateUriList.contains(enumValueUri);
		
		// If this is an uri built by getEnumValueUriList() we need to check it against the enumValPredicateUri list
		// to see if it needs overriding.
		if (!isFound) {

			// Return null if we don't know where we are in the model
			if ( rmPropertyUri == null ) {	
				return null;
			}

			// The prefix matches uris built by getEnumValueUriList with the namespace form of
			// getUri, such as "<ns>attrDef-7#3"; the text after '#' is read as the enum value id.
			String dynamicMappingPrefix = rmPropertyUri + "attrDef-" + this.getIndex() + "#";
			boolean startsWith = enumValueUri.startsWith(dynamicMappingPrefix);

			// If it is, try to extract the enum value index as an integer from the enum value uri - skip it if not found
			if (startsWith) {
				try {
					String enumValueIndexText = enumValueUri.substring(dynamicMappingPrefix.length(), enumValueUri.length());
					Integer enumValueIndex = Integer.valueOf(enumValueIndexText);
					// The extracted id is used directly as a position in the type's uri list; an
					// id past its end makes get throw, and only NumberFormatException is caught.
					overrridenEnumValueUri = enumValuePredicateUriList.get(enumValueIndex);	 
				} catch (NumberFormatException e) {}
			}
		}
		
		return overrridenEnumValueUri;
	}

	
	/**
	 * Set flag if this attr def has global attribute mappings.
	 * @param hasGlobalMappings boolean flag
	 */
	public void setHasGlobalMappings(boolean hasGlobalMappings) {
		this.hasGlobalMappings = hasGlobalMappings;
		if (LogSystem.isDebugEnabled(this.getClass()) && hasGlobalMappings) {
			LogSystem.debug(this.getClass(), "Setting hasGlobalMappings to <{0}> for attr def <{1}>", new Object[] {hasGlobalMappings, getDisplayName()});
		}
	}
	
	
	/**
	 * Return the boolean flag indicating if this attr def has global attribute mappings.
	 * @return boolean hasGlobalMappings
	 */
	public boolean hasGlobalMappings() {
		return hasGlobalMappings;
	}

	
}
