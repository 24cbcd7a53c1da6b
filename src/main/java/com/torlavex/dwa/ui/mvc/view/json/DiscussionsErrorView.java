package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Error view for discussion requests: the reply always carries the discussion ID and then the
 * failure, taken from the exception when the model holds one and otherwise from a DwaErrorMessage.
 */
public class DiscussionsErrorView extends ErrorView implements WebConstants.DiscussionsErrorViewDefinition {

    /**
     * Construct this view for the given MessageSource and view mode.
     * 
     * @param messageSource
     * @param viewMode
     */
    public DiscussionsErrorView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    /*
     * (non-Javadoc)
     * @see com.torlavex.dwa.ui.mvc.view.json.ErrorView#renderMergedOutputModel(com.torlavex.festival.json.JSONWriter, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel(final JSONWriter jw, final Map model, final HttpServletRequest req,
            final HttpServletResponse res) throws Exception {

        final Guid discussionGuid = (Guid) model.get("DISCUSSION_GUID");
        final Object exception = model.get("EXCEPTION");

        /*
         * Every response to discussions requests include the discussion ID.
         */
        jw.object();
        // The model must hold DISCUSSION_GUID; a missing value throws a NullPointerException
        // before any failure details are written.
        jw.key(DwaProtocolVocabulary.DISCUSSION_ID).value(discussionGuid.getObjectId());

        /*
         * Extract and write the details
         */
        if (null != exception) {
            // Exception is in the map, so use it
            writeFailure(jw, (Exception) exception);
        } else {
            // Write the failure from a DwaErrorMessage
            WebConstants.DwaErrorMessage dwaErrorMessage = (WebConstants.DwaErrorMessage) model.get("DWA_ERROR_MESSAGE");
            // Passes an empty log message and no arguments, so no msgArgs array is written. A null
            // DWA_ERROR_MESSAGE fails when its name is read.
            writeFailure(jw, dwaErrorMessage, "", new Object[0]);
        }

        // Closes the object opened above; writeFailure only adds keys into it.
        jw.endObject();
    }

}
