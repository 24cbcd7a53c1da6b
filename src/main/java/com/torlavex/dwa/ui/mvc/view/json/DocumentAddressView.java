package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Writes a Document Address object in JSON format.
 * 
 * 
 */
public class DocumentAddressView extends JSONView implements WebConstants.DocumentAddressViewDefinition {

    /**
     * Construct this view for the given MessageSource and view mode.
     * 
     * @param messageSource
     * @param viewMode
     */
    public DocumentAddressView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        // Writes documentGuid always, and viewGuid only when the address has one.
        super(messageSource, viewMode);
    }

    /**
     * Render {@link DocumentAddress} as JSON.
     * 
     * <pre>
     * Model Keys:
     *   DOCUMENT_ADDRESS
     * </pre>
     */
    @Override
    protected void renderMergedOutputModel(final JSONWriter jw, final Map model, final HttpServletRequest req,
            final HttpServletResponse res) throws Exception {

        // Load the document address from the model
        final DocumentAddress documentAddress = (DocumentAddress) model.get("DOCUMENT_ADDRESS");

        jw.object();
        jw.key(DwaProtocolVocabulary.DOCUMENT_GUID);
        // DOCUMENT_ADDRESS and its document GUID must be present, or this throws a
        // NullPointerException.
        jw.value(documentAddress.getDocumentGuid().getObjectId());

        Guid viewGuid = documentAddress.getViewGuid();
        // A null view GUID leaves the viewGuid key out entirely rather than writing a null.
        if (viewGuid != null) {
            jw.key(DwaProtocolVocabulary.VIEW_GUID);
            jw.value(viewGuid.getObjectId());
        }

        jw.endObject();
    }

}
