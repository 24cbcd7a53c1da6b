/*
 * Writes plain text error responses from the EXCEPTION model entry. renderModel reads the status
 * code and both sets of message parameters, then routes server and data model exceptions to
 * reason-based handlers, writes other unchecked exceptions directly, and gives everything else a
 * fixed MVC error. Each path ends in an inherited writeFailure call, and a line break closes the
 * output.
 */
package com.torlavex.dwa.ui.mvc.view.text;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.widget.WebConstants;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * View for text (non-HTML) requests
 */
public class TextUncheckedExceptionView extends ErrorView {

    public TextUncheckedExceptionView(MessageSource messageSource) {
        super(messageSource);
    }

    @Override
    public void renderModel(Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter writer = response.getWriter();

        // The resolved status is used by every branch except the one for non-unchecked exceptions.
        WebConstants.HttpStatusCode statusCode = checkHttpStatusCode(modelMap);
        String[] msgContextParams = getMessageContextParams(modelMap);
        String[] extendedMsgContextParams = getExtendedMessageContextParams(modelMap);

        // process controller output model
        Exception exception = (Exception) modelMap.get("EXCEPTION");
        // A null or checked EXCEPTION entry fails this test and takes the fixed 500 branch.
        if (exception instanceof UncheckedException){
            UncheckedException uncheckedException = (UncheckedException) exception;
            if (uncheckedException instanceof ServerException) {
                handleServerException(writer, (ServerException)uncheckedException, statusCode, msgContextParams, extendedMsgContextParams);
            }else if (uncheckedException instanceof DataModelException) {
                handleDataModelException(writer, (DataModelException)uncheckedException, statusCode, msgContextParams, extendedMsgContextParams);
            } else {
                // Unchecked exceptions of any other type are written from the exception itself.
                super.writeFailure(writer, statusCode, exception, msgContextParams, extendedMsgContextParams);
            }
        } else {
            // Uses 500 and the MVC error message regardless of the resolved status; this overload
            // takes no extended parameters.
            super.writeFailure(writer, WebConstants.HttpStatusCode.INTERNAL_SERVER_ERROR, WebConstants.DwaErrorMessage.MVC_ERROR, msgContextParams);
        }
        // Line break after the failure text on every path.
        writer.println();
    }

    @Override
    protected void handleDataModelException(PrintWriter writer, DataModelException dme, WebConstants.HttpStatusCode httpStatusCode, String[] msgContextParams, String[] extendedMsgContextParams) throws Exception {

        // Object not found, object deleted and the document reasons get message keys; other
        // reasons pass the exception itself.
        switch (dme.getReason()) {
            case OBJECT_NOT_FOUND:
                super.writeFailure(writer, httpStatusCode, WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND, msgContextParams, extendedMsgContextParams);
                break;
            case OBJECT_DELETED:
                super.writeFailure(writer, httpStatusCode, WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED, msgContextParams, extendedMsgContextParams);
                break;
            // A missing document and a deleted document produce the same soft-deleted message.
            case DOCUMENT_DELETED:
            case DOCUMENT_NOT_FOUND:
                super.writeFailure(writer, httpStatusCode, WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED, msgContextParams, extendedMsgContextParams);
                break;

            default:
                super.writeFailure(writer, httpStatusCode, dme, msgContextParams, extendedMsgContextParams);
        }
    }

    @Override
    protected void handleServerException(PrintWriter writer, ServerException se, WebConstants.HttpStatusCode httpStatusCode, String[] msgContextParams, String[] extendedMsgContextParams) throws Exception {

        // Only the four lock reasons swap in a message key; every other case, including the
        // default, passes the exception unchanged, so those groups differ only in layout.
        switch (se.getReason()) {
            case CANNOT_COPY_OR_MOVE_BETWEEN_DOCUMENTS:
            case CANNOT_MOVE_INTO_SELF:
                super.writeFailure(writer, httpStatusCode, se, msgContextParams, extendedMsgContextParams);
                break;
            case FAILED_NODE_PASTE:
            case FAILED_NODE_COPY:
            case FAILED_NODE_MOVE:
                super.writeFailure(writer, httpStatusCode, se, msgContextParams, extendedMsgContextParams);
                break;
            case FAILED_NODE_SOFT_DELETE:
                super.writeFailure(writer, httpStatusCode, se, msgContextParams, extendedMsgContextParams);
                break;
            // Module, section, share and node lock failures all report the required lock failure
            // message.
            case FAILED_MODULE_SHARE_LOCK:
            case FAILED_SECTION_LOCK:
            case FAILED_MODULE_LOCK:
                super.writeFailure(writer, httpStatusCode, WebConstants.DwaErrorMessage.REQUIRED_LOCK_FAILURE, msgContextParams, extendedMsgContextParams);
                break;
            case FAILED_NODE_LOCK:
                super.writeFailure(writer, httpStatusCode, WebConstants.DwaErrorMessage.REQUIRED_LOCK_FAILURE, msgContextParams, extendedMsgContextParams);
                break;
            case RIF_LOCKED_OBJECT:
                super.writeFailure(writer, httpStatusCode, se, msgContextParams, extendedMsgContextParams);
                break;
            default:
                super.writeFailure(writer, httpStatusCode, se, msgContextParams, extendedMsgContextParams);

        }
    }
}
