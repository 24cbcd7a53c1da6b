/*
 * Renders a discussion's comments as one JSON object holding the discussion id, a success flag and
 * an array with one entry per comment. renderMergedOutputModel walks the COMMENTS_ORDER list, so
 * the array keeps that order. For each Guid it looks up the Comment in COMMENTS_DATA and passes it
 * to addCommentToWriter. That method writes the comment body converted from DRML, the author, the
 * creation date and a version label. The label is built from the BASELINE_METADATA map and the
 * view's message source.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.mvc.view.DiscussionsViewHelper;
import com.torlavex.dwa.web.mvc.util.DrmlToHtmlTextEditorConverter;
import com.torlavex.festival.datamodel.api.BaselineMetadata;
import com.torlavex.festival.generalservices.baseline.impl.BaselineIndexType;
import com.torlavex.festival.generalservices.drml.DrmlToXhtmlContext;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.user.UserSession;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.rmservices.vo.discussions.Comment;
import com.torlavex.festival.widget.WebConstants;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.springframework.context.MessageSource;

/**
 * コメントのリストを取得します。
 * 
 * @see WebConstants.CommentsViewDefinition
 *
 */
public class CommentsView extends DWAJSONView implements WebConstants.CommentsViewDefinition {

	public CommentsView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		DrmlToXhtmlContext conversionContext = new DrmlToXhtmlContext(
				DrmlToXhtmlContext.ElementControl.SUPPRESS_ALL_ELEMENTS,
				UserSession.getUserSessionContext().getLocale());
		Map<BaselineIndexType, BaselineMetadata> baselineMetadata = ((Map<BaselineIndexType, BaselineMetadata> )modelMap.get("BASELINE_METADATA"));
		// The discussion id comes from the DOCUMENT_GUID entry, not from a discussion key, and
		// getObjectId is called on it without a null check.
		Guid discussionId = (Guid) modelMap.get("DOCUMENT_GUID");
		List<Guid> comments = (List<Guid>) modelMap.get("COMMENTS_ORDER");
		Map<Guid, Comment> commentsData = (Map<Guid, Comment>) modelMap.get("COMMENTS_DATA");
		
		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.DISCUSSION_ID).value(discussionId.getObjectId());
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.key(DwaProtocolVocabulary.COMMENTS_ARRAY);
		jsonWriter.array();
		// Order comes only from COMMENTS_ORDER; the map is used just for lookup. A Guid with no
		// entry in COMMENTS_DATA yields a null Comment, and addCommentToWriter then throws
		// NullPointerException at getCommentBody. An empty order list still produces the object,
		// with an empty array.
		for (Guid commentGuid : comments) {
			Comment comment = commentsData.get(commentGuid);
			addCommentToWriter(jsonWriter, comment, conversionContext, baselineMetadata);
		}	
		jsonWriter.endArray();
		jsonWriter.endObject();

		
	}

	/**
	 * writerにcommentを追加します。
	 * 
	 * @param writer
	 * @param comment
	 * @param conversionContext
	 * @param baselineMetadata
	 * @throws JSONException
	 * @throws XMLStreamException
	 * @throws UnsupportedEncodingException
	 */
	private void addCommentToWriter(JSONWriter writer, Comment comment,
			DrmlToXhtmlContext conversionContext,
			Map<BaselineIndexType, BaselineMetadata> baselineMetadata)
			throws JSONException, XMLStreamException,
			UnsupportedEncodingException {
		writer.object();
		writer.key(DwaProtocolVocabulary.COMMENT);
		DrmlToHtmlTextEditorConverter converter = new DrmlToHtmlTextEditorConverter("");
		// The body is transformed from DRML before writing, so the COMMENT value is converted text
		// rather than the stored DRML.
		final String xhtmlTextValue = converter.transform(comment.getCommentBody());
		writer.value(xhtmlTextValue);
		// The author starts as the user name, and the full name replaces it only when it is
		// non-null and non-blank after trimming. For example, a full name of "  " keeps the user
		// name, while "A B" replaces it.
		String author = comment.getCreatedByUserName();
		if (null != comment.getCreatedByFullName()
				&& comment.getCreatedByFullName().trim().length() > 0) {
			author = comment.getCreatedByFullName();
		}
		writer.key(DwaProtocolVocabulary.AUTHOR);
		writer.value(author);
		writer.key(DwaProtocolVocabulary.DATE_TIME);
		// The creation time is formatted by DiscussionsViewHelper.getCafDate before being written
		// under DATE_TIME.
		writer.value(DiscussionsViewHelper.getCafDate(comment.getCreatedOn()));
		writer.key(DwaProtocolVocabulary.BASELINE);
		// The BASELINE value is produced by DiscussionsViewHelper.formatDocumentVersion from the
		// comment, the baseline metadata map and this view's message source.
		final String commentVersion = DiscussionsViewHelper.formatDocumentVersion(
				comment, 
				baselineMetadata,
				getMessageSource());
		writer.value(commentVersion);
		writer.endObject();		
	}

}
