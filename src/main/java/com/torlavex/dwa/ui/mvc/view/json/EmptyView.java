package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * This view always renders an empty JSON array.
 * 
 * 
 */
public final class EmptyView extends JSONView implements WebConstants.EmptyViewDefinition {

    /**
     * Construct with the given MessageSource and view mode.
     * 
     * @param messageSource
     * @param viewMode
     */
    public EmptyView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        // Renders the same empty array whatever the model holds.
        super(messageSource, viewMode);
    }

    /*
     * (non-Javadoc)
     * @see com.torlavex.dwa.web.mvc.view.json.JSONView#renderMergedOutputModel(com.torlavex.festival.json.JSONWriter, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel(final JSONWriter jw, final Map model, final HttpServletRequest req,
            final HttpServletResponse res) throws Exception {
        // The array is always empty
        jw.array();
        // The body is an array, not an object, which differs from the other views in this package.
        jw.endArray();
    }

}
