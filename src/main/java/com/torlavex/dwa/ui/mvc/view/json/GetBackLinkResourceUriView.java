/*
 * Writes a JSON object carrying the model's "URI" string under the protocol's URI key.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class GetBackLinkResourceUriView extends JSONView {

    public GetBackLinkResourceUriView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String uri = (String) modelMap.get("URI");
        jsonWriter.object();
        // When the model holds no URI, an empty object is written instead, so the key's absence
        // means no URI was supplied.
        if (uri != null) {
            jsonWriter.key(DwaProtocolVocabulary.URI);
            jsonWriter.value(uri);
        }
        jsonWriter.endObject();
    }

}
