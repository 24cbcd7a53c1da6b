/*
 * Maps the Java-side names of a set of XML elements, XML attributes and transaction commands to
 * their exact tag text, and holds shared string literals for attribute names, data types, lock
 * kinds and status values. The three tag enums work the same way: each constant stores its tag,
 * getXmlTag and toString return it, and a static lookup scans values() in declaration order for an
 * exact, case-sensitive match. The lookups differ on a miss. Element falls back to its _UNKNOWN_
 * constant, while Attribute and Transaction return null. All three return null for a null
 * argument. The enums keep no state beyond the tag each constant gets at construction.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.generalservices.xmlutil.ResultAttribute;
import com.torlavex.festival.generalservices.xmlutil.ResultElement;

/**
 * Members declared in an interface are implicitly public and static, and fields are also final, so
 * an implementing class or a static import can use them unqualified.
 */
public interface ErsConstants {    
    /**
     * Each constant's tag is the exact element name that getElement matches. Some tags differ only
     * by a leading underscore: "_Link" resolves to LINK, while "Link" resolves to LINK_EMBEDDED.
     */
    enum Element implements ResultElement {
        /**
         * Fallback returned by getElement for any non-null text that matches no tag. Its own tag
         * has a space on each side, so only that exact padded text maps to it by a direct match.
         */
        _UNKNOWN_(" _UNKNOWN_ "),
        ACQUIRED("Acquired"),
        ADDED("Added"),
        ASSOCIATION("association"),
        ATR_DEF_SPECIALISATION("AttrDefSpecialisation"),
        ATTACHMENT("Attachment"),
        ATTRIBUTE("Attribute"),
        ATTRIBUTE_DEF_DELTA("AttributeDefDelta"),
        ATTRIBUTE_DEFINITION("AttributeDefinition"),
        ATTRIBUTE_DEFINITION_ID("AttributeDefinitionID"),
        ATTRIBUTE_DEFINITION_ID_SET("AttributeDefinitionIDSet"),
        ATTRIBUTE_DEFINITION_SET("AttributeDefinitionSet"),
        ATTRIBUTE_TYPE("AttributeType"),
        ATTRIBUTE_TYPE_CONSTRUCTOR("AttributeTypeConstructor"),
        ATTRIBUTE_TYPE_ID("AttributeTypeID"),
        ATTRIBUTE_TYPE_SET("AttributeTypeSet"),
        ATTRIBUTES("Attributes"),
        AUTHENTICATION("Authentication"),
        AUTHENTICATION_INFORMATION("AuthenticationInformation"),
        AUTOMATIC_TREE_LOCKS("automaticTreeLocks"),
        BASELINES("Baselines"),
        BASELINEINFO("BaselineInfo"),
        BASELINE("Baseline"),
        /**
         * The underscore-prefixed baseline tags are among the cases isObjectTag reports as true.
         * BASELINES, BASELINEINFO and the other plain-named entries are not.
         */
        BASELINE_DEFINITION("_BaselineDefinition"),
        BASELINE_FRAGMENT("_BaselineFragment"),
        BASELINE_INSTANCE_ROOT("_BaselineInstanceRoot"),
        BULK_LOCK("BulkLock"),
        BULK_UNLOCK("BulkUnlock"),
        CALM_LINK_CONFIG("CalmLinkConfig"),
        CAPABILITY("_Capability"),
        CHILDREN("Children"),
        COLUMN_INFO("columnInfo"),
        COLUMNS("Columns"),
        COMMAND("Command"),
        COMMAND_SEQUENCE("CommandSequence"),
        COMMAND_XML("commandXml"),        
        COMPRESSED_NODE("compressedNode"),
        COMPRESSED_NODES("compressedNodes"),
        CONFIGURATION_ASSOCIATIONS("ConfigurationAssociations"),
        CONTAINER("Container"),
        CONTAINER_SETTINGS("ContainerSettings"),
        CONTENT("Content"),
        CONTEXT("Context"),
        DATA_SET("DataSet"),
        DATABASE("_Database"),
        DATABASE_CONFIGURATION("DatabaseConfiguration"),
        DATABASE_PROPERTIES("DatabaseProperties"),
        DATABASE_ROOT_NODES("DatabaseRootNodes"),
        DEFAULT_ACL_NODES("DefaultAclNodes"),
        DEFAULT_ATTRIBUTE("DefaultAttribute"),
        DEFAULT_LINK_PREDICATE_MAPPING("DefaultLinkPredicateMapping"),
        DEFINITION_SET("DefinitionSet"),
        DELETE_DATA_SET("DeletionDataSet"),
        DESCENDANTS("Descendants"),
        DOCUMENT("_Document"),
        DRX("DRX"),
        DXL_SERVICES("DXLServices"),
        DWA_SETTINGS("DWASettings"),
        DWA_SETTING("DWASetting"),
        ENUM_ENTRY("EnumEntry"),
        ENUMERATION("Enumeration"),
        EXISTING_LOCK("ExistingLock"),
        EXTERNAL_LINK("ExternalLink"),
        FAILED("Failed"),
        FILTER_XML("FilterXml"),
        FOLDER("_Folder"),
        FRIEND_CONFIG_DATA("FriendConfigData"),
        GLOBAL_CONFIGURATION_SERVER("GlobalConfigurationServer"),
        GUID("Guid"),
        IMPLICIT_DEFINITIONS("ImplicitDefinitions"),
        /**
         * This tag contains a space, so it matches only input with that same space. It is not
         * among the isObjectTag cases, so it reports false there.
         */
        INFORMATION_OBJECT("_Information Object"),
        INHERITORS("Inheritors"),
        KIND("Kind"),
        KIND_DEF_SPECIALISATION("KindDefSpecialisation"),
        KIND_ID("KindID"),
        KIND_SET("KindSet"),
        LABEL_ATTRIBUTE_TYPE("LabelAttributeType"),
        LINK("_Link"),
        LINK_SET("_LinkSet"),
        LINKS("Links"),
        /**
         * This is the plain "Link" tag, distinct from LINK ("_Link"). isObjectTag is false for
         * this constant and true for LINK.
         */
        LINK_EMBEDDED("Link"),
        LINK_PREDICATE("LinkPredicate"),
        LINK_PREDICATE_MAPPING("LinkPredicateMappings"),
        LINK_TO_SERVICE_TYPE("Link2ServiceType"),
        LOCK("Lock"),
        LOCK_SET("LockSet"),
        MOVE_DETAILS("MoveDetails"),
        OBJECT("Object"),
        OLD_PARENTS("OldParents"),
        PARAM("Param"),
        PLACEHOLDER("_PlaceHolder"),
        PREDICATE_MAPPING("PredicateMapping"),
        PREFERENCE_NODE("PreferenceNode"),
        PROJECT("_Project"),
        PROVIDER("Provider"),
        REFERENCED_CAPABILITIES("ReferencedCapabilities"),
        REGISTER_ACTIVE_SESSIONS("RegisterActiveSessions"),
        RELEASED("Released"),
        REMOVED("Removed"),
        REPORTING("Reporting"),
        /**
         * REQUIREMENT carries an underscore-prefixed tag, like the object entries, but it is not
         * listed in isObjectTag, so that method returns false for it.
         */
        REQUIREMENT("_Requirement"),
        REQUIREMENT_COLLECTION("RequirementCollection"),
        REQUIREMENT_COLLECTION_PUT("RequirementCollectionPut"),
        REQUIREMENT_POST("RequirementPost"),        
        REQUIREMENT_PUT("RequirementPut"),
        REQUIREMENT_URI("requirementUri"),
        RESOURCE_LIST("ResourceList"),
        RESOURCE_URI("ResourceUri"),
        RESULT("Result"),
        RESULT_SET("ResultSet"),
        ROLE("_Role"),
        ROLE_NODES("RoleNodes"),
        ROOT_NODE("RootNode"),
        ROUTE_TO_ROOT("RouteToRoot"),
        SEARCH_RESULTS("SearchResults"),
        SECRET("Secret"),
        SERVER("Server"),
        SERVER_ATTRIBUTE_DEFINITION_SET("ServerAttributeDefinitionSet"),
        SERVER_ATTRIBUTE_TYPE_SET("ServerAttributeTypeSet"),
        SERVER_KIND_SET("ServerKindSet"),
        SERVER_PROPERTIES("ServerProperties"),
        SERVICE_TYPE("ServiceType"),
        SESSION("Session"),
        SHAPES("Shapes"),
        SIGNATURE("Signature"),
        SIGNATURES("Signatures"),
        SOURCE("Source"),
        SPECIALISED_ATTRIBUTES("SpecialisedAttributes"),
        SSO("SSO"),
        STATUS("Status"),
        STATUS_SET("StatusSet"),
        TARGET("Target"),
        TYPES("Types"),
        TYPED_DOCUMENT("TypedDocument"),
        USER_INFORMATION("UserInformation"),
        USERNAME_PASSWORD("UsernamePassword"),
        VIEW("_View"),
        VIEW_INFO("ViewInfo"),
        VIEWS("Views"),
        VOCABULARIES("Vocabularies"),
        VOCABULARY("Vocabulary");
        /**
         * The lone semicolon after the constant list is an empty declaration in the enum body and
         * has no effect.
         */
        ;
        /**
         * Assigned only by the constructor below. No code here changes it afterwards, so each
         * constant's tag stays fixed.
         */
        private String xmlTag;
        
        /**
         * Enum constructors cannot be called from outside. Each constant's argument in the list
         * above becomes its tag.
         */
        private Element(String xml) {
            xmlTag = xml;
        }
        
        public String getXmlTag() {
            return xmlTag;
        }
        
        /**
         * True only for TYPED_DOCUMENT. Every other constant, including _UNKNOWN_, takes the
         * default branch and yields false.
         */
        public boolean isTypedDocumentTag() {
            switch (this) {
                case TYPED_DOCUMENT: return true;            
                default: return false;
            }
        }

        /**
         * The case labels fall through to one return, so any of the fifteen listed constants
         * yields true. Example: getElement("_Folder") gives FOLDER, which returns true.
         * getElement("Link") gives LINK_EMBEDDED, which reaches default and returns false.
         */
        public boolean isObjectTag() {
            switch (this) {
                case LINK:
                case LINK_SET:
                case FOLDER:
                case OBJECT:
                case DOCUMENT:
                case PROJECT:
                case DATABASE:
                case BASELINE_DEFINITION:
                case BASELINE_FRAGMENT:
                case BASELINE_INSTANCE_ROOT:
                case CAPABILITY:
                case PLACEHOLDER:
                case ROLE:
                case VIEW:
                case BASELINE:
                    return true;
                default: return false;
            }
        }

        /**
         * Overriding toString means string concatenation and logging show the tag ("_Link"), not
         * the constant name ("LINK"). Enum.valueOf still expects the constant name, so parsing tag
         * text must go through getElement.
         */
        public String toString() {
            return xmlTag;
        }
        
        /**
         * Linear scan with an exact, case-sensitive equals. Example: "Guid" returns GUID, but
         * "guid" matches nothing and returns _UNKNOWN_. A null argument returns null rather than
         * _UNKNOWN_, so callers that pass null must handle both results.
         */
        public static Element getElement(String xml) {
            if (xml == null) {
                return null;
            }
            
            // values() returns a fresh array in declaration order on each call, so each lookup
            // allocates and walks up to every constant. The first equal tag wins.
            for (Element e : Element.values()) {
                if (xml.equals(e.getXmlTag())) {
                    return e;
                }
            }
            
            // Reached when no tag matched. Callers therefore get a non-null constant for any
            // non-null input and can tell a miss by comparing with _UNKNOWN_.
            return _UNKNOWN_;
        }
        
    }
    /**
     * XML attribute names, looked up by getAttribute. Several constant names differ from their tag
     * text, so match on the tag, not the name.
     */
    enum Attribute implements ResultAttribute {
        ABSOLUTE_NUMBER("absoluteNumber"),
        ACL_RESOURCE_URL("aclResourceUri"),
        ACL_HASH("aclHash"),        
        ALIGNMENT("alignment"),
        ALLOW_INCOMPATIBLE_SPECIALISATIONS("allowIncompatibleSpecialisations"),
        ALM_TYPE("almType"),
        AST_BASELINE_VERSION("astBaselineVersion"),       
        ATTR_NAME("attrName"),
        ATTRIBUTE_DEFINITION_ID("attributeDefinitionID"),
        ATTRIBUTE_DXL("attributeDXL"),
        ATTRIBUTE_TYPE_ID("attributeTypeID"),
        BACKGROUND_KIND("backgroundKind"),
        BASE_KIND_ID("baseKindID"),
        BASE_TYPE("baseType"),
        BASELINE_DEFN_NAME("baselineDefnName"),
        BASELINE_DEFNDESC_ID("baselineDefnDescId"),
        BASELINE_FRAG_KIND("BaselineFragKind"),
        BASELINE_GUID_MAPPING("baselineGuidMapping"),
        BASELINE_HISTORY_SET("baselineHistorySet"),
        BASELINE_INDEX("baselineIndex"),
        BASELINE_INST_PROXY_KIND("BaselineInstProxyKind"),
        BASELINE_INSTROOT_KIND("BaselineInstRootKind"),
        BASELINE_KIND("baselineKind"),
        BASELINE_PROTECTION_ACL("baselineProtectionAcl"),
        BASELINE_SUFFIX("baselineSuffix"),
        BASELINE_VERSION("baselineVersion"),
        BASIC_INFO("basicInfo"),
        CAPABILITY_KIND("capabilityKind"),
        CATALOG_ELEMENT_NAME("catalogElementName"),
        CATEGORY("category"),
        CELL_COUNT("cellCount"),
        CHILD_SEQUENCE("childSequence"),
        CLIENT_REFERENCE("clientReference"),
        COLOUR("colour"),
        COMMENTS("comments"),                
        CONSUMER_KEY("consumerKey"),
        CONTAINER_GUID("containerGuid"),
        CONTAINER_ID("containerID"),
        CONTAINING_VIEW("containingView"),
        CONTENT_DEFN_RULES_ID("contentDefnRulesId"),
        CREATED_BY("createdBy"),
        CREATED_ON("createdOn"),
        CREATED_BY_DEFN("createdByDefn"),
        CREATED_ON_DEFN("createdOnDefn"),
        CURRENCY("currency"),
        DATA("data"),
        DATABASE_KIND("databaseKind"),
        DATE("date"),
        DEFAULT("default"),
        DEFERRED("deferred"),
        DELETED_BY("deletedBy"),
        DELETED_ON("deletedOn"),
        DESCRIPTION("description"),
        DETAILS("details"),
        DIRECTION("direction"),        
        DISPLAY_LIST("displayList"),
        DISPLAY_NAME("displayName"),
        DOCUMENT_KIND("documentKind"),
        DOCUMENT_NAME_DEFN("documentNameDefn"),
        DOCUMENT_SET_DEFN("documentSetDefn"),
        DWA_HOST("dwaHost"),
        DWA_PORT("dwaPort"),        
        DWA_PROTOCOL("dwaProtocol"),
        EMAIL("email"),
        ENCODED("encoded"),
        ENHANCED_OSLC_COLUMN("enhancedOSLCColumn"),
        ETAG("etag"),
        EXCEPTION_NAME("exceptionName"),        
        EXPIRY_MINS("expiryMins"),
        EXPLICIT_DEFINITION_ID("explicitDefinitionID"),
        EXPLICIT_KIND_ID("explicitKindID"),
        FAILURE_REASON("failureReason"),
        FILTER_DEFN("filterDefn"),
        FOLDER_KIND("folderKind"),
        FUNDAMENTAL_TYPE("fundamentalType"),
        GC_AWARE("gcAware"),
        GC_SERVER_CONFIGURATION_PICKER_URL("configurationPickerURL"),
        GC_SERVER_TITLE("gcServerTitle"),
        GLOBAL_KEY_WORD_PREF_KIND("globalKeywordPrefKind"),
        GLOBAL_PRINT_PREF_KIND("globalPrintPrefKind"),
        GLOBAL_SAVED_SEARCHES("globalSavedSearches"),
        GLOBAL_TYPE_ID("globalTypeId"),
        GUID("guid"),
        HAS_ACCESS("hasAccess"),
        HAS_GLOBAL_MAPPING("hasGlobalMapping"),
        HEADING_KIND("headingKind"),
        HISTORY("history"),
        HOME("home"),
        ID("id"),
        INDENT_MAIN_COLUMN("indentMainColumn"),
        INDEX("index"),
        INFORMATION_KIND("informationKind"),
        INHERITS("inherits"),
        INSTANCE_ID("instanceId"),
        IS_BASELINE_PRESENT("isBaselinePresent"),
        IS_CELL("isCell"),
        IS_DELETED("isDeleted"),
        IS_DXL("isDXL"),
        IS_ECHO("isEcho"),
        IS_IDENTIFIER("isIdentifier"),
        IS_LINK("isLink"),
        IS_ROW_END("isRowEnd"),
        IS_TABLE_END("isTableEnd"),
        IS_SIGNABLE("isSignable"),        
        IS_REMOVABLE("isRemovable"),
        IS_SYSTEM_MAINTAINED("isSystemMaintained"),
        IS_URL("isURL"),
        JNDI_NAME("jndiname"),
        KEYWORD_PREF_KIND("keywordPrefKind"),
        KIND_ID("kindID"),
        LABEL("label"),
        LABEL_GUID("sigLabelGuid"),
        LAST_OBJECT_COMPARED("lastObjectCompared"),        
        LEVEL("level"),        
        LINK_DISCOVERY("linkDiscovery"),
        LINK_KIND("linkKind"),
        LINK_MODULE("linkModule"),
        LINK_MODULE_URI("linkModuleUri"),
        LINK_MODULE_NAME("linkModuleName"),
        LINK_PATH("linkPath"),
        LINK_PREDICATE("linkPredicate"),
        LINK_SET_KIND("linksetKind"),
        LINK_TERMINATOR_NODE("linkTerminatorNode"),
        LINK_TYPE_URI("linkTypeUri"),
        LINKS_FORWARD("useForwardLinks"),
        LINKS_BACKWARD("useBackLinks"),
        /**
         * The constant name and the tag differ here: the tag matched and returned by getXmlTag is
         * "baselineOf".
         */
        LIVE_DOCUMENT("baselineOf"),
        LOCK_ID("lockId"),
        LOCK_STATUS("lockStatus"),
        LOCKED_AT("lockedAt"),
        LOCKED_BY("lockedBy"),
        LOCK_SCOPE("lockScope"),
        /**
         * The tag is "isPrimary". getAttribute("isPrimary") returns this constant.
         */
        MAIN_COLUMN("isPrimary"),
        MANDATORY("mandatory"),
        MAY_CREATE_DISCUSSIONS("mayCreateDiscussions"),
        MAXIMUM("maximum"),
        MAY_CREATE("mayCreate"),
        MIN_PASSWORD_LENGTH("minPasswordLength"),
        MINIMUM("minimum"),
        MINIMUM_CLIENT_VERSION("minimumClientVersion"),
        MODIFIED_BY_DEFN("modifiedByDefn"),
        MODIFIED_ON_DEFN("modifiedOnDefn"),
        MODIFIED_TIME_DEFN("modifiedTimeDefn"),
        MULTI_VALUE("multiValue"),
        MULTI("multi"),
        NAME("name"),
        NEXT_INDEX("nextIndex"),
        NODE("node"),
        NODE_CHANGED_STATE("nodeChangedState"),        
        /**
         * The tags "isObjectNumber" and "isLevel" on this and the next constant use an "is" prefix
         * their constant names lack.
         */
        OBJECT_NUMBER("isObjectNumber"),
        OBJECT_LEVEL("isLevel"),
        OPTED_IN("optedIn"),
        ORIGINAL_ATTR_VALUE_ACL("originalAttrValueAcl"),
        ORIGINAL_NODE_ACL("originalNodeAcl"),
        OWNER("owner"),
        PARAGRAPH_NUMBER("paragraphNumber"),
        PARA_NUMBER_DEFN("paraNumberDefn"),
        PARENT_DEFINITION_ID("parentDefinitionID"),
        PARENT_ID("parentID"),
        PARENT_KIND_ID("parentKindID"),
        PARTIAL_LOAD("partial"),
        PATH_INFORMATION("pathInformation"),
        PICTURE("imageTag"),
        PLACEHOLDER_KIND("placeholderKind"),
        PLAIN_VALUE("plainValue"),
        POSITION("position"),        
        PRECISION("precision"),
        PREDICATE_URI("predicateUri"),
        PREFERENCE_DEFINITIONDEFN("preferenceDefinitionDefn"),
        PREFERENCE_NAME_DEFN("preferenceNameDefn"),
        PRIMARY_ATTRIBUTE_GUID("primaryAttributeGuid"),
        PRINT_PREF_KIND("printPrefKind"),
        PRIVATE("private"),
        PROJECT_KIND("projectKind"),
        PROJECT_NAME_DEFN("projectNameDefn"),
        PROJECT_URI("projectUri"),
        PUBLISHED_DATE("publishedDate"),
        READ_LOCKED("readLocked"),
        REASON("reason"),
        REFRESH_DATE("refreshDate"),
        RELATIVE_PATH("relativePath"),
        REMOVE("remove"),
        REPORTABLE("reportable"),
        REPOSITORY_ID("repositoryId"),
        REQUIRE_ALPHA_IN_PASSWORD("requireAlphaInPassword"),
        REQUIRE_NUMBER_IN_PASSWORD("requireNumberInPassword"),
        REQUIRE_SYMBOL_IN_PASSWORD("requireSymbolInPassword"),
        REQUIREMENT_COUNT("requirementCount"),
        REQUIREMENT_KIND("requirementKind"),
        REQUIREMENT_TEXT_DEFN("requirementTextDefn"),
        RESET_PASSWORD_ENABLED("resetPasswordEnabled"),
        ROLE("role"),
        ROOT("root"),
        ROOT_NAME("rootName"),
        ROOTNODE("rootNode"),
        ROW_COUNT("rowCount"),
        SERVER_ROOT_SERVICES_URI("serverRootServicesUri"),
        SERVER_TRACEABILITY_DEFN("serverTraceabilityDefn"),
        SERVICE_TYPE_URI("serviceTypeUri"),
        SHARED_SECRET("sharedSecret"),
        SHORT_NAME("shortName"),        
        SHOW_CHANGE_BARS("showChangeBars"),
        SHOW_DELETED("showDeleted"),
        SHOW_DOC_EXPLORER_LINKS("showDocExplorerLinks"),
        SHOW_DOC_EXPLORER_LINKS_SETTING("showDocExplorerLinks_setting"),
        SHOW_FILTERED("showFiltered"),
        SHOW_FILTERED_SETTING("showFiltered_setting"),
        SHOW_GRAPHICS("graphics"),
        SHOW_GRAPHICS_LINKS("graphicsLinks"),
        /**
         * SHOW_LEVEL has the same tag, "level", as LEVEL above. getAttribute scans in declaration
         * order and returns the first match, so "level" always resolves to LEVEL and never to this
         * constant.
         */
        SHOW_LEVEL("level"),
        SHOW_OUTLINING("outlining"),
        SHOW_PICTURES("showPictures"),
        SHOW_SORTED("showSorted"),
        SHOW_SORTED_SETTING("showSorted_setting"),
        SIGNATORY("signatory"),
        SIGNEDON("signedon"),
        SOFT_DELETE_SET("softDeleteSet"),
        SORT_DEFN("sortDefn"),
        SORT_LIST("sortList"),
        SORT_ORDER("sortOrder"),
        SOURCE("source"),        
        STATUS("status"),
        STATUS_ID("statID"),
        STATUS_MSG("statMsg"),
        SUPPORT_LINK_DISCOVERY_VIA_OSLC_QUERIES("supportLinkDiscoveryViaOSLCQueries"),
        SYSTEM("system"),        
        TABLE_ATTR_DISPLAY("tableAttrDisplay"),
        TABLE_ATTR_GUID("tableAttrGuid"),
        TABLE_COUNT("tableCount"),
        TARGET("target"),
        TEXT("text"),
        TD_FORENAME("tdForename"),
        TD_SURNAME("tdSurname"),
        TDS_ENABLED("tdsEnabled"),
        TITLE("title"),
        TRACEABILITY_DEFN("traceabilityDefn"),
        TYPE("type"),
        UNDEFINED("undefined"),
        UNREADABLE("unreadable"),
        URI("uri"),
        URL("url"),
        URL_PREFIX("urlPrefix"),
        USE_PASSWORDS("usePasswords"),
        USER("user"),
        USER_FULL_NAME("userFullName"),
        USER_ID("userId"),
        USERNAME("userName"),
        USER_PERMISSIONS("userPermissions"),
        USER_PREF_KIND("userPrefKind"),
        VALUE("value"),
        VIEW_GROUP_KIND("viewGroupKind"),
        VIEW_KIND("viewKind"),
        VIEW_GUID("viewGuid"),
        VIEW_LINK_KIND("viewLinkKind"),
        VIEW_LINK_SET_KIND("viewLinkSetKind"),
        VISIBILITY("visibility"),
        VISIBILITY_LIST("visibilityList"),
        WIDTH("width"),
        WORKING_SETS("workingSets"),
        XML_NAMESPACE_URL("xmlNamespaceUrl"),
        XML_TAG_NAME("xmlTagName");
        /**
         * Like the one in Element, this lone semicolon is an empty declaration with no effect.
         */
        ;
        /**
         * Set once by the constructor and read back by getXmlTag and toString.
         */
        private String xmlTag;
        Attribute(String tag) {
            this.xmlTag = tag;
        }
        public String getXmlTag() {
            return xmlTag;
        }
        /**
         * Returns the tag, so Attribute.GUID prints as "guid", not "GUID".
         */
        public String toString() {
            return xmlTag;
        }
        /**
         * Unlike getElement, a miss returns null just as a null argument does, so callers must
         * null-check the result. Example: "guid" returns GUID, while "GUID" returns null because
         * the comparison is case-sensitive.
         */
        public static Attribute getAttribute(String tag) {
            if (tag == null) {
                return null;
            }
            // Each call walks the whole values() array in declaration order until the first exact
            // match. Where two constants share a tag, the earlier one is the only one reachable.
            for (Attribute e : Attribute.values()) {
                if (tag.equals(e.getXmlTag())) {
                    return e;
                }
            }
            return null;
        }
    }    
    /**
     * Transaction command names, with each tag in capitalised CamelCase. Unlike Element and
     * Attribute, this enum implements no result interface. It shares the tag-and-lookup pattern
     * with them.
     */
    enum Transaction {
        ADD_OSLC_CONSUMER("AddOSLCConsumer"),
        CHANGE_PASSWORD("ChangePassword"),
        CLEAR_CACHE("ClearCache"),
        CLOSE_SESSION("CloseSession"),
        COMPOUND_COMMAND("CompoundCommand"),
        COPY_AND_PASTE_OBJECT("CopyPasteObject"),
        CREATE_ATTRIBUTE_DEFININTIONS("CreateAttributeDefinitions"),
        CREATE_ATTRIBUTE_TYPES("CreateAttributeTypes"),
        CREATE_CONTAINER("CreateContainer"),
        CREATE_IMPLICIT_ATTRIBUTE_DEFINITION("CreateImplicitAttributeDefinition"),        
        CREATE_IMPLICIT_KIND("CreateImplicitKind"),
        CREATE_KINDS("CreateKinds"),
        CREATE_LINK("CreateLink"),
        CREATE_EXTERNAL_LINK("CreateExternalLink"),
        CREATE_OBJECT("CreateObject"),
        DELETE_CALM_LINK("DeleteCalmLink"),
        DELETE_EXTERNAL_LINK("DeleteExternalLink"),
        DELETE_LINK("DeleteLink"),
        DELETE_OBJECT("DeleteObject"),
        EDIT_OBJECT_ATTRIBUTE("EditObjectAttribute"),        
        FILTER_RESOURCES("FilterResources"),
        FIND("Find"),
        GET_ATTACHMENT("GetAttachment"),
        GET_ATTRIBUTE_DEFINITIONS("GetAttributeDefinitions"),
        GET_ATTRIBUTE_TYPES("GetAttributeTypes"),
        GET_AUTHENTICATION_INFORMATION("GetAuthenticationInformation"),
        GET_DATABASE_CONFIGURATION("GetDatabaseConfiguration"),
        GET_DATABASE_ROOT_NODES("GetDatabaseRootNodes"),
        GET_DEPTH_LIMITED_TREE("GetDepthLimitedTree"),
        GET_DOCUMENT("GetDocument"),
        GET_HOME_DATABASE_BASE_INFORMATION("GetHomeDatabaseBaseInformation"),
        GET_KINDS("GetKinds"),
        GET_LAYOUT_DXL("GetLayoutDxl"),        
        GET_LINKS("GetLinks"),
        GET_LINK_DISCOVERY_USER_SETTINGS("GetLinkDiscoveryUserSettings"),
        GET_NODES("GetNodes"),
        GET_OSLC_CONFIGURATION("GetOSLCConfiguration"),
        GET_PROJECTS("GetProjects"),
        GET_SECRET("GetSecret"),
        GET_SERVER_ATTRIBUTE_DEFINITION_SET("GetServerAttributeDefinitionSet"),
        GET_SERVER_ATTRIBUTE_TYPE_SET("GetServerAttributeTypeSet"),
        GET_SERVER_BASE_INFORMATION("GetServerBaseInformation"),
        GET_SERVER_KIND_SET("GetServerKindSet"),
        GET_TYPED_GUID("GetTypedGuid"),
        GET_USER_SETTINGS("GetUserSettings"),
        GET_USER_DETAILS("GetUserDetails"),
        GET_USER_RECORD("GetUserRecord"),
        GET_USER_RESOURCE("GetUserResource"),
        GET_VIEW("GetView"),
        GET_VIEW_CONTENT("GetViewContent"),
        GET_VIEWS("GetViews"),
        GET_VOCABULARIES("GetVocabularies"),
        HARD_DELETE_ATTRIBUTE_DEFINITIONS("HardDeleteAttributeDefinitions"),
        HARD_DELETE_ATTRIBUTE_TYPES("HardDeleteAttributeTypes"),
        HARD_DELETE_KINDS("HardDeleteKinds"),
        LOCK_NODES("LockNodes"),
        MODIFY_ATTRIBUTE_DEFININTIONS("ModifyAttributeDefinitions"),
        MODIFY_ATTRIBUTE_TYPES("ModifyAttributeTypes"),
        MODIFY_IMPLICIT_ATTRIBUTE_DEFINITION("ModifyImplicitAttributeDefinition"),
        MODIFY_IMPLICIT_KIND("ModifyImplicitKind"),
        MODIFY_KINDS("ModifyKinds"),
        MODIFY_NODE("ModifyNode"),
        MOVE_OBJECT("MoveObject"),
        MOVE_TREES("MoveTrees"),
        PING("Ping"),
        PING_EXCEPTION("PingException"),
        PURGE("Purge"),
        /**
         * The same text is also an Element tag. The two live in separate enums, so each lookup
         * resolves it only within its own type.
         */
        REGISTER_ACTIVE_SESSIONS("RegisterActiveSessions"),        
        RELEASE_LOCK("ReleaseLock"),
        RELEASE_LOCKS("ReleaseLocks"),
        REQUEST_LOCK("RequestLock"),
        REQUIREMENT_COLLECTION_COMPOSITE_EDIT("RequirementCollectionCompositeEdit"),        
        REQUIREMENT_COMPOSITE_EDIT("RequirementCompositeEdit"),
        REQUIREMENT_CREATE_AND_INITIALISE("RequirementCreateAndInitialise"),
        SET_USER_SETTINGS("SetUserSettings"),
        SIGN_BASELINE("SignBaseline"),
        RUN_DXL_OSLC_SERVICE("RunDXLOSLCService"),
        SET_TARGET_ROLE("SetTargetRole"),
        SOFT_DELETE("SoftDelete"),        
        UNDELETE_NODE("UndeleteNode"),        
        UNDELETE_OBJECT("UndeleteObject"),                
        UNDELETE_TREE("UndeleteTree"),
        DISCUSSIONS_OPERATION("DiscussionsOperation"),
        LOCK_TREES("LockTrees"),
        VERIFY_USER("VerifyUser"),
        GET_ATTRIBUTE_INHERITING_REQUIREMENTS("GetAttributeInheritingRequirements"),        
        GET_ACL_INHERITING_RESOURCES("GetAclInheritingResources"),
        CHECK_ACCESS("CheckAccess"),
        GET_REPOSITORY_ID("GetRepositoryId"),
        GET_ALL_REQUIREMENTS("GetAllRequirements"),
        UPDATE_STRICTLY_CONTAINED_MODULES("UpdateStrictlyContainedModules");
        
        /**
         * Holds the command text given in the constant list. getXmlTag and toString both return
         * it.
         */
        private String xmlTag;
        Transaction(String tag) {
            this.xmlTag = tag;
        }
        public String getXmlTag() {
            return xmlTag;
        }       
        public String toString() {
            return xmlTag;
        }
        /**
         * Returns null both for a null argument and for text that matches no command. Example:
         * "Ping" returns PING, but "ping" returns null.
         */
        public static Transaction getTransaction(String tag) {
            if (tag == null) {
                return null;
            }
            // The scan is linear over all constants, so the cost grows with the size of the enum.
            for (Transaction e : Transaction.values()) {
                if (tag.equals(e.getXmlTag())) {
                    return e;
                }
            }
            return null;
        }
    }
    
    /**
     * Two markers with no tag text and no lookup method. Their default toString and name() return
     * the constant names, for example "HEAVY_WEIGHT". The trailing comma after the last constant
     * is legal.
     */
    enum ComputationalWeightEstimate {
        HEAVY_WEIGHT,
        LIGHT_WEIGHT,
    }

    /**
     * These interface fields are compile-time constants, so their values are inlined where they
     * are used, and comparisons against them need equals.
     */
    public static final String VAL_NAME_EXISTING_LOCKS = "ExistingLocks";
    /**
     * The two encoding values are lowercase. An equals test against them fails for "Base64" or
     * "NONE".
     */
    public static final String VAL_ENCODED_BASE64 = "base64";
    public static final String VAL_ENCODED_NONE = "none";
    /**
     * "Success" is capitalised. A case-sensitive comparison treats "success" as a different value.
     */
    public static final String VAL_STATUS_SUCCESS = "Success";

    // Header reporting
    public static final String HEADER_DOCINDEX = "DocIndex";
    /**
     * Header names. Like every string here, they are fixed literals that callers compare by exact
     * text.
     */
    public static final String HEADER_WEIGHT = "Weight";
    
    // Common object attributes
    public static final String LAST_MODIFIED_BY_ATTR_NAME = "Last Modified By";
    /**
     * These attribute names contain spaces and title-case words. They are display names, unlike
     * the camelCase tags in Attribute, so they must be matched exactly as written.
     */
    public static final String LAST_MODIFIED_ON_ATTR_NAME = "Last Modified On";
    public static final String CREATED_BY_ATTR_NAME = "Created By";
    public static final String CREATED_ON_ATTR_NAME = "Created On";
    public static final String OBJECT_TEXT_ATTR_NAME = "Object Text";
    public static final String OBJECT_HEADING_ATTR_NAME = "Object Heading";
    public static final String OBJECT_NUMBER_ATTR_NAME = "Object Number";

    // Attribute Definitions and Attribute Types
    public static final String VAL_CC_DESCRIPTION_ENUM = "New Enumeration";
    /**
     * The display name starts with an underscore, while the description and base type beside it do
     * not.
     */
    public static final String VAL_CC_DISPLAY_NAME_ENUM = "_Enumeration";
    /**
     * "Text" differs in case from VAL_TYPE_TEXT ("TEXT") below. Since String.equals is
     * case-sensitive, the two are not interchangeable.
     */
    public static final String VAL_CC_BASE_TYPE_ENUM = "Text";
    
    // Attribute data types
    public static final String VAL_TYPE_BOOLEAN = "BOOLEAN";
    /**
     * This type name contains a hyphen, unlike the other data type literals, which are single
     * uppercase words.
     */
    public static final String VAL_TYPE_DATE_TIME = "DATE-TIME";
    public static final String VAL_TYPE_YESNO = "YESNO";
    public static final String VAL_TYPE_ENUMERATION = "ENUMERATION";
    public static final String VAL_TYPE_MONETARY = "MONETARY";
    public static final String VAL_TYPE_NUMBER = "NUMBER";
    public static final String VAL_TYPE_DECIMAL = "DECIMAL";
    public static final String VAL_TYPE_TEXT = "TEXT";
    public static final String VAL_TYPE_STRING = "STRING";   
    /**
     * Lowercase "node", the same text as the Attribute.NODE tag. It differs from
     * VAL_LOCK_TYPE_NODE ("Node") in case.
     */
    public static final String VAL_TYPE_BULK_UNLOCK_NODE = "node";   
    public static final String VAL_TYPE_USERNAME = "USERNAME";
            
    /**
     * These match Boolean.toString(true) and Boolean.toString(false), and Boolean.parseBoolean
     * accepts them.
     */
    public static final String VAL_TRUE = "true";
    public static final String VAL_FALSE = "false";
    
    // Objects locks 
    public static final String VAL_LOCK_CATEGORY_SYSTEM = "system";
    /**
     * The lock type values are capitalised ("Tree", "Node"). An exact comparison with lowercase
     * "node" fails.
     */
    public static final String VAL_LOCK_TYPE_TREE = "Tree";
    public static final String VAL_LOCK_TYPE_NODE = "Node";   

    // Baselines
    public static final String VAL_BASELINED = "BASELINED";
    /**
     * Contains spaces and is all uppercase. Like VAL_BASELINED, it must be compared as the full
     * literal.
     */
    public static final String VAL_MODIFIED_SINCE_BASELINE = "MODIFIED SINCE BASELINE";

}
