/*
 * Builds AttributeValue view objects for hierarchy objects, each pairing a value with its display
 * name, GUID, value type, effective user permissions and, in the fullest form, OSLC URIs; it also
 * turns server date strings into epoch seconds. The date formatters stay null until an
 * InitialConfigurationEvent arrives, so date conversion depends on that event having been handled
 * first. Permissions start from the attribute definition's permissions on the module kind, are
 * reduced with read-only permissions when the value is not editable by definition, is in a
 * baseline or is deleted, and are then combined with the object's own permissions. Any value whose
 * resulting permissions are not readable is replaced by EMPTY_DRML.
 */
package com.torlavex.festival.rmservices.impl.util;

import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.datalayer.util.OslcUriBuilder;
import com.torlavex.festival.datamodel.api.AttributeDefinition;
import com.torlavex.festival.datamodel.api.HierarchyObject;
import com.torlavex.festival.datamodel.api.Kind;
import com.torlavex.festival.datamodel.api.UserPermissions;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.impl.data.UserPermissionsImpl;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;
import com.torlavex.festival.generalservices.drml.DrmlValue;
import com.torlavex.festival.generalservices.drml.value.impl.DrmlValueImpl;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.rmservices.impl.RmVoBuilderUtils;
import com.torlavex.festival.rmservices.impl.vo.core.AttributeValueImpl;
import com.torlavex.festival.rmservices.vo.core.AttributeValue;
import com.torlavex.festival.rmservices.vo.core.AttributeValuePermissions;
import com.torlavex.festival.rmservices.vo.core.ValueType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.springframework.context.ApplicationListener;

public class RmServicesCommons implements ApplicationListener<InitialConfigurationEvent>
{

    /**
     * Read only inside onApplicationEvent, to fetch the two server date patterns.
     */
    private final Configuration configuration;

    /**
     * Shared templates that are cloned before each parse, so the shared instances are never given
     * a time zone or used to parse directly.
     */
    private SimpleDateFormat dateAttributeValueFormatter;
    private SimpleDateFormat datetimeAttributeValueFormatter;

    public final static long DEFAULT_OBJECT_DATA_TIMESTAMP = -1;
    public final static BaselineIndexType DEFAULT_BASELINE_INDEX = null;

    public RmServicesCommons(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public void onApplicationEvent(InitialConfigurationEvent applicationEvent)
    {
        // A null pattern makes the SimpleDateFormat constructor throw NullPointerException, and an
        // invalid one makes it throw IllegalArgumentException, so configuration errors surface
        // when this event is handled.
        String dateAttributeValueTemplate = configuration
                .getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATE_FORMAT);
        dateAttributeValueFormatter = new SimpleDateFormat(dateAttributeValueTemplate);

        String datetimeAttributeValueTemplate = configuration
                .getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
        datetimeAttributeValueFormatter = new SimpleDateFormat(datetimeAttributeValueTemplate);
    }

    /**
     * Returns whole seconds since the epoch in GMT; a null timeString throws NullPointerException
     * at the length check.
     */
    public long convertDateAttributeValueToLong(String timeString)
    {
        // The format is chosen by length alone: a string exactly SERVER_DATE_LENGTH characters
        // long is parsed as a date, and any other length, including empty, is parsed as a
        // datetime.
        if (timeString.length() == FestivalConstants.SERVER_DATE_LENGTH) {
            try {
                // Parsing uses a clone so that neither the GMT time zone nor the parse state leaks
                // into the shared formatter or into concurrent callers.
                SimpleDateFormat sdf = (SimpleDateFormat)dateAttributeValueFormatter.clone();
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = sdf.parse(timeString);
                // Integer division drops the milliseconds, so 86400999 ms becomes 86400 s; it
                // truncates toward zero, so -1500 ms becomes -1 s.
                long timeAsLong = date.getTime() / 1000;
                return timeAsLong;
            } catch (ParseException pe) {
                // The error reports the input together with the configured pattern, read from the
                // shared formatter.
                throw new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, pe,
                        timeString, dateAttributeValueFormatter.toPattern());
            }
        } else {
            try {
                SimpleDateFormat sdf = (SimpleDateFormat)datetimeAttributeValueFormatter.clone();
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date date = sdf.parse(timeString);
                long timeAsLong = date.getTime() / 1000;
                return timeAsLong;
            } catch (ParseException pe) {
                throw new DataModelException(DataModelException.Reason.DATE_ATTRIBUTE_NOT_PARSABLE, pe,
                        timeString, datetimeAttributeValueFormatter.toPattern());
            }
        }
    }  

    public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject, Guid attributeDefinitionGuid)
    {
        // Same as the colour overload with no colour.
        return makeAttributeValue(hierarchyObject, attributeDefinitionGuid, null);
    }

    public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject, Guid attributeDefinitionGuid, String colour)
    {
        // The definition is looked up on the object's own Kind, not on its container's Kind.
        com.torlavex.festival.datamodel.api.Kind kind = hierarchyObject.getKind();
        com.torlavex.festival.datamodel.api.AttributeDefinition attributeDefinition = kind
                .getAttributeDefinition(attributeDefinitionGuid);
        return makeAttributeValue(hierarchyObject, attributeDefinition, colour);
    }

    /**
     * Looks up the definition by name on the object's own Kind, with no colour.
     */
    public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject, String attributeDefinitionName)
    {
        com.torlavex.festival.datamodel.api.Kind kind = hierarchyObject.getKind();
        AttributeDefinition attributeDefinition = kind.getAttributeDefinition(attributeDefinitionName);
        return makeAttributeValue(hierarchyObject, attributeDefinition, null);
    }


	/**
	 * Read-only counterpart of the GUID overload: it resolves the definition on the object's own
	 * Kind and delegates.
	 */
	public AttributeValue makeReadOnlyAttributeValue(HierarchyObject hierarchyObject,
			Guid attributeDefinitionGuid, String colour) {

		Kind kind = hierarchyObject.getKind();

		AttributeDefinition attributeDefinition = kind
				.getAttributeDefinition(attributeDefinitionGuid);

		return makeReadOnlyAttributeValue(hierarchyObject, attributeDefinition,
				colour);
	}


	/**
	 * Builds a cell without colour or URIs, taking the value from the caller instead of reading it
	 * from the object; the object must have a container, because its Kind supplies the definition
	 * permissions.
	 */
	public AttributeValue makeTableCellAttributeValue(HierarchyObject hierarchyObject,
			AttributeDefinition attributeDefinition, DrmlValue provisionalValue) {

		
		ValueType valueType = RmVoBuilderUtils.makeValueType(attributeDefinition);
		
		Kind moduleKind = hierarchyObject.getContainer().getKind();

		// Either kind of deletion restricts the permissions.
		boolean deleted = hierarchyObject.isSoftDeleted() || hierarchyObject.isHardDeleted();
		boolean isBaselinedDocument = moduleKind.getBaseType() == Kind.KindType.BASELINE;

		UserPermissions moduleKindPermissions = moduleKind
				.getUserPermissions(attributeDefinition.getGuid());

		// Editability by definition is passed as true, so system-maintained attributes are not
		// reduced here; the restriction steps run once, on the definition permissions, before the
		// object permissions are combined in.
		UserPermissions attributePermissions = getUserPermissions(hierarchyObject
				.getUserPermissions(attributeDefinition),
				moduleKindPermissions, isBaselinedDocument,
				true, deleted);

		// Unreadable values are blanked so the caller's provisional value is not exposed.
		DrmlValue drmlValue = attributePermissions.isReadable() ? provisionalValue
				: DrmlValueImpl.EMPTY_DRML;

		AttributeValuePermissions attrValPermissions = RmVoBuilderUtils.getAttributeValuePermissions(attributePermissions);

		AttributeValue attributeValue = new AttributeValueImpl(
				drmlValue, attributeDefinition.getDisplayName(),
				attributeDefinition.getGuid(), valueType,
				attrValPermissions);

		return attributeValue;
	}


	/**
	 * Like the table cell, the value and colour come from the caller, but permissions go through
	 * calculateAttributeValueUserPermissions with editability forced to true.
	 */
	public AttributeValue makeMainColumnAttributeValue(HierarchyObject hierarchyObject,
			AttributeDefinition attributeDefinition, DrmlValue provisionalValue,
			String colour) {

		UserPermissions attributeValueUserPermissions = calculateAttributeValueUserPermissions(hierarchyObject, attributeDefinition, true);

		DrmlValue drmlValue = attributeValueUserPermissions.isReadable() ? provisionalValue
				: DrmlValueImpl.EMPTY_DRML;

        ValueType vt = RmVoBuilderUtils.makeValueType(attributeDefinition);

        AttributeValue attributeValue = new AttributeValueImpl(drmlValue,
				attributeDefinition.getDisplayName(), attributeDefinition.getGuid(), vt,
				RmVoBuilderUtils.getAttributeValuePermissions(attributeValueUserPermissions), colour);

		return attributeValue;
	}


	/**
	 * Uses the normal permission calculation, then combines the result with read-only permissions,
	 * so editability is always limited to what readOnlyPermissions allows while readability is
	 * kept.
	 */
	public AttributeValue makeReadOnlyAttributeValue(HierarchyObject hierarchyObject,
			AttributeDefinition attributeDefinition, String colour) {	

		ValueType valueType = RmVoBuilderUtils.makeValueType(attributeDefinition);

		UserPermissions attributeValueUserPermissions = calculateAttributeValueUserPermissions(hierarchyObject, attributeDefinition, ! attributeDefinition.isSystemMaintained()); 

		UserPermissions readOnlyAttributeValueUserPermissions = attributeValueUserPermissions
				.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);

		// The value is read from the object only when the final permissions allow reading.
		DrmlValue drmlValue = readOnlyAttributeValueUserPermissions
				.isReadable() ? hierarchyObject.getValue(attributeDefinition)
						: DrmlValueImpl.EMPTY_DRML;

		AttributeValue attributeValue = new AttributeValueImpl(drmlValue,
				attributeDefinition.getDisplayName(), attributeDefinition.getGuid(), valueType,
				RmVoBuilderUtils.getAttributeValuePermissions(readOnlyAttributeValueUserPermissions), colour);

		return attributeValue;
	}


	public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject,
			AttributeDefinition attributeDefinition) {
		return makeAttributeValue(hierarchyObject, attributeDefinition, null); 
	}

	/**
	 * Fullest form: it reads the value from the object and adds OSLC URIs when the object resolves
	 * to a module URI. System-maintained definitions are treated as not editable by definition.
	 */
	public AttributeValue makeAttributeValue(HierarchyObject hierarchyObject,
			AttributeDefinition attributeDefinition, String colour) {

		ValueType valueType = RmVoBuilderUtils.makeValueType(attributeDefinition);

		UserPermissions attributeValueUserPermissions = calculateAttributeValueUserPermissions(hierarchyObject, attributeDefinition, ! attributeDefinition.isSystemMaintained()); 

		DrmlValue drmlValue = attributeValueUserPermissions
				.isReadable() ? hierarchyObject.getValue(attributeDefinition)
						: DrmlValueImpl.EMPTY_DRML;

		// Generate the OSLC URIs when the object belongs to a module
		String predicateUri = null;
		String uri = null;
		List<String> enumPredicateUriList = null;
		List<String> enumUriList = null;
		
		// Stays null for GUIDs that are neither a module nor an object; a null or empty result
		// leaves all four URI fields null.
		String moduleUri = getModuleUri(hierarchyObject);
		if (moduleUri != null && !moduleUri.isEmpty()) {
			OslcUriBuilder uriBuilder = new OslcUriBuilder();
			// Module-scoped property base for OSLC V2, from which the definition derives its
			// predicate, own and enum-value URIs.
			String rmPropertyUri = uriBuilder.getRdfsModuleUri(OslcVersion.V2.getVersion(), moduleUri);
		
			predicateUri = attributeDefinition.getPredicateUri(rmPropertyUri);
			uri = attributeDefinition.getUri(rmPropertyUri);
			enumPredicateUriList = attributeDefinition.getEnumValuePredicateUriList(rmPropertyUri);
			enumUriList = attributeDefinition.getEnumValueUriList(rmPropertyUri);
		}

		AttributeValue attributeValue = new AttributeValueImpl(drmlValue,
				attributeDefinition.getDisplayName(), attributeDefinition.getGuid(), valueType,
				RmVoBuilderUtils.getAttributeValuePermissions(attributeValueUserPermissions), colour,
				uri, enumUriList, predicateUri, enumPredicateUriList);

		return attributeValue;
	}


	/**
	 * A module GUID yields the object's own URI, an object GUID yields its container's URI, and
	 * any other GUID type yields null.
	 */
	private String getModuleUri(HierarchyObject hierarchyObject) {

		String moduleUri = null;

		Guid guid = hierarchyObject.getGuid();
		GuidHelper gth = GuidFactory.getGuidTypeHelper(guid);

		if (gth.isGuidAModule(guid)) {
			moduleUri = hierarchyObject.getUri();
		} else if (gth.isGuidAnObject(guid)) {
			moduleUri = hierarchyObject.getContainer().getUri();
		}

		return moduleUri;
	}


	/**
	 * The module Kind is the container's Kind, or the object's own Kind when it has no container.
	 * The restriction flags are applied first to the object permissions and then again to the
	 * definition permissions inside the five-argument overload, which combines the two results.
	 */
	public UserPermissions calculateAttributeValueUserPermissions(HierarchyObject hierarchyObject,
			AttributeDefinition attributeDefinition, boolean isEditableByDefinition) {

		Kind moduleKind = null == hierarchyObject.getContainer() ?
				hierarchyObject.getKind() :
				hierarchyObject.getContainer().getKind(); 

		boolean deleted = hierarchyObject.isSoftDeleted() || hierarchyObject.isHardDeleted();
		boolean isBaselinedDocument = moduleKind.getBaseType() == Kind.KindType.BASELINE;

		UserPermissions attributePermissions = getUserPermissions(hierarchyObject
				.getUserPermissions(attributeDefinition),
				isBaselinedDocument, isEditableByDefinition, deleted);

		UserPermissions attrDefPermissions = moduleKind
				.getUserPermissions(attributeDefinition.getGuid());

		UserPermissions attributeValueUserPermissions = getUserPermissions(attributePermissions,
				attrDefPermissions, isBaselinedDocument, isEditableByDefinition, deleted);

		return attributeValueUserPermissions;
	}


	/**
	 * If the definition permissions equal noPermissions, the result is noPermissions whatever the
	 * object permissions are. Otherwise the definition permissions are combined with
	 * readOnlyPermissions once for each true restriction flag (not editable by definition,
	 * baselined, deleted), and the result is finally combined with the object permissions; for
	 * example, a baselined, non-deleted, editable attribute is reduced once.
	 */
	public UserPermissions getUserPermissions(UserPermissions objectUserPermissions,
			UserPermissions attrDefUserPermissions, boolean isBaselined, 
			boolean isEditableByDefinition, boolean isDeleted) {

		// Are there are any permissions?
		if (attrDefUserPermissions.equals(UserPermissionsImpl.noPermissions)) {
			return UserPermissionsImpl.noPermissions;
		}

		UserPermissions userPermissions = attrDefUserPermissions;

		// Is this row is not editable as far as the definition is concerned?
		if (!isEditableByDefinition) {
			userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
		}

		// Is the object in a baselined document
		if (isBaselined) {
			userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
		}

		// Is the object deleted
		if (isDeleted) {
			userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
		}

		// Apply object level permissions
		return userPermissions.combineToLessPermissivePermissions(objectUserPermissions);

	}


	/**
	 * Same restriction steps as the five-argument overload, but applied to the object permissions
	 * alone and with no noPermissions check.
	 */
	public UserPermissions getUserPermissions(UserPermissions objectUserPermissions,
			boolean isBaselined, boolean isEditableByDefinition, boolean isDeleted) {

		UserPermissions userPermissions = objectUserPermissions;

		// Is this row is not editable as far as the definition is concerned?
		if (!isEditableByDefinition) {
			userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
		}

		// Is the object in a baselined document
		if (isBaselined) {
			userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
		}

		// Is the object deleted
		if (isDeleted) {
			userPermissions = userPermissions.combineToLessPermissivePermissions(UserPermissionsImpl.readOnlyPermissions);
		}

		return userPermissions;
	}

	/**
	 * Throws only for soft deletion, with the reason chosen by GUID type, tested in the order
	 * object, module, container; hard deletion and any other GUID type pass without error.
	 */
	public void assertDeleteState(HierarchyObject hierarchyObject) {

		GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(hierarchyObject.getGuid());

		if (guidHelper.isGuidAnObject(hierarchyObject.getGuid())) {
			if (hierarchyObject.isSoftDeleted()) {
				throw new DataModelException(DataModelException.Reason.OBJECT_DELETED, hierarchyObject.getGuid());
			}
		} else if (guidHelper.isGuidAModule(hierarchyObject.getGuid())) {
			if (hierarchyObject.isSoftDeleted()) {
				throw new DataModelException(DataModelException.Reason.DOCUMENT_DELETED, hierarchyObject.getGuid());
			}
		} else if (guidHelper.isGuidAContainer(hierarchyObject.getGuid())) {
			if (hierarchyObject.isSoftDeleted()) {
				throw new DataModelException(DataModelException.Reason.CONTAINER_DELETED, hierarchyObject.getGuid());
			}
		} 
	}

}
