/*
 * Renders the string held under the model's URL entry as a JSON object with a single key, the URL
 * token of DwaProtocolVocabulary.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Writes a DOORS Resource URL value object
 * 
 *
 */
public class DoorsResourceUrlView extends JSONView {

	public DoorsResourceUrlView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }
	
    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel(JSONWriter jw, final Map model, final HttpServletRequest req,
            final HttpServletResponse res)
        throws Exception {
    		
    	// The entry is not checked, so a missing URL passes null on to keyValue.
    	final String uri = (String) model.get("URL");
    	jw.object();
    	jw.keyValue(DwaProtocolVocabulary.URL, uri);
    	jw.endObject();
    }
}
