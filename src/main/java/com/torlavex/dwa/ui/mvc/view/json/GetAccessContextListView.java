/*
 * Writes a JSON-LD document listing access contexts. An "@context" block maps short keys to
 * vocabulary URIs, and a "@graph" array follows it. The first graph node is the list itself,
 * titled and identified by the model's "ACCESS_LIST_TITLE" and "ID" entries. Each project area in
 * "PROJECT_AREAS" then follows as an access-context node whose id is the area's access-control
 * URI.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.AccessContext;
import com.torlavex.dwa.web.mvc.model.rdf.vocabularly.OslcV2DCTerms;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.view.OslcV2Project;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class GetAccessContextListView extends JSONView {

    public GetAccessContextListView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        List<OslcV2Project> projectAreaList = (List<OslcV2Project>) modelMap.get("PROJECT_AREAS");

        jsonWriter.object();
        jsonWriter.key("@context");
        jsonWriter.object();
        jsonWriter.keyValue("acc", AccessContext.getURI());
        // Mapping "id" and "type" to the JSON-LD keywords lets the nodes below use plain "id" and
        // "type" keys instead of "@id" and "@type".
        jsonWriter.keyValue("id", "@id");
        jsonWriter.keyValue("type", "@type");
        jsonWriter.keyValue("title", OslcV2DCTerms.title.getURI());
        jsonWriter.keyValue("description", OslcV2DCTerms.description.getURI());
        jsonWriter.endObject();
        jsonWriter.key("@graph");
        jsonWriter.array();
        // the list itself comes first in the graph, followed by its access contexts
        jsonWriter.object();
        jsonWriter.keyValue("title", (String) modelMap.get("ACCESS_LIST_TITLE"));
        jsonWriter.keyValue("id", (String) modelMap.get("ID"));
        // The "acc:" prefix in the type values resolves through the "acc" entry declared in the
        // context block above.
        jsonWriter.keyValue("type", "acc:AccessContextList");
        jsonWriter.endObject();

        // An empty project-area list still yields a graph containing just the list node.
        for (OslcV2Project projectArea : projectAreaList) {
            jsonWriter.object();
            jsonWriter.keyValue("title", projectArea.getTitle());
            jsonWriter.keyValue("id", projectArea.getAcpUri());
            jsonWriter.keyValue("description", projectArea.getDescription());
            jsonWriter.keyValue("type", "acc:AccessContext");
            jsonWriter.endObject();
        }

        jsonWriter.endArray();
        jsonWriter.endObject();
    }
}
