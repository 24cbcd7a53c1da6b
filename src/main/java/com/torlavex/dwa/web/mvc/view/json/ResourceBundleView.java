/*
 * Writes the RESOURCE_BUNDLE_DATA map from the model in UTF-8 as an object wrapped in parentheses.
 * Each key and value passes through JSONWriter.escape, and pairs are separated by commas. Status,
 * content type and Etag are left untouched, and no view details are logged.
 */
package com.torlavex.dwa.web.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.BaseView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ResourceBundleView extends BaseView
{
    private static final String RESPONSE_ENCODING = "UTF-8";

    public ResourceBundleView(MessageSource messageSource)
    {
        super(messageSource);
    }

    public void renderMergedOutputModel(Map modelMap, HttpServletRequest request, HttpServletResponse response)
    throws Exception
    {
        // respond using Unicode encoding
        response.setCharacterEncoding(RESPONSE_ENCODING);

        // start the object
        response.getWriter().print("({");

        // If the entry is missing, keySet below throws a NullPointerException; an empty map writes
        // just "({})".
        Map<String,String> resourceBundle = (Map<String, String>)modelMap.get("RESOURCE_BUNDLE_DATA");
        Iterator<String> resourceKeys = resourceBundle.keySet().iterator();
        while(resourceKeys.hasNext())
        {
            String resourceKey = resourceKeys.next();
            response.getWriter().print(JSONWriter.escape(resourceKey));
            response.getWriter().print(":");
            response.getWriter().print(JSONWriter.escape(resourceBundle.get(resourceKey)));
            // A comma is written only when another key follows, so two entries give
            // key:value,key:value with no trailing comma.
            if (resourceKeys.hasNext())
            {
                response.getWriter().print(",");
            }
        }

        // close the object
        response.getWriter().print("})");

        response.getWriter().flush();
    }
}
