/*
 * Renders the JSON reply to a successful discussion request as one object holding the discussion's
 * object ID and a success flag, built from the DISCUSSION_GUID entry of the model.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class DiscussionsSuccessView extends JSONView implements WebConstants.DiscussionsSuccessViewDefinition {

    /**
     * Construct this view for the given MessageSource and view mode.
     * 
     * @param messageSource
     * @param viewMode
     */
    public DiscussionsSuccessView(MessageSource messageSource, JSONWriter.Mode viewMode) {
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

        // The model must hold a Guid under DISCUSSION_GUID; if the entry is missing, getObjectId
        // throws a NullPointerException.
        Guid discussionGuid = (Guid) model.get("DISCUSSION_GUID");

        jw.object();
        jw.key(DwaProtocolVocabulary.DISCUSSION_ID).value(discussionGuid.getObjectId());
        // The flag is the string "true", not a boolean, which matches the string "false" that
        // ErrorView writes on failure, so clients compare text.
        jw.key(DwaProtocolVocabulary.SUCCESS).value("true");
        jw.endObject();
    }

}
