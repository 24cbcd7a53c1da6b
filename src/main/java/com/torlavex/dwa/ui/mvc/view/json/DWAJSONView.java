/*
 * Abstract base for the client views. It adds nothing to JSONView's rendering beyond passing the
 * message source and writer mode up. It gives subclasses a shared set of string constants for JSON
 * keys and fixed text.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import org.springframework.context.MessageSource;

/**
 * BaseClass for Client-View
 * 
 * 
 */
public abstract class DWAJSONView extends JSONView {

	protected static final String STR_STANDARD_VIEW_NAME = "Standard view";
	
	protected static final String MAIN_ATTRIBUTE = "mainAttribute";
	
	protected static final String BASELINE_SUMMARY_TITLE = "baselineSummaryTitle";
	
	protected static final String BASELINE_NAME = "baselineName";

	/**
	 * Unlike the camel-case keys around it, this value is upper case.
	 */
	protected static final String BASELINE_SUMMARY = "BASELINE_SUMMARY";
	
	protected static final String MODULE_TYPE = "moduleType";
	
	/**
	 * The constant is named PARENT_GUID, but the key text it holds is "parent".
	 */
	protected static final String PARENT_GUID = "parent";
	
	protected static final String GUID = "guid";
	
	protected static final String DELETED = "deleted";
	
	protected static final String ANCESTOR_LIST = "ancestorList";
	
	protected static final String PATH_TO_ROOT = "pathToRoot";
	
	protected static final String URI = "uri";
	
	protected static final String DISABLE_OSLC_LINKS = "disableOslcLinks";
	
	protected static final String IS_BASELINE_VIEW = "isBaselineView";
	
	protected static final String ENUMERATION_DELIMITER = ",";
	
	protected static final String BLANK_CELL_HEADING = "  ";
	
	protected static final String IS_RESOURCE_ACTIVE_AS_PER_CURRENT_GC = "isResorceActiveAsPerCurrentGC";
	
	/**
	 * The constructor only forwards its arguments, so subclasses such as CommentsView write all of
	 * their output in their own renderMergedOutputModel.
	 */
	public DWAJSONView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

}
