/*
 * Reads attribute definitions from XML result iterators into type-system objects and writes
 * pending changes back as ErsStream documents for the server. For each element, updateObjects
 * looks up the definition by guid and passes it to updateObject, which copies flags and strings,
 * picks the single or multi-value attribute type, links container, parent and global definitions,
 * and walks child elements for defaults and specialisation deltas. writeChanges sends global
 * definitions to writeGlobalChanges and all others to writeSpecialisedChanges; both nest elements
 * whose open and close calls must pair up exactly. Integer lists are split on read and joined on
 * write with the same comma delimiter.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.ers.identity.ErsGuid;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.AttributeType;
import com.torlavex.festival.datamodel.api.AttributeValue;
import com.torlavex.festival.datamodel.api.InternalAttributeDefinition;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.impl.base.InterfaceBroker;
import com.torlavex.festival.datamodel.impl.base.RemoteObject;
import com.torlavex.festival.datamodel.impl.data.ObjectManager;
import com.torlavex.festival.datamodel.impl.typesystem.AttributeDefinitionImp;
import com.torlavex.festival.datamodel.impl.typesystem.TypeSystemAccesser;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.exception.ResourceException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErsAttributeDefinitionBuilder
   implements
      ErsConstants
{
   /**
    * Shared by parseList and toString so lists round-trip in one format, e.g. the list [3,1,2] is
    * written as "3,1,2" and read back as [3,1,2].
    */
   private static final String          LIST_DELIM    = ",";
   /**
    * Used only to turn a default-value child element into a DRML value; the no-argument
    * constructor builds one that holds a reference back to this builder.
    */
   private final ErsHierarchyObjectBuilder ersHierarchyObjectBuilder;

   public ErsAttributeDefinitionBuilder()
   {
      this.ersHierarchyObjectBuilder = new ErsHierarchyObjectBuilder( this );
   }

   public ErsAttributeDefinitionBuilder(
      ErsHierarchyObjectBuilder ersHierarchyObjectBuilder )
   {
      this.ersHierarchyObjectBuilder = ersHierarchyObjectBuilder;
   }

   /**
    * update a collection of objects with information from result iterator
    * 
    * @param result
    * @param objectManager
    * @param attrDefUserPermissions
    */
   public void updateObjects( XmlResultIterator result, ObjectManager objectManager,
			                  TypeSystemAccesser typeSystemManager, Map<Guid, UserPermissions> attrDefUserPermissions)
   {
	   // Passing null for both baseUri and hasGlobalMappings means neither is applied beyond what
	   // each element itself carries.
	   updateObjects(result, objectManager, typeSystemManager,	attrDefUserPermissions, null, null);
   }
   
   /**
    * Update a collection of objects with information from result iterator.
    * Also take into account the baseUri and hasGlobalMappings flag
    * 
    * @param result
    * @param objectManager
    * @param attrDefUserPermissions
    */
   public void updateObjects( XmlResultIterator result, ObjectManager objectManager,
			                  TypeSystemAccesser typeSystemManager,
			                  Map<Guid, UserPermissions> attrDefUserPermissions,
			                  String baseUri,
			                  Boolean hasGlobalMappings )
   {
      // The iterator must already sit on the first element; getNext at the end of each pass moves
      // to the next, and an empty iterator leaves everything untouched.
      while( result.hasElement() )
      {
         Guid guid = ErsXmlUtils.getMandatoryAttributeGuid( result );
         // The definition is acquired from the type system by guid first, so updateObject fills in
         // that instance.
         AttributeDefinition ad = typeSystemManager.aquireAttributeDefinition( guid );
         updateObject( result, ad, objectManager, typeSystemManager,	attrDefUserPermissions, baseUri );
         // Applied after updateObject, so a non-null flag overrides any HAS_GLOBAL_MAPPING
         // attribute the element carried, while null keeps the element's own value.
         if (hasGlobalMappings != null)
         {
        	 ad.setHasGlobalMappings(hasGlobalMappings);
         }
         result.getNext();
      }
   }
   /**
    * Server-side names that getErsDisplayName replaces; names not in the map pass through
    * unchanged, e.g. "_Created On" becomes "Created On" while "Priority" stays "Priority".
    */
   private static final Map<String,String> attrDefNameMapping = new HashMap<String,String>();
   static{
	   attrDefNameMapping.put("_Modified By", "Last Modified By");
	   attrDefNameMapping.put("_Modified On", "Last Modified On");
	   attrDefNameMapping.put("_Created By", "Created By");
	   attrDefNameMapping.put("_Created On", "Created On");
	   attrDefNameMapping.put("_RequirementText", "Object Text");
	   attrDefNameMapping.put("_HeadingText", "Object Heading");
	   attrDefNameMapping.put("_Paragraph Number", "Object Number");
   }
   private String getErsDisplayName(String xmlDisplayName){
	   String ersDisplayName = attrDefNameMapping.get(xmlDisplayName);
	   if(ersDisplayName != null)
		   return ersDisplayName;
	   return xmlDisplayName;
   }
   /**
    * Update an attribute defintion with information from the supplied result iterator
    * Does not set a baseUri
    * 
    * @param ri
    * @param ad
    * @param objectManager
    * @param attrDefUserPermissions
    */
   public void updateObject( XmlResultIterator ri, AttributeDefinition ad, ObjectManager objectManager,
				 	         TypeSystemAccesser typeSystemManager,
	                         Map<Guid, UserPermissions> attrDefUserPermissions )
   {
	   // Delegates with a null baseUri, so no base URI is set on the definition.
	   updateObject( ri, ad, objectManager, typeSystemManager, attrDefUserPermissions, null);
   }
   
   /**
    * Update an attribute defintion with information from the supplied result iterator
    * 
    * @param ri
    * @param ad
    * @param objectManager
    * @param attrDefUserPermissions
    */
   public void updateObject( XmlResultIterator ri, AttributeDefinition ad, ObjectManager objectManager,
		 	                  TypeSystemAccesser typeSystemManager,
		                      Map<Guid, UserPermissions> attrDefUserPermissions,
		                      String baseUri )
   {
      // Every read below assumes the iterator sits on an ATTRIBUTE_DEFINITION element; the check
      // runs before any field is touched.
      ri.assertElement( Element.ATTRIBUTE_DEFINITION );
      ad.setGuid( ErsXmlUtils.getMandatoryAttributeGuid( ri ) );
      ad.resetLocalData();
      ad.setDisplayName( getErsDisplayName(ri.getAttribute( Attribute.DISPLAY_NAME ) ) );
      ad.setSystem( ri.getAttributeBool( Attribute.SYSTEM ) );
      ad.setSystemMaintained( ri.getAttributeBool( Attribute.IS_SYSTEM_MAINTAINED ) );
      ad.setPrivate( ri.getAttributeBool( Attribute.PRIVATE ) );
      ad.setHistory( ri.getAttributeBool( Attribute.HISTORY ) );
      ad.setInherits( ri.getAttributeBool( Attribute.INHERITS ) );
      ad.setDescription( ri.getAttribute( Attribute.DESCRIPTION ) );
      ad.setCurrency( ri.getAttribute( Attribute.CURRENCY ));
      ad.setShortName( ri.getAttribute( Attribute.SHORT_NAME ) );
      
      // The attribute type id is mandatory, unlike the container, parent and explicit definition
      // ids read further down, which may be absent.
      Guid singleGuid = ErsXmlUtils.getMandatoryAttributeGuid( ri, Attribute.ATTRIBUTE_TYPE_ID);
      // A missing or blank index becomes 0 rather than being left as it was.
      if ( ri.hasNonBlankAttribute( Attribute.INDEX )) { 
         ad.setIndex( ri.getAttributeInt( Attribute.INDEX ));
      } else {
         ad.setIndex( 0 );
      }
      // Boolean.valueOf yields true only for the text "true" in any case; anything else, including
      // a missing attribute, gives false.
      Boolean isAttributeDxl = Boolean.valueOf( ri.getAttribute( Attribute.ATTRIBUTE_DXL ));
      ad.setAttributeDxl( isAttributeDxl );
      // The layout DXL flag comes from the definition's guid, not from any XML attribute.
      ad.setLayoutDxl( ad.getGuid().isLayoutDxl() );
      AttributeType singleAttributeType = typeSystemManager.aquireAttributeType( singleGuid );
      AttributeType attributeType = singleAttributeType;
      //multivalue flag on attribute definition indicates if attr type is actually
      //a multi type
      boolean isMulti = ri.getAttributeBool( Attribute.MULTI );
      // When MULTI is set, the definition points at a separate multi-value type whose guid is
      // derived from the single type's guid; that type copies the single type's content, is marked
      // multi-value and is announced as updated, while the single type is left as read.
      if (isMulti)
      {
    	  Guid multiGuid = ErsGuid.createMultiAttrTypeGuid(singleGuid);
          attributeType = typeSystemManager.aquireAttributeType( multiGuid );
          attributeType.populateFrom(singleAttributeType);
          attributeType.setMultiValue(true);
          attributeType.notifyEvent( RemoteObject.Event.UPDATED_FROM_SERVER );
      }

      ad.setAttributeType( attributeType );

      // STRING and TEXT definitions start with an empty div DRML default; children are processed
      // later, so a DEFAULT_ATTRIBUTE child replaces it.
      if ( AttributeDefinition.Type.STRING ==  attributeType.getFundamentalType() || 
      	   AttributeDefinition.Type.TEXT ==  attributeType.getFundamentalType())
      {
          DrmlValue drml = new DrmlValueImpl("<div/>");
          ad.setDefault( drml );        	  
      }
      
      // Maximum and minimum are taken from the attribute type's additional information keyed by
      // the XML tag, not from this element; a null entry leaves the bound unset.
      String maxValue = (String) attributeType.getAdditionalInformation( Attribute.MAXIMUM.getXmlTag() );
      if( null != maxValue )
         ad.setMaximum( maxValue );
      
      String minValue = (String) attributeType.getAdditionalInformation( Attribute.MINIMUM.getXmlTag() );
      if( null != minValue )
         ad.setMinimum( minValue );
      
      // Mandatory and precision are set only when the element carries them; a non-numeric
      // precision throws NumberFormatException and stops the rest of this update.
      if( ri.hasAttribute( Attribute.MANDATORY ) )
    	  ad.setMandatory( ri.getAttributeBool( Attribute.MANDATORY ));

      if( ri.hasAttribute( Attribute.PRECISION ) )
          ad.setPrecision( Integer.parseInt( ri.getAttribute( Attribute.PRECISION )));
    
      // Permissions are stored in the caller's map under the definition's guid rather than on the
      // definition, replacing any earlier entry for that guid.
      if( ri.hasAttribute( Attribute.USER_PERMISSIONS ) )
         attrDefUserPermissions.put( ad.getGuid(), ErsUserPermissions.computePermissions( ri.getAttribute( Attribute.USER_PERMISSIONS ) ) );

      Guid guid = ErsXmlUtils.getOptionalAttributeGuid( ri, Attribute.CONTAINER_GUID );
      if( null != guid )
      {
         // The container guid is also reported to the object manager.
         ad.setContainerGuid( guid );
         objectManager.notifyServerGuid( guid );
      }
      guid = ErsXmlUtils.getOptionalAttributeGuid( ri, Attribute.PARENT_DEFINITION_ID );
      if( null != guid )
      {
         // Parent and global definitions are acquired from the type system by guid and linked as
         // objects, not stored as bare guids.
         AttributeDefinition parent = typeSystemManager.aquireAttributeDefinition( guid );
         ad.setParentDefinition( parent );
      }
      guid = ErsXmlUtils.getOptionalAttributeGuid( ri, Attribute.EXPLICIT_DEFINITION_ID );
      if( null != guid )
      {
         AttributeDefinition global = typeSystemManager.aquireAttributeDefinition( guid );
         ad.setGlobalDefinition( global );
      }
      // set enumeration data if present
      if( ri.hasNonBlankAttribute( Attribute.VISIBILITY_LIST ) &&
    		  ri.hasNonBlankAttribute( Attribute.DISPLAY_LIST ))
      {
    	 // Both lists must be non-blank before either is parsed, e.g. "0,2" gives [0,2]; entries
    	 // are not trimmed, so "0, 2" throws NumberFormatException.
    	 List<Integer> visibilityList = parseList( ri.getAttribute( Attribute.VISIBILITY_LIST ));
    	 List<Integer> displayList = parseList( ri.getAttribute( Attribute.DISPLAY_LIST ));
         ad.setEnumerationSpecialization( visibilityList, displayList );
      }
      
      //Predicate URI
      if ( ri.hasNonBlankAttribute( Attribute.PREDICATE_URI ))
      {
      	  // Any ResourceException is caught here and processing goes on; only the
      	  // INVALID_PROPERTY_URI reason writes a warning.
      	  try {
      		 ad.setPredicateUri(ri.getAttribute( Attribute.PREDICATE_URI));
      	  } catch(ResourceException ex) {
      		if (ex.getReason() == ResourceException.Reason.INVALID_PROPERTY_URI) {
      			  LogSystem.warn(this.getClass(), "Skipping invalid predicate uri for attr def <{0}>", 
      					 new Object[]{ad.getDisplayName()});
      		  }
      	  }
      }
      
      //base uri & hasGlobalMappings
      if(baseUri != null && baseUri.trim().length() > 0)
    	  ad.setBaseUri(baseUri);
      // The element's own global-mapping flag; updateObjects may overwrite it afterwards with the
      // caller's value.
      if(ri.hasAttribute(Attribute.HAS_GLOBAL_MAPPING))
    	  ad.setHasGlobalMappings(ri.getAttributeBool( Attribute.HAS_GLOBAL_MAPPING));      
      // Children
      XmlResultIterator childIterator = ri.getChildIterator();
      // Only DEFAULT_ATTRIBUTE and ATTRIBUTE_DEF_DELTA children are handled; other child elements
      // are skipped.
      while( childIterator.hasElement() )
      {
         Element el = Element.getElement( childIterator.getElementName() );
         if( el == Element.DEFAULT_ATTRIBUTE )
            ad.setDefault( ersHierarchyObjectBuilder.getDrmlValue(childIterator) );
         else if( el == Element.ATTRIBUTE_DEF_DELTA )
            updateDefDelta( childIterator, ad );
         childIterator.getNext();
      }
      // Sent once, after every field and child has been applied.
      ad.notifyEvent( RemoteObject.Event.UPDATED_FROM_SERVER );
   }
   
   /**
    * update a specialized attribute definition with the values specified
    * 
    * @param ri
    * @param ad
    */
   private void updateDefDelta( XmlResultIterator ri, AttributeDefinition ad )
   {
      // Clear all existing delta flags
      ad.clearAllSpecializationFlags();
      // Plus/minus min max?
      if( ri.hasAttribute( Attribute.MAXIMUM ))
      {
         // Flags were cleared first, so any flag this delta does not mention ends up off; each one
         // present takes the attribute's boolean, e.g. MAXIMUM="false" turns the maximum flag off
         // explicitly.
         ad.setSpecialized( AttributeDefinitionImp.SpecializedValue.MAXIMUM, ri.getAttributeBool( Attribute.MAXIMUM ) );
      }
      if( ri.hasAttribute( Attribute.MINIMUM ))
      {
         ad.setSpecialized( AttributeDefinitionImp.SpecializedValue.MINIMUM, ri.getAttributeBool( Attribute.MINIMUM ) );
      }
      // Plus/minus description?
      if( ri.hasAttribute( Attribute.DESCRIPTION ))
      {
         ad.setSpecialized( AttributeDefinitionImp.SpecializedValue.DESCRIPTION, ri.getAttributeBool( Attribute.DESCRIPTION ) );
      }
      // Plus/minus default?
      if( ri.hasAttribute( Attribute.DEFAULT ))
      {
         ad.setSpecialized( AttributeDefinitionImp.SpecializedValue.DEFAULT, ri.getAttributeBool( Attribute.DEFAULT ) );
      }
      // Plus/minus inherits
      if( ri.hasAttribute( Attribute.INHERITS ))
      {
         ad.setSpecialized( AttributeDefinitionImp.SpecializedValue.INHERITS, ri.getAttributeBool( Attribute.INHERITS ) );
      }
   }

	/**
	 * return an ersstream containing the changes in the ad required for
	 * commmiting to the server. Will handle both global and speciaiized def
	 * 
	 * @param obj
	 */
	public ErsStream writeChanges(AttributeDefinition obj) {

    	// Global definitions send their full state; all others send only what is specialised
    	// against their parent.
    	if( obj.isGlobal() )
    		return writeGlobalChanges( obj );
    	else
    		return writeSpecialisedChanges( obj );
		
	}

	
	/**
	 * return an ersstream containing the changes in the ad required for
	 * commmiting to the server. Specifi specialised changes
	 * 
	 * @param ad
	 */
	public ErsStream writeSpecialisedChanges(AttributeDefinition ad) 
	{
		ErsStream stream = new ErsStream();
		
		// The internal view exposes the isNew, specialisation flags and index lists needed below.
		InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
		
		stream.openElement(Element.ATTRIBUTE_DEFINITION);

		// The guid is written only for definitions that already exist on the server.
		if (!iad.isNew()) {
			stream.writeAttribute(iad.getGuid());
		}

		stream.writeAttribute(Attribute.CONTAINER_GUID, iad.getContainerGuid());
		// The parent definition must be set here, since its guid is read without a null check.
		stream.writeAttribute(Attribute.PARENT_DEFINITION_ID, iad
				.getParentDefinition().getGuid());

		// Nesting is ATTRIBUTE_DEFINITION, then ATR_DEF_SPECIALISATION, then
		// SPECIALISED_ATTRIBUTES; the flagged values below are written as attributes of the
		// innermost element.
		stream.openElement(Element.ATR_DEF_SPECIALISATION);
		stream.openElement(Element.SPECIALISED_ATTRIBUTES);

		// Inherits ?
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.INHERITS)) {
			stream.writeAttribute(Attribute.INHERITS, iad.isInherits());
		}

		// Max and Mins ?
		if (iad.hasMinMax()) {
			// Each bound is written only when the definition has bounds at all and that bound's
			// own flag is set.
			if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.MAXIMUM))
				stream.writeAttribute(Attribute.MAXIMUM, iad.getMaximumValue()
						.getServerPlainValue( iad ));
			if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.MINIMUM))
				stream.writeAttribute(Attribute.MINIMUM, iad.getMinimumValue()
						.getServerPlainValue( iad ));
		}

		// Description ?
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DESCRIPTION)) {
			stream.writeAttribute(Attribute.DESCRIPTION, iad.getDescription());
		}

		// Enumerated ?
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION)) 
		{
			// Enumeration lists are written only when the fundamental type is ENUMERATION as well
			// as flagged.
			if (iad.getFundamentalType() == AttributeDefinition.Type.ENUMERATION
					&& iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION)) {

				stream.writeAttribute(Attribute.SORT_LIST, toString(iad.getSortList()));
				stream.writeAttribute(Attribute.DISPLAY_LIST, toString(iad.getDisplayList()));
				stream.writeAttribute(Attribute.VISIBILITY_LIST, toString(iad
						.getVisibilityList()));

			}
		}

		// Closing here makes the enumeration and default elements below siblings of
		// SPECIALISED_ATTRIBUTES inside ATR_DEF_SPECIALISATION.
		stream.closeElement(); // End Specialised Attributes

		// ENUMERATION INCREMENTS
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION)) {
			if (iad.getFundamentalType() == AttributeDefinition.Type.ENUMERATION
					&& iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.ENUMERATION)) 
			{

				// Each added or removed index becomes its own child element, e.g. added [4] and
				// removed [1,2] give one ADDED and two REMOVED entries.
				stream.openElement(Element.ENUMERATION);
				// added indexes
				for (int added : (List<Integer>) (List) iad
						.getAddedIndexList()) {
					stream.openElement(Element.ADDED);
					stream.writeAttribute(Attribute.INDEX, added);
					stream.closeElement();
				}
				// Removed indexes
				for (int removed : (List<Integer>) (List) iad
						.getRemovedIndexList()) {
					stream.openElement(Element.REMOVED);
					stream.writeAttribute(Attribute.INDEX, removed);
					stream.closeElement();
				}
				//End Enumeration increments
				stream.closeElement();
			}
		}

		// DEFAULT VALUE
		if (iad.isSpecialized(AttributeDefinitionImp.SpecializedValue.DEFAULT)) {
			stream.openElement(Element.DEFAULT_ATTRIBUTE);
			AttributeValue dv = iad.getDefaultValue();
			// A defined default sends the same plain text as both PLAIN_VALUE and VALUE with
			// encoding none; an undefined one sends REMOVE so the server drops the specialised
			// default.
			if (dv.isDefined()) 
			{
				String plainValue = dv.getServerPlainValue(iad);
				stream.writeAttribute(Attribute.PLAIN_VALUE, plainValue);
				stream.writeAttribute(Attribute.VALUE, plainValue);
				stream.writeAttribute(Attribute.ENCODED, "none");
			} 
			else
			{
				stream.writeAttribute(Attribute.REMOVE, true);
			}
			//End Default
			stream.closeElement();
		}

		//End Attribtue Def Specialisation
		stream.closeElement();

		//End attribute definition
		stream.closeElement();
		
		return stream;
	}
	

	/**
	 * return an ersstream containing the changes in the ad required for
	 * commmiting to the server. Specifi gobal def changes
	 * 
	 * @param ad
	 */
	public ErsStream writeGlobalChanges(AttributeDefinition ad) 
	{
		ErsStream stream = new ErsStream();
		
		InternalAttributeDefinition iad = InterfaceBroker.getInternalAttributeDefinition(ad);
		
		// Global definitions are wrapped in an ATTRIBUTE_DEFINITION_SET, and the fields below are
		// written whether or not they changed.
		stream.openElement(Element.ATTRIBUTE_DEFINITION_SET);
		stream.openElement(Element.ATTRIBUTE_DEFINITION);

		if (!iad.isNew()) {
			stream.writeAttribute(iad.getGuid());
		}

		stream.writeAttribute(Attribute.ATTRIBUTE_TYPE_ID, iad.getAttributeType().getGuid());

		stream.writeAttribute(Attribute.MANDATORY, iad.isMandatory());

		stream.writeAttribute(Attribute.HISTORY, iad.recordsHistory());
		stream.writeAttribute(Attribute.DISPLAY_NAME, iad.getDisplayName());
		stream.writeAttribute(Attribute.SHORT_NAME, iad.getShortName());
		stream.writeAttribute(Attribute.INHERITS, iad.isInherits());

		// The bounds are written only when the definition has them; the enumeration lists follow
		// the same rule.
		if (iad.hasMinMax()) {
			stream.writeAttribute(Attribute.MAXIMUM, iad.getMaximumValue()
					.getServerPlainValue( iad ));
			stream.writeAttribute(Attribute.MINIMUM, iad.getMinimumValue()
					.getServerPlainValue( iad ));
		}

		if (iad.isEnumerated()) {
			stream.writeAttribute(Attribute.SORT_LIST, toString(iad.getSortList()));
			stream.writeAttribute(Attribute.DISPLAY_LIST, toString(iad.getDisplayList()));
			stream.writeAttribute(Attribute.VISIBILITY_LIST, toString(iad.getVisibilityList()));

		}

		// An undefined default writes no DEFAULT_ATTRIBUTE element at all, whereas the specialised
		// path writes one with REMOVE.
		AttributeValue dv = iad.getDefaultValue();
		if (dv.isDefined()) 
		{
			String plainValue = dv.getServerPlainValue(iad);
			stream.openElement(Element.DEFAULT_ATTRIBUTE);
			stream.writeAttribute(Attribute.PLAIN_VALUE, plainValue);
			stream.writeAttribute(Attribute.VALUE, plainValue);
			stream.writeAttribute(Attribute.ENCODED, "none");
			stream.closeElement();
		}
		
		// Closes ATTRIBUTE_DEFINITION; the next close ends ATTRIBUTE_DEFINITION_SET.
		stream.closeElement();

		stream.closeElement();

		return stream;
	}
	
   private List<Integer> parseList( String stringRep )
   {
      // Null or empty input returns null, not an empty list; "4,7" gives [4,7], while "4,,7"
      // throws NumberFormatException on the empty entry.
      if( null == stringRep || 0 == stringRep.length() )
         return null;
      String[] intStrs = stringRep.split( LIST_DELIM );
      List<Integer> list = new ArrayList<Integer>();
      for( int i = 0; i < intStrs.length; i++ )
         list.add( Integer.valueOf( intStrs[i] ));
      return list;
   }

   /**
    * Joins the values with the delimiter and no trailing comma, e.g. [5,9] gives "5,9" and an
    * empty list gives an empty string.
    */
   private String toString( List<Integer> list )
   {
      StringBuffer buf =  new StringBuffer();
      for( int j = 0; j < list.size(); j++ )
      {
         if( j > 0 )
            buf.append( LIST_DELIM );
         buf.append( list.get( j ).toString() );
      }
      return buf.toString();
   }
   
   
}
