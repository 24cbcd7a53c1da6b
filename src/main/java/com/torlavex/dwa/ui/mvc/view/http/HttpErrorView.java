package com.torlavex.dwa.ui.mvc.view.http;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ObjectLockFailedException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.ContextStringBuilder;
import com.torlavex.festival.globalisation.GlobalisationKey;
import com.torlavex.festival.rmservices.vo.core.LockStatus.ScopeTypes;
import com.torlavex.festival.widget.WebConstants.DwaErrorMessage;
import com.torlavex.festival.widget.WebConstants.ErrorViewDefinition;
import com.torlavex.festival.widget.WebConstants.HttpStatusCode;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.util.StringUtils;

/**
 * A base class for views that handle HTTP Error requests.
 */
public abstract class HttpErrorView extends HttpView implements ErrorViewDefinition {

	public HttpErrorView(MessageSource messageSource) {
		super(messageSource);
	}

	/**
	 * Write the given error to the given destination.
	 * 
	 * @param out the stream to write to
	 * @param status the http status code
	 * @param errorDescription the brief error message
	 * @param errorDetails the detailed error message
	 * @throws Exception
	 */
	abstract protected void writeError(PrintWriter out, HttpStatusCode status, String errorDescription, String errorDetails) throws Exception;

	/**
	 * Defaults the http status code to BAD_REQUEST.
	 */
	@Override
	protected void setDefaultResponseHeaderValues() {
		setDefaultHttpStatusCode(HttpStatusCode.BAD_REQUEST);
	}
	
	@Override
	protected void renderModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// All failure paths write to this writer, and a trailing newline is always printed after
		// the error body.
		final PrintWriter out = response.getWriter();

		// use status code from the model if it exits, else use the default
		final HttpStatusCode httpErrorStatus = checkHttpStatusCode(model);
		final String[] messageContextParams = getMessageContextParams(model);
		final String[] extendedMessageContextParams = getExtendedMessageContextParams(model);

		Object reason = model.get("REASON");
		if (reason instanceof DwaErrorMessage) {
			writeFailure(out, httpErrorStatus, (DwaErrorMessage)reason, messageContextParams, extendedMessageContextParams);
		} else if (reason instanceof Exception) {
			writeFailure(out, httpErrorStatus, (Exception)reason, messageContextParams, extendedMessageContextParams);
		} else {
			//Handle unsupported reason object by return a default generic error message
			final String reasonName = reason != null ? reason.getClass().getName() : "Unknown";
			LogSystem.error(HttpErrorView.class, "Error REASON of unsupported type <{0}> found in model.", new Object[] {reasonName});
			writeFailure(out, httpErrorStatus, DwaErrorMessage.MVC_ERROR, messageContextParams, extendedMessageContextParams, "");
		}
		out.println();
	}

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param dwaErrorMessage the message to output
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, DwaErrorMessage dwaErrorMessage, String[] messageContextParams) throws Exception {
		writeFailure(out, status, dwaErrorMessage, messageContextParams, new String[0], "");
	}

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param dwaErrorMessage the message to output
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, DwaErrorMessage dwaErrorMessage, String[] messageContextParams, String[] extendedMessageContextParams) throws Exception {
		writeFailure(out, status, dwaErrorMessage, messageContextParams, extendedMessageContextParams, "");
	}

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param exception the exception to log
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, Exception exception, String[] messageContextParams, String[] extendedMessageContextParams) throws Exception {
		// Internal exceptions are unwrapped to their cause when it is an Exception, so the cause's
		// message is shown; otherwise the wrapper's own key is used.
		if (exception instanceof InternalException) {
			Throwable cause = exception.getCause();
			if (cause != null && cause instanceof Exception) {
				writeFailure(out, status, (Exception)cause, messageContextParams, extendedMessageContextParams);
			} else {
				writeFailure(out, status, ((InternalException)exception).getGlobalisationKey(), messageContextParams, extendedMessageContextParams, exception.getMessage());
			}
		} else if (exception instanceof UncheckedException && 
				!((UncheckedException) exception).getGlobalisationKey().name().equals("FAILED_LOGIN")) {			
			writeFailure(out, status, ((UncheckedException)exception).getGlobalisationKey(), messageContextParams, extendedMessageContextParams, exception.getMessage());
		} else if (exception instanceof TransactionSystemException) {
			TransactionSystemException tse = (TransactionSystemException)exception;
			// attempt to find cause from nested exceptions, uses 'most specific' logic from Spring
			Throwable cause = tse.getMostSpecificCause();
			if (cause != null && cause != exception && cause instanceof Exception) {
				writeFailure(out, status, (Exception)cause, messageContextParams, extendedMessageContextParams);
			} else {
				// If Spring finds no Exception cause, the exception is rethrown so that an outer
				// handler deals with it.
				throw exception;
			}	
		} else {
			// Exception types not handled above are rethrown unwritten, so the caller must handle
			// them.
			throw exception;
		}
	}

	/**
	 * Write out a failure message with no parameters.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param msgKey the key to the message to output
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, DWAGlobalisationKey msgKey) throws Exception {
		// With no parameters, both the brief and the extended messages are formatted from empty
		// arrays.
		final String[] EMPTY_STRING_ARRAY = new String[]{};
		writeFailure(out, status, msgKey, EMPTY_STRING_ARRAY, EMPTY_STRING_ARRAY ,"");
	}

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param msgKey the key to the message to output
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, DWAGlobalisationKey msgKey, String[] messageContextParams, String[] extendedNsgContextParams) throws Exception {
		writeFailure(out, status, msgKey, messageContextParams, extendedNsgContextParams, "");
	}	

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param msgKey the key to the message to output
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, DWAGlobalisationKey msgKey, String[] messageContextParams, String[] extendedNsgContextParams, String logMessage) throws Exception {
		writeFailure(out, status, (GlobalisationKey) msgKey, messageContextParams, extendedNsgContextParams, logMessage);
	}

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param globalisationKey the key to the message to output
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, GlobalisationKey globalisationKey, String[] messageContextParams, String[] extendedNsgContextParams) throws Exception {
		writeFailure(out, status, globalisationKey, messageContextParams, extendedNsgContextParams, "");
	}

	/**
	 * Write out a failure message.
	 * 
	 * @param out the output stream
	 * @param status the http error status code
	 * @param msgKey the key to the message to output
	 * @param messageContextParams array of parameters 
	 * @throws Exception
	 */
	protected void writeFailure(PrintWriter out, HttpStatusCode status, GlobalisationKey msgKey, String[] msgContextParams, String[] extendedNsgContextParams, String logMessage) throws Exception {
		String globalisedMsg = getGlobalisedMessage(msgKey, msgContextParams);
		
		// The detailed text is looked up under the brief key's name plus ".details"; for example,
		// LOCK_FAILED looks up LOCK_FAILED.details.
		GlobalisationKey extendedMsgKey = new ExtendedMessageGlobalisationKey(msgKey);
		String globalisedExtendedMsg = getGlobalisedMessage(extendedMsgKey, extendedNsgContextParams);
		writeError(out, status, globalisedMsg, globalisedExtendedMsg);
		
		if (LogSystem.isDebugEnabled(HttpErrorView.class)) {
			try {
				// If formatting the log text yields nothing, the localised brief message is logged
				// instead so the debug line is not empty.
				String contextLogMessage = ContextStringBuilder.getMessage(logMessage, msgContextParams);
				if ( (contextLogMessage == null || contextLogMessage.trim().length() == 0) &&
					 (globalisedMsg != null && globalisedMsg.length() > 0) ) {
					contextLogMessage = globalisedMsg;
				}
				LogSystem.debug(HttpErrorView.class, contextLogMessage, new Object[0]);
			} catch (MissingFormatArgumentException ex) {
				if ( (logMessage == null || logMessage.trim().length() == 0) &&
						(globalisedMsg != null && globalisedMsg.length() > 0) ) {
					logMessage = globalisedMsg;
					
				}
				LogSystem.debug(HttpErrorView.class, logMessage, new Object[0]);
			}
		}
	}
	
	/**
	 * Builds a key for the detailed message from an existing key; name() is the only member this
	 * view uses.
	 */
	private static class ExtendedMessageGlobalisationKey implements GlobalisationKey {
		private String key = null;

		public ExtendedMessageGlobalisationKey(GlobalisationKey msgKey) {
			super();
			key = msgKey.name() + ".details";
		}

		public String name() {
			return key;
		}

	}

	protected void handleDataModelException(PrintWriter out, DataModelException dataModelException, HttpStatusCode status, String[] messageContextParams, String[] extendedMessageContextParams) throws Exception {
		switch (dataModelException.getReason()) {
		case OBJECT_NOT_FOUND:
			writeFailure(out, status, DwaErrorMessage.OBJECT_NOT_FOUND, messageContextParams, extendedMessageContextParams);
			break;
		case OBJECT_DELETED:
			writeFailure(out, status, DwaErrorMessage.OBJECT_SOFT_DELETED, messageContextParams, extendedMessageContextParams);
			break;
		case DOCUMENT_DELETED:
		case DOCUMENT_NOT_FOUND:
			writeFailure(out, status, DwaErrorMessage.DOCUMENT_SOFT_DELETED, messageContextParams, extendedMessageContextParams);
			break;
		default:
			// Other reasons go through the exception path, which rethrows unless the exception is
			// an internal, unchecked or transaction exception.
			writeFailure(out, status, dataModelException, messageContextParams, extendedMessageContextParams);
			break;
		} // select reason
	} // end of handleDataModelException


	protected void handleServerException(PrintWriter out, ServerException serverException, HttpStatusCode status, String[] messageContextParams, String[] extendedMessageContextParams) throws Exception {
		switch(serverException.getReason()) {
		case CANNOT_COPY_OR_MOVE_BETWEEN_DOCUMENTS :
		case CANNOT_MOVE_INTO_SELF :
		case FAILED_NODE_PASTE :
		case FAILED_NODE_COPY :
		case FAILED_NODE_MOVE :
			writeFailure(out, status, serverException, messageContextParams, extendedMessageContextParams);
			break;

		case FAILED_NODE_SOFT_DELETE :
			writeFailure(out, status, serverException, messageContextParams, extendedMessageContextParams);
			break;


		case FAILED_MODULE_SHARE_LOCK :
		case FAILED_SECTION_LOCK :
		case FAILED_MODULE_LOCK:
		case FAILED_NODE_LOCK:
		case INVALID_LOCK_ID:
			// Every lock-related reason gives the same REQUIRED_LOCK_FAILURE message, with no
			// extended parameters.
			writeFailure(out, status, DwaErrorMessage.REQUIRED_LOCK_FAILURE, messageContextParams);
			break;

		case RIF_LOCKED_OBJECT:
			writeFailure(out, status, serverException, messageContextParams, extendedMessageContextParams);
			break;
		default:
			writeFailure(out, status, serverException, messageContextParams, extendedMessageContextParams);
			break;
		} // select reason
	}

	/**
	 * Parses the date with the configured server format in GMT and formats it in the requested
	 * locale's medium style. If parsing fails, the input string is returned unchanged.
	 */
	private String formatDateWithLocale(String dateStr, Locale locale) {
		final DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
				.withZone(TimeZone.getTimeZone("GMT").toZoneId()).withLocale(locale);
		
		Configuration configuration = ConfigurationImpl.getInstance();
		String serverDateFormatTmpl = configuration.getStringProperty(ConfigurationDefinition.StringProperty.SERVER_DATETIME_FORMAT);
		final SimpleDateFormat serverDateFormat = new SimpleDateFormat(serverDateFormatTmpl);
		serverDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		final Date date;
		try {
			date = serverDateFormat.parse(dateStr);
		} catch (ParseException e) {
			return dateStr;
		}

		return dtf.format(date.toInstant());		
	}
	
	protected void handleObjectLockFailedException(PrintWriter out,
			ObjectLockFailedException objectLockFailedException, HttpStatusCode status,
			String[] messageContextParams, String[] extendedMessageContextParams, Locale locale) throws Exception {
		
		// A null scope means no holder details are available, so the exception path is used.
		String existingLockScope = objectLockFailedException.getExistingLockScope();
		if (existingLockScope == null) {
			writeFailure(out, status, objectLockFailedException, messageContextParams, extendedMessageContextParams);
		} else if ( existingLockScope.equals(ScopeTypes.Module.toString()) ) {
			
			final String existingLockOwner = objectLockFailedException.getExistingLockOwner() != null ? 
												objectLockFailedException.getExistingLockOwner() : "";
			final String existingLockDate = objectLockFailedException.getExistingLockDate() != null ? 
												objectLockFailedException.getExistingLockDate() : "";

			String localizedDate;
			if (!existingLockDate.isEmpty()) {
				localizedDate = formatDateWithLocale(existingLockDate, locale);
			} else {
				localizedDate = existingLockDate;
			}
			// The owner and the localised date replace the caller's extended parameters for the
			// detailed message.
			extendedMessageContextParams = new String[]{existingLockOwner, localizedDate};
			// The generic LOCK_FAILED message is used only when both the owner and the date are
			// blank.
			if (!StringUtils.hasText(existingLockOwner) && !StringUtils.hasText(existingLockDate)) {
				writeFailure(out, status, DwaErrorMessage.LOCK_FAILED, messageContextParams, extendedMessageContextParams);
			} else {
				// For this message, the owner and date parameters are passed as the brief
				// message's parameters and the caller's parameters as the extended ones.
				writeFailure(out, status, DwaErrorMessage.LOCK_FAILED_EXISTING_MODULE_LOCK_HELD, extendedMessageContextParams, messageContextParams);
			}
		} else if ( existingLockScope.equals(ScopeTypes.Object.toString()))  {
			final String existingLockOwner = objectLockFailedException.getExistingLockOwner() != null ? 
												objectLockFailedException.getExistingLockOwner() : "";
			final String existingLockDate = objectLockFailedException.getExistingLockDate() != null ? 
												objectLockFailedException.getExistingLockDate() : "";
			String localizedDate;
			if (!existingLockDate.isEmpty()) {
				localizedDate = formatDateWithLocale(existingLockDate, locale);
			} else {
				localizedDate = existingLockDate;
			}
			extendedMessageContextParams = new String[]{existingLockOwner, localizedDate};
			if (!StringUtils.hasText(existingLockOwner) && !StringUtils.hasText(existingLockDate)) {
				writeFailure(out, status, DwaErrorMessage.LOCK_FAILED, messageContextParams, extendedMessageContextParams);
			} else {
				writeFailure(out, status, DwaErrorMessage.LOCK_FAILED_EXISTING_OBJECT_LOCK_HELD, extendedMessageContextParams, messageContextParams);
			}
			
		} else {
			writeFailure(out, status, objectLockFailedException, messageContextParams, extendedMessageContextParams);
		}
	}
	
}
