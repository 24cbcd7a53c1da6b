/*
 * Wraps a status record received from the server in an unchecked exception whose reason is an enum
 * constant looked up from the record's status id. The nested Reason enum pairs each constant with
 * a status id string. Each constant's constructor registers itself in a static map held by the
 * outer class, and Reason.getReason reads that map, falling back to UNKNOWN_ERROR. The exception
 * constructor resolves the reason first and passes it to the superclass. It keeps the status so
 * the getters can delegate to it and the parameterised message can print a multi-line dump of
 * status, id, reason name, message and exception name.
 */
package com.torlavex.festival.datamodel.api.exception;

import com.torlavex.festival.datamodel.impl.base.ServerStatus;
import com.torlavex.festival.generalservices.exception.UncheckedException;

import java.util.HashMap;
import java.util.Map;

//      Client-side server exceptions
// 

public class ServerException extends UncheckedException
{
    /**
     * A fixed serial version keeps serialized instances compatible across builds as long as the
     * field layout stays the same.
     */
    private static final long serialVersionUID = 1608881973555455175L;

	//-----------------------------------------------------------------------
    //-- Enumeration
    //--   <reasonCode>("<correspondingStatusId>")
    // 
    public static enum Reason implements ReasonInt
    {
        /**
         * Ids have the form NNNN-NNN: the first four digits group related reasons, and a suffix of
         * 000 marks the group's general entry, as with CLIENT_COMMUNICATION_LAYER_ERROR heading
         * its 1110 siblings. Lookup is keyed only by id, so a constant can sit anywhere in the
         * list. Declaration order still decides ordinal() and the order of values().
         */
        SERVLET_LAYER_ERROR                 ( "1100-000" ),

        CLIENT_COMMUNICATION_LAYER_ERROR    ( "1110-000" ),
        INVALID_COMMAND                     ( "1110-005" ),
        OPERATION_FAILED                    ( "1110-004" ),
        CREATE_SESSION_ERROR                ( "1110-003" ),
        INVALID_PARAMETER                   ( "1110-002" ),
        MISSING_PARAMETER                   ( "1110-001" ),

        SERVER_COMMUNICATION_LAYER_ERROR    ( "1120-000" ),

        DOORS_APP_ERROR                     ( "1200-000" ),
        IM_ERROR                            ( "1210-000" ),
        INVALID_DATA_STRUCTURE              ( "1210-001" ),

        INTEROP_ERROR                       ( "1220-000" ),
        INVALID_INTEROP_SERVER              ( "1220-001" ),
        INTEROP_COMMUNICATION_ERROR         ( "1220-002" ),
        INVALID_INTEROP_MESSAGE             ( "1220-003" ),
        WRONG_INTEROP_SERVER                ( "1220-004" ),
        INVALID_TYPED_DOCUMENT              ( "1220-005" ),
        ILLEGAL_REMOTE_OPERATION            ( "1220-006" ),
        UNSUPPORTED_INTEROP_OPERATION       ( "1220-007" ),
        UNAVAILABLE_INTEROP_SERVER          ( "1220-008" ),
        DOCUMENT_OPERATION_DISALLOWED       ( "1220-009" ),
        INVALID_REMOTE_SERVER_CONTEXT       ( "1220-010" ),
        INVALID_URI                         ( "1220-011" ),

        BASELINE_ERROR                      ( "1230-000" ),
        BASELINE_COMPARISON_ERROR           ( "1230-001" ),
        NOT_IN_A_BASELINE                   ( "1230-002" ),
        INVALID_BASELINE_CONTENT_RULE       ( "1230-003" ),

        RAT_ERROR                           ( "1300-000" ),

        CAT_ERROR                           ( "1400-000" ),
        TREE_ERROR                          ( "1400-001" ),
        OBJECT_VERSION_MISMATCH             ( "1400-002" ),
        ILLEGAL_OBJECT_STATE                ( "1400-003" ),
        INCONSISTENT_DEFINITION             ( "1400-004" ),

        TYPE_ERROR                          ( "1410-000" ),
        TYPE_MISMATCH                       ( "1410-002" ),

        SECURITY_ERROR                      ( "1430-000" ),
        NODE_NOT_WRITABLE                   ( "1430-001" ),
        NODE_NOT_READABLE                   ( "1430-002" ),
        ILLEGAL_ROLE                        ( "1430-003" ),
        ACCESS_DENIED                       ( "1430-005" ),
        OPERATION_DENIED                    ( "1430-006" ),
        ROLE_GRANT                          ( "1430-007" ),
        ROLE_REMOVE                         ( "1430-008" ),
        FUNCTIONALITY_DENIED                ( "1430-009" ),
        ALLOWABLE_OPERATION_DENIED          ( "1430-010" ),

        DATABASE_LAYER_ERROR                ( "1500-000" ),
        CORRUPT_DATA                        ( "1500-001" ),
        UNEXPECTED_DATABASE                 ( "1500-002" ),
        IMMUTABLE_OBJECT                    ( "1500-003" ),

        DATABASE_INITIALISATION_ERROR       ( "1510-000" ),
        DATABASE_NOT_FOUND                  ( "1510-001" ),
        UNABLE_TO_CREATE_CONNECTION         ( "1510-002" ),
        INVALID_CONFIGURATION               ( "1510-003" ),

        DATABASE_USAGE_ERROR                ( "1520-000" ),
        ALREADY_EXISTS                      ( "1520-001" ),
        CONSTRAINT_VIOLATED                 ( "1520-002" ),
        ATTEMPTED_UPDATE_TO_OLD_VERSION     ( "1520-003" ),
        ATTEMPT_TO_PURGE_NON_SOFT_DELETED   ( "1520-004" ),
        NODE_LOCKED                         ( "1520-005" ),
        NODE_NOT_LOCKED                     ( "1520-006" ),
        ATTEMPTED_UPDATE_TO_OLD_NODE_VERSION( "1520-007" ),
        ATTEMPTED_UPDATE_TO_OLD_KIND_VERSION( "1520-008" ),
        ATTEMPTED_UPDATE_TO_OLD_ATTR_DEF_VERSION( "1520-009" ),
        ATTEMPTED_UPDATE_TO_OLD_ATTR_TYPE_VERSION( "1520-010" ),
        DOCUMENT_NODE_LOCKED                ( "1520-011" ),
        FAILED_DOCUMENT_DATA_LOAD           ( "1520-012" ),
        FAILED_VIEW_LOAD                    ( "1520-013" ),

        FRAMEWORK_ERROR                     ( "1600-000" ),

        TRANSACTION_ERROR                   ( "1610-000" ),
        TRANSACTION_FAILURE                 ( "1610-001" ),
        TRANSACTION_ROLLBACK                ( "1610-002" ),

        IN_PROGRESS_ERROR                   ( "1615-000" ),
        APPLICATION_JOB_STARTED             ( "1615-001" ),

        GUID_ERROR                          ( "1620-000" ),
        INVALID_GUID                        ( "1620-001" ),
        ILLEGAL_GUID_COMPARISON             ( "1620-002" ),

        XML_ERROR                           ( "1630-000" ),
        XML_SCHEMA                          ( "1631-000" ),
        XML_ELEMENT_REQUIRED                ( "1631-001" ),
        XML_ATTRIBUTE_REQUIRED              ( "1631-002" ),
        XML_ILLEGAL_NODE_TYPE               ( "1631-003" ),
        XML_ILLEGAL_ELEMENT                 ( "1631-004" ),
        XML_ILLEGAL_ATTRIBUTE               ( "1631-005" ),
        XML_WRITER_ERROR                    ( "1632-000" ),
        XML_OUTPUT                          ( "1632-001" ),
        XML_SEQUENCE                        ( "1632-002" ),
        XML_INVALID_STATE                   ( "1632-003" ),

        LICENSE                             ( "1640-000" ),
        LICENSE_NOT_FOUND                   ( "1640-001" ),
        INVALID_LICENSE                     ( "1640-002" ),
        LICENSE_FAILURE                     ( "1640-003" ),

        INTERNAL_ERROR                      ( "1650-000" ),
        NOT_IMPLEMENTED                     ( "1650-001" ),
        INVALID_RESULT_STATE                ( "1650-002" ),
        FAILED_TO_HANDLE_EXCEPTION          ( "1650-003" ),
        CODE_INVARIANT_VIOLATED             ( "1650-004" ),
        ILLEGAL_ACCESS                      ( "1650-005" ),
        INVALID_APPLICATION_JOB             ( "1650-006" ),

        DOCUMENT_OPERATION_QUEUE            ( "1650-007" ),
        DOCUMENT_OPERATION_QUEUE_ACCESS     ( "1650-008" ),

        DATA_MODEL_ERROR                    ( "1660-000" ),
        NOT_FOUND                           ( "1661-000" ),
        NODE_NOT_FOUND                      ( "1661-001" ),
        ATTRIBUTE_NOT_FOUND                 ( "1661-002" ),
        ATTRIBUTE_DEFINITION_NOT_FOUND      ( "1661-003" ),
        ATTRIBUTE_TYPE_NOT_FOUND            ( "1661-004" ),
        KIND_NOT_FOUND                      ( "1661-005" ),
        LINK_NOT_FOUND                      ( "1661-006" ),
        APPLICATION_JOB_NOT_FOUND           ( "1661-007" ),
        INTEROP_MESSAGE_NOT_FOUND           ( "1661-008" ),
        SERVER_NOT_FOUND                    ( "1661-009" ),
        PAGE_NOT_FOUND                      ( "1661-010" ),
        JOB_NOT_FOUND						( "1661-011" ),
        PRINCIPAL_NOT_FOUND                 ( "1661-012" ),
        DOCUMENT_OPERATION_NOT_FOUND		( "1661-013" ),
        FILE_NOT_FOUND						( "1661-014" ),


        ILLEGAL_VALUE_ERROR                 ( "1662-000" ),
        UNIQUENESS_ASSERTION_FAILED         ( "1662-001" ),
        DATA_MODEL_VIOLATION                ( "1662-002" ),

        SECURITY_REALM_ERROR                ( "1670-000" ),
        SECURITY_REALM_NOT_FOUND            ( "1670-001" ),
        SECURITY_REALM_INVALID_STATE        ( "1670-002" ),

        CONFIGURATION_ERROR                 ( "1680-000" ),
        CONFIGURATION_PROPERTY_NOT_FOUND    ( "1680-001" ),
        INVALID_CONFIGURATION_PROPERTY      ( "1680-002" ),
        INVALID_DOORS_PROPERTY              ( "1680-003" ),

        TIMED_EVENT_ERROR                   ( "1690-000" ),
        INVALID_TIMER                       ( "1690-001" ),
        TIMER_TERMINATION_FAILURE           ( "1690-002" ),

        EMAIL_ERROR                         ( "1695-000" ),

        SERVER_ERROR                        ( "1696-000" ),
        INVALID_SERVER_STATE_TRANSITION     ( "1696-001" ),
        SERVER_INACTIVE                     ( "1696-002" ),
        SERVER_OUT_OF_MEMORY                ( "1696-003" ),

        WRITE_TOKEN_STATE_ERROR             ( "1700-000" ),

        VERIFICATION_FAILURE_ERROR          ( "1710-000" ),

        UPGRADE_FAILURE_ERROR               ( "1720-000" ),

        /**
         * Declared after higher-numbered groups; this changes only its ordinal, not how getReason
         * finds it.
         */
        GENERAL_ERROR ( "1000-000" ),

        // Fallback for status ids without a mapped reason
        UNKNOWN_ERROR                       ( "" ),

        BAD_STATE_VERIFIER                  ( "1730-000" ),

        PRIVILEGE                           ( "1800-001" ),
        NO_ID                               ( "1800-002" ),
        DUPLICATE_NAME                      ( "1800-003" ),
        FAILED_LOGIN                        ( "1800-004" ),
        PASSWORD_EXPIRED_NO_CHANGE          ( "1800-005" ),
        NEED_PASSWORD                       ( "1800-006" ),
        NO_SUCH_AGENT                       ( "1800-007" ),
        BAD_NAME                            ( "1800-008" ),
        DISABLED                            ( "1800-009" ),
        NO_ACCOUNT_WITH_MATCHING_LOGIN      ( "1800-011" ),
        NONMANAGER_LOGINS_DISABLED          ( "1800-012" ),
        PASSWORD_TOO_SHORT                  ( "1800-013" ),
        PASSWORD_NO_GOOD                    ( "1800-014" ),
        LDAP_PROBLEM                        ( "1800-015" ),
        PASSWORD_OK_NEEDS_CHANGED           ( "1800-016" ),
        TDS_UNAVAILABLE                     ( "1800-017" ),
        ACCOUNT_LOCKED_OUT					( "1800-018" ),
        LOGIN_FAILED						( "1800-019" ),
        LOGIN_INFO_REQUIRED					( "1800-020" ),
        LINKED_ACCOUNT_NOT_FOUND			( "1800-xyz" ),

        CANNOT_EDIT_BASELINE            ( "1900-001" ),
        INVALID_ATTRDEF                 ( "1900-002" ),
        FAILED_NODE_LOCK                ( "1900-003" ),
        CANNOT_EDIT_LINK_ATTRS			( "1900-004" ),
        FAILED_NODE_UNLOCK				( "1900-005" ),
        UNMODIFIABLE_ATTRDEF			( "1900-006" ),
        VALUE_OUT_OF_RANGE				( "1900-007" ),
        EMPTY_VALUE						( "1900-008" ),
        ILLEGAL_VALUE					( "1900-009" ),
        VALUE_HAS_BEEN_TRUNCATED		( "1900-010" ),
        NO_ACCESS_TO_ATTR				( "1900-011" ),
        FAILED_MODULE_SHARE_LOCK		( "1900-012" ),
        INVALID_LOCK_ID					( "1900-013" ),
        FAILED_NODE_CREATE				( "1900-014" ),
        FAILED_NODE_SOFT_DELETE			( "1900-015" ),
        FAILED_SECTION_LOCK				( "1900-016" ),
        FAILED_MODULE_LOCK				( "1900-017" ),
        CANNOT_COPY_OR_MOVE_BETWEEN_DOCUMENTS
            							( "1900-018" ),
        FAILED_NODE_COPY				( "1900-019" ),
        FAILED_NODE_PASTE				( "1900-020" ),
        CANNOT_MOVE_INTO_SELF			( "1900-021" ),
        FAILED_NODE_UNDELETE			( "1900-022" ),
        FAILED_NODE_MOVE				( "1900-023" ),
		RIF_LOCKED_OBJECT				( "1900-024" ),

        INCORRECT_MODULE_TYPE           ( "1910-001" ),
        LINK_DISALLOWED                 ( "1910-002" ),
        LINK_MOD_CREATE_FAIL            ( "1910-003" ),
        LINK_MOD_DELETED                ( "1910-004" ),
        LINK_MOD_LOAD_FAIL              ( "1910-005" ),
        LINK_MOD_LOCK_FAIL              ( "1910-006" ),
        LINK_MOD_CANNOT_WRITE           ( "1910-007" ),
        LINKSET_CREATE_FAIL             ( "1910-008" ),
        UNKNOWN_SOURCE_MOD              ( "1910-009" ),
        UNKNOWN_TARGET_MOD              ( "1910-010" ),
        CREATE_LINK_FAILED				( "1910-011" ),
        INVALID_LINK_GUID				( "1910-012" ),
        CANNOT_FIND_LINK				( "1910-013" ),
        CREATE_EXTERNAL_LINK_FAILED		( "1910-014" ),
        DELETE_LINK_FAILED				( "1910-015" ),
        LINK_SOURCE_DELETED				( "1910-016" ),
        LINK_TARGET_DELETED				( "1910-017" ),
        LINK_MOD_CREATE_DISALLOWED      ( "1910-018" ),

        FAILED_ADD_CONSUMER             ( "1911-001" ),

		NO_SUCH_SERVICE					( "1912-001" ),



        PROTOCOL_ERROR_EXPECTED_ATTACHMENT  ( "2000-001" ),

        CACHE_NOT_INITIALISED               ( "2100-001" ),
        CACHE_ALREADY_INITIALISED           ( "2100-002" ),

        CREDENTIALS_CACHE_NOT_INITIALISED   ( "2100-003" ),
        CREDENTIALS_CACHE_ALREADY_INITIALISED 
            								( "2100-004" ),

        // *** .signature error codes
        //
        // Label Creation failed
        SIGNATURE_CREATION_ERROR            ( "2200-001" ),

        // An invalid label type was specified as parameter for label creation
        SIGNATURE_INVALID_LABEL_TYPE_ERROR  ( "2200-002" ),

        // No access to create a label is allowed on this container
        SIGNATURE_NO_CREATE_ACCESS          ( "2200-003" ),
        
        // Unable to loadSignatureView for a label
        SIGNATURE_BASELINEINFO_FETCH_FAILED ( "2200-004" );

        /**
         * Assigned once in the constructor and never changed afterwards.
         */
        private String statusId;
        
        /**
         * Runs once per constant while the enum class initializes, in declaration order.
         */
        private Reason( String statusId )
        {
            this.statusId = statusId;
            // The map lives on the outer class because an enum constructor may not refer to the
            // enum's own non-constant static fields. If Reason initializes first, this access
            // triggers ServerException's initialization, which creates the map without touching
            // Reason, so the map exists before the first put. If two constants shared an id, the
            // one declared later would replace the earlier one in the map.
            ServerException.lookupByStatusId.put(statusId, this);
        }

        /**
         * Returns the raw status id rather than a readable description, so it gives the same value
         * as getStatusId.
         */
        @Override
        public String getMessage()
        {
            return statusId;
        }

        public String getStatusId()
        {
            return statusId;
        }

        /**
         * Maps a status id to its constant, for example "1520-005" to NODE_LOCKED. An id with no
         * entry, such as "9999-999", yields UNKNOWN_ERROR, so callers never receive null.
         * Referencing lookupByStatusId from this enum method forces Reason to be initialized
         * first, so every constant has been registered before the first lookup.
         */
        public static Reason getReason( String statusId )
        {
            Reason reason = lookupByStatusId.get(statusId);
            // Covers both ids that were never registered and a null argument. HashMap accepts a
            // null key in get, and none was ever put.
            if ( reason == null )
                reason = UNKNOWN_ERROR;
            return reason;
        }
    };

    //-----------------------------------------------------------------------
    //-- Overview:
    //--   A custom exception type that maintains information about a
    //--   particular type of problem the application has encountered.
    //-- Attributes:
    //--   - private serverStatus : ServerStatus
    //--     .        The full server status object returned with this
    //--              exception.
    //-- Methods:
    public ServerException( ServerStatus serverStatus )
    {
        // The argument is evaluated before the superclass constructor runs, so a null status fails
        // here with a NullPointerException from getStatId and no exception object is built. The
        // superclass receives the resolved constant, not the raw id, so an unmapped id still
        // produces an exception whose reason is UNKNOWN_ERROR.
        super(Reason.getReason(serverStatus.getStatId()));
        // Stored after the super call because Java forbids touching instance fields before it.
        // Every getter below reads through this reference.
        this.serverStatus = serverStatus;
    }

    /**
     * Supplies the full status dump as the parameterised message, using the same text as
     * getStatusMessage.
     */
    protected String getParameterisedMessage()
    {
        return getStatusMessage();
    }

    //-----------------------------------------------------------------------
    //--   GetStatusMessage() : String
    //-- Overview:
    //--   A formatted message string containing all the information
    //--   available in the ServerStatus() object.
    private String getStatusMessage()
    {
        // Produces one labelled line per field. For an unmapped id "9999-999" the id line shows
        // 9999-999 while the reason line shows UNKNOWN_ERROR, because the reason comes from the
        // enum lookup and not from the status.
        if (serverStatus != null)
            return "Server Exception:"
                 + "\n status    : " + getStatus()
                 + "\n id        : " + getStatId()
                 + "\n reason    : " + getReason().name()
                 + "\n message   : " + getStatMsg()
                 + "\n exception : " + getExceptionName();

        // Fixed two-line text used when no status object is held.
        return "Server Exception." + "\n" + "Internal Error: NULL Status!";
    }


    /**
     * Passes the name straight to the status object with no caching or conversion, so the result
     * is whatever the status holds for that name.
     */
    public Object getContextValue( String name )
    {
        // Dereferences the stored status directly, as the other delegating getters do.
        return serverStatus.getContextValue(name);
    }

    /**
     * Comes from the status object, not from this Java exception's own class.
     */
    public String getExceptionName()
    {
        return serverStatus.getExceptionName();
    }

    /**
     * Returns the raw id as the server sent it, even when getReason shows UNKNOWN_ERROR for it.
     */
    public String getStatId()
    {
        return serverStatus.getStatId();
    }

    /**
     * Narrows the superclass's reason back to this enum.
     */
    public Reason getReason()
    {
        // The cast holds because the only constructor shown always passes a Reason to the
        // superclass.
        return (Reason)super.reason;
    }

    /**
     * Server-supplied message text, passed through unchanged from the status.
     */
    public String getStatMsg()
    {
        return serverStatus.getStatMsg();
    }

    /**
     * Delegates to the status object without any formatting, like the other status getters.
     */
    public String getStatus()
    {
        return serverStatus.getStatus();
    }

    /**
     * Final and set once in the constructor, so every getter reads the same status for the
     * exception's whole life.
     */
    private final ServerStatus serverStatus;
    /**
     * Shared by all constants and filled only during Reason's class initialization. After that it
     * is only read. The JVM serializes class initialization and makes its writes visible to later
     * readers, so the unsynchronized HashMap can be read from any thread.
     */
    private static final Map<String, Reason> lookupByStatusId 
        = new HashMap<String, Reason>();
};
