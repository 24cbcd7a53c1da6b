/*
 * Writes a JSON object carrying the model's DOCUMENT string under the DOCUMENT key, or an empty
 * object when the model has no document.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class CreateBackLinkView extends JSONView {

	public CreateBackLinkView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

        String document = (String)modelMap.get("DOCUMENT");
        
        jsonWriter.object();
        
        // DOCUMENT is optional. When it is null the key is left out entirely rather than written
        // with a null value, so the client receives {}.
        if (document != null) {
            jsonWriter.key(DwaProtocolVocabulary.DOCUMENT);
            jsonWriter.value(document);
        }        
        
		jsonWriter.endObject();
	}	
	
}
