package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.json.JSONException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.util.StringUtils;

/**
 * Renders an exception as a reply to any DWA operation. 
 * <p>
 * An error message is constructed by this code from a 
 * {@link WebConstants.DwaErrorMessage} or an exception.
 * 
 * 
 */
public class ErrorView extends DWAJSONView implements WebConstants.ErrorViewDefinition {

    /**
     * Construct this view for the given MessageSource and view mode.
     * 
     * @param messageSource
     * @param viewMode
     */
    public ErrorView(MessageSource messageSource, JSONWriter.Mode viewMode) {
        super(messageSource, viewMode);
    }

    /**
     * Render the given exception as a JSON object with the reason code and
     * optional message.
     * 
     * <pre>
     * Model Keys:
     *   REASON
     * </pre>
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderMergedOutputModel(JSONWriter jw, final Map model, HttpServletRequest req,
            HttpServletResponse res) throws Exception {

        // The reason in the model may be a DwaErrorMessage or an exception,
        // so both cases are handled.
        jw.object();

        // REASON may be a DwaErrorMessage or an Exception; any other value, including null, is
        // logged and answered with MVC_ERROR.
        Object reason = model.get("REASON");

        // If the object was passed in as a DwaErrorMessage construct and format
        // it.
        if (reason instanceof WebConstants.DwaErrorMessage) {
            writeFailure(jw, (WebConstants.DwaErrorMessage) reason);
        } else if (reason instanceof Exception) {
            // Exceptions that cannot be mapped are thrown again from writeFailure, leaving the
            // object written so far unclosed.
            writeFailure(jw, (Exception) reason);
        } else {
            // Any other reason in the model is unsupported
            LogSystem.error(ErrorView.class, "Error REASON of unsupported type <{0}> found in model.",
                    reason == null ? "null" : reason.getClass().getName());
            // Resort to a generic MVC error message
            writeFailure(jw, WebConstants.DwaErrorMessage.MVC_ERROR);
        }

        jw.endObject();
    }

    /**
     * Construct and write this {@code GlobalisationKey} to the failure reason
     * using the given arguments appropriately replacing any replacement tokens.
     * This fills in the Globalisation Key object and optional message array. The
     * success value is set to "false". There is no back-end log message.
     * 
     * @param writer
     * @param dwaErrorMessage
     * @param params
     * @throws JSONException
     */
    protected void writeFailure(final JSONWriter writer, WebConstants.DwaErrorMessage dwaErrorMessage, Object... params)
            throws JSONException {
        // Delegates with an empty log message, so the logMsg key is still written.
        writeFailure(writer, dwaErrorMessage, "", params);
    }

    /**
     * Construct and write this {@code GlobalisationKey} to the failure reason
     * using the given arguments appropriately replacing any replacement tokens.
     * This fills in the Globalisation Key object and optional message array. The
     * success value is set to "false". 
     * 
     * @param writer
     * @param msgKey
     * @param logMessage
     * @param params
     * @throws JSONException
     */
    protected void writeFailure(final JSONWriter writer, GlobalisationKey msgKey, String logMessage, Object... params)
            throws JSONException {
        // Callers must have an open object; these keys go into it, and the failure reason forms a
        // nested object.
        writer.key(DwaProtocolVocabulary.SUCCESS).value("false");
        writer.key(DwaProtocolVocabulary.FAILURE_REASON);
        writer.object();
        writer.key(DwaProtocolVocabulary.MSG_KEY).value(msgKey.name());

        // The msgArgs array is left out for both null and empty argument lists. A null element
        // throws when toString is called.
        if ((params != null) && (params.length > 0)) {
            writer.key(DwaProtocolVocabulary.MSG_ARGS);
            writer.array();
            for (Object object : params) {
                // Characters in the message string need escaping
                writer.value(getEscaped(object.toString()));
            }

            writer.endArray();
        }
        // This back end log message is for logging purposes
        writer.key(DwaProtocolVocabulary.LOG_MSG).value(getEscaped(logMessage));
        writer.endObject();

        // Logging runs only at debug level. Note that logFailure loops over params without a null
        // check.
        if (LogSystem.isDebugEnabled(ErrorView.class)) {
            logFailure(msgKey, logMessage, params);
        }
    }

    /**
     * Write the failure reason for the given exception using its
     * {@code GlobalisationKey} and message. The success value is set to
     * "false". 
     * 
     * @param writer
     * @param e
     * @throws Exception
     *             The given exception when it cannot be written as a failure.
     */
    protected void writeFailure(final JSONWriter writer, Exception e) throws Exception {

        // The cause of an InternalException is unwrapped first, so the innermost mappable
        // exception decides the reply.
        if (e instanceof InternalException) {
            // If so check if a cause is set and, if so, handle that
            Throwable cause = ((InternalException) e).getCause();
            if ((cause != null) && (cause instanceof Exception)) {
                writeFailure(writer, (Exception) cause);
                return;
            }
            // Otherwise use its globalisation key and message
            writeFailure(writer, ((InternalException) e).getGlobalisationKey(), e.getMessage());
            return;
        }

        // Next, extract any globalisation that has been passed out as unchecked
        if (e instanceof UncheckedException
                && !((UncheckedException) e).getGlobalisationKey().name().equals("FAILED_LOGIN")) {
            writeFailure(writer, ((UncheckedException) e).getGlobalisationKey(), e.getMessage());
            return;
        }

        // For a transaction system exception, handle its most specific cause
        if (e instanceof TransactionSystemException) {
            TransactionSystemException tse = (TransactionSystemException) e;
            // Only this exception is unwrapped by its most specific cause; if it has none, it is
            // thrown again below.
            Throwable cause = tse.getMostSpecificCause();
            if ((cause != null) && (cause != tse) && (cause instanceof Exception)) {
                writeFailure(writer, (Exception) cause);
                return;
            }
        }

        // We can't help any more.. just re-throw.
        throw e;
    }

    /**
     * Escape the characters in input string to make the string compatible with
     * xml. The characters to be escaped are
     * 
     * <pre>
     *     '            &apos;
     *     "            &quot;
     *     <            &lt;
     *     >            &gt;
     *     &            &amp;
     * </pre>
     * 
     * @param input
     *            String to be escaped
     * @return The escaped string
     */
    private String getEscaped(String input) {
        // Null, empty and whitespace-only input is returned unchanged, so a null log message is
        // written as null. For example, "a<b" becomes "a&lt;b".
        if (!StringUtils.hasText(input)) {
            return input;
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char charRead = input.charAt(i);
            switch (charRead) {
            case '&':
                buf.append("&amp;");
                break;
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '\'':
                buf.append("&apos;");
                break;
            case '\"':
                buf.append("&quot;");
                break;
            default:
                buf.append(charRead);
            }
        }
        return buf.toString();
    }

    /**
     * Build the string for logging from the objects passed as parameters.
     * 
     * @param msgKey
     * @param logMessage
     * @param params
     */
    private void logFailure(GlobalisationKey msgKey, String logMessage, Object... params) {
        StringBuilder buf = new StringBuilder();
        buf.append("Writing failure: ");

        // Each argument is wrapped in braces, for example MSG_ARGS [{x}{y}].
        buf.append("MSG_KEY [" + msgKey.name() + "]");
        buf.append(", MSG_ARGS [");
        for (Object object : params) {
            buf.append("{" + object.toString() + "}");
        }
        buf.append("]");
        // The log message is added only when it has text, so an empty string leaves it out.
        if (StringUtils.hasText(logMessage)) {
            buf.append(", logMessage [" + logMessage + "]");
        }
        LogSystem.debug(ErrorView.class, buf.toString());
    }

}
