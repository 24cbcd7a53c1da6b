package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.mvc.view.DiscussionsViewHelper;
import com.torlavex.dwa.web.mvc.framework.WebArgumentHandler;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.drml.DrmlTransformations;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.discussions.Discussion;
import com.torlavex.festival.widget.WebConstants;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.springframework.context.MessageSource;

/**
 * Writes a Discussion List for a given object
 * 
 */
public class DiscussionsView extends JSONView implements WebConstants.DiscussionsViewDefinition {

    /**
     * Constuct this view for the given MessageSource and view mode.
     * 
     * @param messageSource
     * @param viewMode
     */
    public DiscussionsView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    /**
     * Render a list of Discussions for a given object as a JSON array.
     * 
     * <pre>
     * Model Keys:
     *   DISCUSSION_DATA
     *   BEFORE_ONLY
     *   READABLE
     *   CREATABLE
     *   BASELINE_METADATA
     *   BASELINE_INDEX
     *   OBJECT_GUID
     * </pre>
     * 
     * permissions: 	   m = may change status
     *					   c = may add an entry
     *				       - = disabled
     *
     * status:	open
     *			closed
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel(final JSONWriter jw, final Map model, final HttpServletRequest req,
            final HttpServletResponse res) throws Exception {

        // Load the model variables
        final Boolean readable = (Boolean) model.get("READABLE");
        final Boolean creatable = (Boolean) model.get("CREATABLE");
        // READABLE and CREATABLE are unboxed below, so a missing value throws a
        // NullPointerException.
        final WebArgumentHandler.UndecoratedGuid objGuid = (WebArgumentHandler.UndecoratedGuid) model.get("OBJECT_GUID");

        jw.object();
        // Writes the original form of the undecorated GUID, as it was received.
        jw.key(DwaProtocolVocabulary.OBJECT_ID).value(objGuid.original);
        // Write the allowCreation value
        jw.key(DwaProtocolVocabulary.ALLOW_CREATION).value(creatable.booleanValue());

        /*
         * Determine if the user can read the object and write the discussions
		 * array if possible, otherwise leave it empty.
		 */
        jw.key(DwaProtocolVocabulary.DISCS);
        // If the user can read the object then write a list of discussions.
        if (readable) {
            // Setup the conversion context for the drml
            DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
                    DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
                    UserSession.getUserSessionContext().getLocale());

            // BEFORE_ONLY is unboxed when passed to writeDiscussionList, so it must be present
            // whenever READABLE is true.
            Boolean thisAndBeforeOnly = (Boolean) model.get("BEFORE_ONLY");
            Map<BaselineIndexType, BaselineMetadata> baselineMetadata = (Map<BaselineIndexType, BaselineMetadata>) model
                    .get("BASELINE_METADATA");
            BaselineIndexType baselineIndex = (BaselineIndexType) model.get("BASELINE_INDEX");
            List<Discussion> discussions = (List<Discussion>) model.get("DISCUSSION_DATA");

            // The model values are read only for readable objects, so they may be absent when
            // READABLE is false.
            writeDiscussionList(jw, discussions, conversionContext, baselineMetadata, baselineIndex, thisAndBeforeOnly,
                    creatable);

        } else {
            // Discussions not visible to the user - empty list
            jw.array().endArray();
        }

        jw.endObject();
    }

    /**
     * Writes a list of discussions for this view assuming the user has reader permission on this object.
     * 
     * @param writer
     * @param discussions
     *            The ordered list of discussions that are relevant to this object
     * @param conversionContext
     *            the context for summary options etc.
     * @param baselineMetadata
     *            the metadata for the currently viewed baseline
     * @param guidBaselineIndex
     *            the baseline index for the currently viewed baseline
     * @param thisAndBeforeOnly
     * 			  only create data for discussions on this and previous baselines
     * @param mayAddComments
     *            whether the user may add comments
     * @throws Exception
     */
    protected void writeDiscussionList(final JSONWriter writer, final List<Discussion> discussions,
            final DrmlToXhtmlContext conversionContext, final Map<BaselineIndexType, BaselineMetadata> baselineMetadata,
            final BaselineIndexType guidBaselineIndex, boolean thisAndBeforeOnly, boolean mayAddComments)
            throws Exception {

        // The array is always written, even for an empty list; a null list throws a
        // NullPointerException.
        writer.array();

        // Discussions are written in the given order
        for (Discussion discussion : discussions) {

            // Determine the version at which it was created
            int createdAtVersion = discussion.getCreatedAtVersion().intValue();

            // Comments may only be added to discussions created at or before the viewed baseline
            boolean createdAtVersionLTEModuleVersion = true;

            // A null index or -1 means no baseline limit applies, so every discussion counts as
            // created at or before it. For example, with index 3, a discussion created at version
            // 5 fails the test and one created at version 3 passes.
            if ((null != guidBaselineIndex) && (guidBaselineIndex.intValue() != -1)) {
                createdAtVersionLTEModuleVersion = createdAtVersion <= guidBaselineIndex.intValue();
            }

            /*
             * Skip discussions created after the viewed baseline when only this
             * and earlier baselines are wanted
             */

            if (thisAndBeforeOnly && !createdAtVersionLTEModuleVersion) {
                // When the test fails and thisAndBeforeOnly is false, the discussion is still
                // written, but without the right to add comments.
                continue;
            }

            // Write the discussion
            addDiscussionToWriter(writer, discussion, conversionContext, baselineMetadata,
                    createdAtVersionLTEModuleVersion && mayAddComments);
        }

        writer.endArray();
    }

    /**
     * Adds a discussion to the given writer.
     * 
     * @param writer
     * @param discussion
     * @param conversionContext
     * @param baselineMetadata
     * @param mayAddComments
     * @throws JSONException
     * @throws XMLStreamException
     * @throws UnsupportedEncodingException
     */
    private void addDiscussionToWriter(final JSONWriter writer, final Discussion discussion,
            final DrmlToXhtmlContext conversionContext, Map<BaselineIndexType, BaselineMetadata> baselineMetadata,
            boolean mayAddComments) throws JSONException, XMLStreamException, UnsupportedEncodingException {

        // Each discussion is represented as a JSON object
        writer.object();

        // Every discussion is written with the same key order: ID, author, dates, baseline, count,
        // status, summary, permissions.
        writer.key(DwaProtocolVocabulary.DISCUSSION_ID).value(discussion.getGuid().getObjectId());

        String author = discussion.getCreatedByUserName();
        // The full name is used only when it holds non-blank text; otherwise the user name stays
        // the author.
        if (discussion.getCreatedByFullName() != null && discussion.getCreatedByFullName().trim().length() > 0) {
            author = discussion.getCreatedByFullName();
        }

        writer.key(DwaProtocolVocabulary.AUTHOR).value(author);
        writer.key(DwaProtocolVocabulary.DATE_TIME).value(DiscussionsViewHelper.getCafDate(discussion.getCreatedOn()));
        writer.key(DwaProtocolVocabulary.LAST_COMMENT_DATE).value(
                DiscussionsViewHelper.getCafDate(discussion.getLastModifiedOn()));

        String documentVersion = DiscussionsViewHelper.formatDocumentVersion(discussion, baselineMetadata,
                getMessageSource());
        writer.key(DwaProtocolVocabulary.BASELINE).value(documentVersion);

        // A null comment list counts as zero comments.
        int commentCount = discussion.getComments() == null ? 0 : discussion.getComments().size();
        writer.key(DwaProtocolVocabulary.COMMENTS_COUNT).value(commentCount);

        // The status is always one of the two strings "open" or "closed".
        writer.key(DwaProtocolVocabulary.STATUS).value(discussion.isClosed() ? "closed" : "open");

        // The plain text summary string of the discussion
        String summary = DrmlTransformations.transformValueToPlainTextString(discussion.getSummary());

        writer.key(DwaProtocolVocabulary.SUMMARY).value(summary);

        // Get the current permissions and add each to the permissions string
        String canChangeStatusString = discussion.canChangeStatus() ? "m" : "-";
        // The permissions string is always three characters, for example "mc-" or "--".
        String canAddCommentsString = mayAddComments ? "c" : "-";
        // The third permission (delete) is always disabled

        writer.key(DwaProtocolVocabulary.PERMISSIONS).value(canChangeStatusString + canAddCommentsString + "-");

        writer.endObject();
    }
}
