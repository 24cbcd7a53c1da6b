/*
 * Renders an unchecked-exception error by handing the whole request to one of seven delegate
 * views. The delegate is chosen from two things in the model. One is the view type that
 * WebConstants derives from the model's CONTENT_TYPE. The other is the OSLC-Core-Version value in
 * its ADDITIONAL_HEADERS store. All delegates are built once in the constructor and reused for
 * every render, so each call only selects one and forwards the model, request and response
 * unchanged.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.torlavex.dwa.ui.mvc.view.json.UncheckedExceptionView;
import com.torlavex.dwa.ui.mvc.view.text.ExternalTextUncheckedExceptionView;
import com.torlavex.dwa.ui.mvc.view.text.HTMLErrorView;
import com.torlavex.dwa.ui.mvc.view.text.TextUncheckedExceptionView;
import com.torlavex.dwa.ui.mvc.view.turtle.oslc.v2.OslcV2TurtleUncheckedExceptionView;
import com.torlavex.dwa.ui.mvc.view.xml.oslc.v1.OslcV1RdfXmlUncheckedExceptionView;
import com.torlavex.dwa.ui.mvc.view.xml.oslc.v2.OslcV2RdfXmlUncheckedExceptionView;
import com.torlavex.dwa.web.mvc.view.BaseView;
import com.torlavex.festival.generalservices.oslc.constants.OslcVersion;
import com.torlavex.festival.generalservices.util.KeyValueStore;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Resolves which view is required to render the UncheckedException specified as the REASON in the controller model.
 */
public final class UncheckedExceptionResolverView extends BaseView{

	/**
	 * The JSON view is the only delegate given the view mode. It is used only in the default
	 * branch when no OSLC version header is present.
	 */
	private final UncheckedExceptionView uncheckedExceptionView;
	private final OslcV1RdfXmlUncheckedExceptionView oslcV1RdfXmlUncheckedExceptionView;
	private final OslcV2RdfXmlUncheckedExceptionView oslcV2RdfXmlUncheckedExceptionView;
	private final TextUncheckedExceptionView textUncheckedExceptionView;
	private final OslcV2TurtleUncheckedExceptionView oslcV2TurtleUncheckedExceptionView;
	private final ExternalTextUncheckedExceptionView externalTextUncheckedExceptionView;
	private final HTMLErrorView HTMLErrorView;

	/**
	 * Every delegate shares the same MessageSource, so messages resolve the same way whichever
	 * format is chosen.
	 */
	public UncheckedExceptionResolverView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource);
		uncheckedExceptionView = new UncheckedExceptionView(messageSource, viewMode);
		oslcV1RdfXmlUncheckedExceptionView = new OslcV1RdfXmlUncheckedExceptionView(messageSource);
		oslcV2RdfXmlUncheckedExceptionView = new OslcV2RdfXmlUncheckedExceptionView(messageSource);
		oslcV2TurtleUncheckedExceptionView = new OslcV2TurtleUncheckedExceptionView(messageSource);
		textUncheckedExceptionView = new TextUncheckedExceptionView(messageSource);
		externalTextUncheckedExceptionView = new ExternalTextUncheckedExceptionView(messageSource);
		HTMLErrorView = new HTMLErrorView(messageSource);
	}

	@Override
	protected void renderMergedOutputModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String mimeType = (String) modelMap.get("CONTENT_TYPE");
		
		WebConstants.ViewType viewType = WebConstants.MimeType.getViewTypeForMimeType(mimeType);
		// A null version means the ADDITIONAL_HEADERS store or its header is missing, and each
		// branch below treats null as "not an OSLC request".
		String oslcVersion = getOslcVersion(modelMap);
		
		switch (viewType) {
			case XML : {
				// Only an exact match with the V2 version string selects V2; any other value,
				// including an unknown version, falls to the V1 view.
				if (oslcVersion != null && oslcVersion.equals(OslcVersion.V2.getVersion())) {
					oslcV2RdfXmlUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				} 
				else { // default to version 1 support
					oslcV1RdfXmlUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				}
				break;
			}

			case HTML : {
				// Any non-null version selects the HTML error view, even one that is not V2.
				if (oslcVersion != null) {
					HTMLErrorView.renderMergedOutputModel(modelMap, request, response);
				} else {
					textUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				}	
				break;
			}

			case TEXT : {
				if (oslcVersion != null) {
					externalTextUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				} else {
					textUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				}
				break;
			}
			// Without a V2 header, even with no header at all, Turtle requests get the external
			// text view rather than the plain text view.
			case TURTLE : {
				if (oslcVersion != null && oslcVersion.equals(OslcVersion.V2.getVersion())) {
					oslcV2TurtleUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				} else  {
					externalTextUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				}
				break;
			}

			default: {
				if (oslcVersion != null) {
					externalTextUncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				}
				else {
					uncheckedExceptionView.renderMergedOutputModel(modelMap, request, response);
				}

				break;
			}
		}
	}
	
	/**
	 * The cast is unchecked, so a value under ADDITIONAL_HEADERS that is not a KeyValueStore fails
	 * here with ClassCastException.
	 */
	private String getOslcVersion(Map modelMap) {
		String oslcVersion = null;
		KeyValueStore<String, String> additionalHeaders = 
				(KeyValueStore)modelMap.get("ADDITIONAL_HEADERS");
		if (additionalHeaders != null) {
			oslcVersion = additionalHeaders.getValue("OSLC-Core-Version");		  
		}
		return oslcVersion;
	}

}
