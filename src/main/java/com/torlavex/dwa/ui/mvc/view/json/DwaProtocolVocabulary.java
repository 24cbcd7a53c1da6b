/*
 * Maps each key of the DWA JSON protocol to the exact token written in the reply, so views pass a
 * constant to JSONWriter.key and the writer emits that token. Each constant carries one token,
 * which getToken and toString both return. Most tokens are camel case, but some are upper case,
 * hyphenated or single letters. A few constants share one token.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.json.JSONVocabulary;

/**
 * Documents the vocabulary used by the DWA Protocol. 
 * 
 */
public enum DwaProtocolVocabulary implements JSONVocabulary {
	
	ALLOW_CREATION("allowCreation"),
	ATTRIBUTE_GUID("attributeGuid"),
    ATTRIBUTE_ID("attributeId"),
    ATTRIBUTES("Attributes"),
	ATTRIBUTE("attribute"),
    AUTHOR("author"),
	AUXILIARY_COLUMN("auxiliary"),
    BASELINE("baseline"),
    BASELINE_GUID("baselineGuid"),
	BASELINE_NAME("baselineName"),
    /**
     * Unlike the camel-case BASELINE_SUMMARY_TITLE below it, this token is all upper case, and
     * clients must match its case exactly.
     */
    BASELINE_SUMMARY("BASELINE_SUMMARY"),
    BASELINE_SUMMARY_TITLE("baselineSummaryTitle"),
    COMMENT("comment"),
	COMMENTS("comments"),
	COMMENTS_ARRAY("commentsArray"),
	COMMENTS_COUNT("commentsCount"),
	COPIED_GUID("copiedGuid"),
    COLUMNS("columns"),
	COLUMN_NAME("columnName"),
	COLUMN_WIDTH("columnWidth"),
    COUNT("count"),
	CHILDREN("children"),
    DATE_TIME("dateTime"),
	DELETED("deleted"),
	DELETED_OBJECT_GUID("deletedObjectGuid"),
	DESCENDANT_OBJECT_LIST("descendantObjectList"),
    DETAILS("details"),
	DIRECTION("direction"),
	DISABLE_OSLC_LINKS("disableOslcLinks"),
    DISCS("discs"),
    DISCUSSION_ID("discussionId"),
    DOC_GUID("docGuid"),
	DOCUMENT("document"),
    DOCUMENT_GUID("documentGuid"),
	DOCUMENT_ID("documentId"),
	DOCUMENT_NAME("documentName"),
	DO_LINK_DISCOVERY("doLinkDiscovery"),
	DOMAIN("domain"),
	E("E"),
    ECHO("echo"),
    EDITABLE("editable"),
	EDITABLE_VALUE("editableValue"),
    EDITOR_TYPE("editorType"),
    EDITOR_MENU_OPTION_TYPE("editorMenuOptionType"),
	ENDPOINT_GUID("endPointGuid"),
	ESTIMATED_VIEW_SIZE("estimatedViewSize"),
    EXPLANATION("explanation"),
	EXTERNAL_LINK_ID("externalLinkId"),
	FAILURE_REASON("failureReason"),
	FILTER_GUID("filterGuid"),
	FIRST("first"),
	FIRST_IN_VIEW("firstInView"),
	GC_AWARE("gcAware"),
	/**
	 * This shares the token "title" with TITLE, so the two can't appear as separate keys in the
	 * same object.
	 */
	GC_SERVER_TITLE("title"),
    GC_SERVER_CONFIGURATION_PICKER_URL("configurationPickerURL"),
    GUID("guid"),
	H("H"),
	HAS_UNSUPPORTED_VIEW_OPTIONS("hasUnsupportedViewOptions"),
	HEADING_GUID("headingGuid"),
	HELD("held"),
	HINT_HEIGHT("hintHeight"),
	HINT_WIDTH("hintWidth"),
    IS_BASELINE_PRESENT("isBaselinePresent"),
    IS_BASELINE_VIEW("isBaselineView"),
	IS_URL("isURL"),
    ITEMS("items"),
	KEY("key"),
	L("L"),
	LABEL("label"),
    LABELS("labels"),
	LAST("last"),
	LAST_IN_VIEW("lastInView"),
    LAST_COMMENT_DATE("lastCommentDate"),
	LINK_TYPE_URL("linkTypeURL"),
	LINKS_FORWARD("linksForward"),
	LINKS_BACKWARD("linksBackward"),
    LOCK("lock"),
	LOG_MSG("logMsg"),
	MAIN_ATTRIBUTE("mainAttribute"),
	MATCHED("matched"),
	MAX("max"),
    MESSAGE("message"),
    /**
     * The token holds a hyphen, so it is not a valid JavaScript identifier, and clients must use
     * bracket access to read it.
     */
    MIME_TYPE("mime-type"),
	MIN("min"),
	MODULE_TYPE("moduleType"),
	MSG_ARGS("msgArgs"),
	MSG_KEY("msgKey"),
	NAME("name"),
    OBJ_GUID("objGuid"),
    OBJECT_GUID("objectGuid"),
	OBJECT_ID("objectId"),
	PACK("pack"),
	PARENT("parent"),
	/**
	 * PARENT_GUID writes the same token "parent" as PARENT, so the reply alone doesn't show which
	 * constant produced the key.
	 */
	PARENT_GUID("parent"),
	PATH("path"),
	PERMISSIONS("permissions"),
    REAUTHENTICATE_URL("reauthenticateUrl"),
	REFRESH_GUIDS("refreshGuids"),
	REPOSITORY_URN("repositoryUrn"),
	RESOURCE_TYPE("resourceType"),
	S("S"),
    SELECTED("selected"),
	SIGNATORY("signatory"),
	SIGNATURE("signature"),
	SIGNATURES("signatures"),
	SIGNEDON("signedon"),
	SOURCE("source"),
	SOURCE_VIEW_FRAGMENT("sourceViewFragment"),
    STATUS("status"),
    SUMMARY("summary"),
    SUCCESS("success"),
    TARGET("target"),
    TARGET_VIEW_FRAGMENT("targetViewFragment"),
	TITLE("title"),
	TYPE("type"),
	URI("URI"), 
	URL("URL"),
	URN("URN"), 
	USER_FULL_NAME("userFullName"),
	USER("user"),
	
	VALUE("value"),
	VALUES("values"),
	VIEW_DESCRIPTION("viewDescription"),
	VIEW_GUID("viewGuid"),
	VIEW_NAME("viewName"),
	VIEW_IS_SORTED("viewIsSorted"),
	VIEW_IS_FILTERED("viewIsFiltered"),
	VIEW_IS_PARTIAL("viewIsPartial"), 
	VIEW_SHOW_DELETIONS("viewShowDeletions"), 
	VIEW_SHOW_CHANGEBARS("viewShowChangebars"), 
	WRAPPED("wrapped"),
	
	//XMLString object reserved words
	XMLNS("XMLns"),
	YEAR("year"),
	MONTH("month"),
	DAY("day"),
	HOURS("hours"),
	MINUTES("minutes"),
	SECONDS("seconds"),
	IS_GMT_DATE_ONLY("isGMTDateOnly"),
	IS_GMT_DATETIME("isGMTDateTime"),
	
	//DXL Attribute Support
	VIEW_URI("viewUri"), 
	/**
	 * The semicolon ends the list of constants, so the field, constructor and methods can follow;
	 * a new constant must go before it.
	 */
	IS_ATTR_DXL("isAttrDxl");
	
	/**
	 * This field is set once in the constructor and is the only state a constant holds, so the
	 * mapping from constant to token never changes.
	 */
	private final String token;

	DwaProtocolVocabulary(String token) {
		this.token = token;
	}
	
	public String getToken() {
		return this.token;
	}

	/**
	 * The <code>toString()</code> will provide the JSON token which
	 * this enum represents.
	 */
	@Override
	public String toString() {
		// This returns the token instead of the enum's default name, so string concatenation or
		// String.valueOf on a constant also yields the token, for example "discussionId" for
		// DISCUSSION_ID.
		return this.token;
	}
}
