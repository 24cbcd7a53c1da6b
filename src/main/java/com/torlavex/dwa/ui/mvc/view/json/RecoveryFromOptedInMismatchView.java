/*
 * Writes the failure response for recovery from an opted-in mismatch. The response is one JSON
 * object with the failure fields and whichever document, object and view guids the model holds.
 * REASON may be a DwaErrorMessage or an Exception; any other type is logged and reported as
 * MVC_ERROR. The Exception overload unwraps InternalException causes and a
 * TransactionSystemException's most specific cause, recursively, before writing a key, and
 * rethrows anything it cannot map. Message arguments and the log message pass through getEscaped,
 * and logFailure records each failure when debug logging is on.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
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

public class RecoveryFromOptedInMismatchView extends DWAJSONView implements WebConstants.RecoveryFromOptedInMismatchViewDefinition
{
	public RecoveryFromOptedInMismatchView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		// The object is opened before the failure is written because writeFailure only adds keys.
		// The failure fields and the guid keys therefore share this one object.
		jsonWriter.object();

		Object reason = modelMap.get("REASON");
		Guid documentGuid = (Guid)modelMap.get("DOCUMENT_GUID");
		Guid objectGuid = (Guid)modelMap.get("OBJECT_GUID");
		Guid viewGuid = (Guid)modelMap.get("VIEW_GUID");

		if (reason instanceof WebConstants.DwaErrorMessage)
		{
			writeFailure(jsonWriter, (WebConstants.DwaErrorMessage) reason);
		}
		else if (reason instanceof Exception)
		{
			writeFailure(jsonWriter, (Exception) reason);
		}
		else
		{
			LogSystem.error(RecoveryFromOptedInMismatchView.class, "Error REASON of unsupported type <{0}> found in model.", reason.getClass().getName());
			writeFailure(jsonWriter, WebConstants.DwaErrorMessage.MVC_ERROR);
		}

		// Each guid key is added only when its model entry is present.
		if (documentGuid != null)
		{
			jsonWriter.key(DwaProtocolVocabulary.DOCUMENT_GUID).value(documentGuid.getObjectId());
		}
		if (objectGuid != null)
		{
			jsonWriter.key(DwaProtocolVocabulary.OBJECT_GUID).value(objectGuid.getObjectId());
		}
		if (viewGuid != null)
		{
			jsonWriter.key(DwaProtocolVocabulary.VIEW_GUID).value(viewGuid.getObjectId());
		}
		
		jsonWriter.endObject();
	}
	
	/**
	 * Delegates with an empty log message, so LOG_MSG is written as an empty string.
	 */
	protected void writeFailure(JSONWriter writer, WebConstants.DwaErrorMessage dwaErrorMessage, Object... params) throws JSONException
	{
		writeFailure(writer, dwaErrorMessage, "", params);
	}
	
	protected void writeFailure(JSONWriter writer, GlobalisationKey msgKey, String logMessage, Object... params) throws JSONException
	{
		// Success is written as the string "false", not a boolean. The failure details are nested
		// in their own object under FAILURE_REASON.
		writer.key(DwaProtocolVocabulary.SUCCESS).value("false");
		writer.key(DwaProtocolVocabulary.FAILURE_REASON);
		writer.object();
		writer.key(DwaProtocolVocabulary.MSG_KEY).value(msgKey.name());
		
		// MSG_ARGS is omitted when there are no params. Otherwise each param is turned into a
		// string and escaped; for example "x>y" becomes "x&gt;y".
		if (params != null && params.length > 0)
		{
			writer.key(DwaProtocolVocabulary.MSG_ARGS);
			writer.array();
			
			for (Object object : params)
			{
				writer.value(this.getEscaped(object.toString()));
			}
			
			writer.endArray();
		}
		
		writer.key(DwaProtocolVocabulary.LOG_MSG).value(this.getEscaped(logMessage));
		
		writer.endObject();

		// The debug message is built only when debug logging is enabled for this class.
		if(LogSystem.isDebugEnabled(RecoveryFromOptedInMismatchView.class)) {
			logFailure(msgKey, logMessage, params);
		}
	}

	protected void writeFailure(JSONWriter writer, Exception e) throws Exception
	{
		if (e instanceof InternalException)
		{
			// An InternalException whose cause is an Exception is replaced by that cause, and the
			// cause is handled recursively. For example, an InternalException wrapping an
			// UncheckedException writes the unchecked key. Without such a cause, the
			// InternalException's own key and message are written.
			Throwable cause = e.getCause();
			if (cause != null && cause instanceof Exception)
			{
				writeFailure(writer, (Exception)cause);
				return;
			}
			else
			{
				writeFailure(writer, ((InternalException)e).getGlobalisationKey(), e.getMessage());
				return;
			}
		}
		else if ((e instanceof UncheckedException) && !((UncheckedException)e).getGlobalisationKey().name().equals("FAILED_LOGIN"))
		{
			// Any UncheckedException other than FAILED_LOGIN is written with its key and message.
			// FAILED_LOGIN falls through to the rethrow at the end.
			writeFailure(writer, ((UncheckedException) e).getGlobalisationKey(), e.getMessage());
			return;
		}
		else if (e instanceof TransactionSystemException)
		{
			TransactionSystemException tse = (TransactionSystemException) e;
			Throwable cause = tse.getMostSpecificCause();
			// The most specific cause is used only when it is a different Exception. If the
			// exception is its own most specific cause, control falls through and it is rethrown.
			if (cause != null && cause != e && cause instanceof Exception)
			{
				writeFailure(writer, (Exception) cause);
				return;
			}
		}
		
		//Let any errors propagate to MVC
        throw e;
	}
	
	private String getEscaped(String input)
	{
		// Five markup characters are replaced with entities and every other character is copied
		// unchanged. For example, "it's" becomes "it&apos;s".
		String escapedValue = input;
		
		// Null, empty or whitespace-only input is returned unchanged, e.g. "a<b" becomes "a&lt;b".
		if (StringUtils.hasText(escapedValue))
		{
			StringBuilder buf = new StringBuilder();
			
			for (int i = 0; i < input.length(); i++)
			{
				char charRead = input.charAt(i);
				switch (charRead)
				{
					case '<': buf.append("&lt;"); break;
					case '>': buf.append("&gt;"); break;
					case '&': buf.append("&amp;"); break;
					case '"': buf.append("&quot;"); break;
					case '\'': buf.append("&apos;"); break;
					default: buf.append(charRead);
				}
			}

			escapedValue = buf.toString();
		}
		
		return escapedValue;
	}

	private void logFailure(GlobalisationKey msgKey, String logMessage, Object... params)
	{
		// Builds a single line. For example, key X with params 1 and 2 and an empty log message
		// gives "Writing failure: MSG_KEY [X], MSG_ARGS [{1}{2}]". The log message part is added
		// only when it has text.
		StringBuilder buf = new StringBuilder();
		
		buf.append("Writing failure: ");
		buf.append("MSG_KEY [" + msgKey.name() + "]");
		buf.append(", MSG_ARGS [");

		for (Object object : params)
		{
			buf.append("{" + object.toString() + "}");
		}
		buf.append("]");

		if(StringUtils.hasText(logMessage)) {
			buf.append(", logMessage [" + logMessage + "]");
		}
		
		LogSystem.debug(RecoveryFromOptedInMismatchView.class, buf.toString());
	}
}
