/*
 * Turns an exception from the model into a JSON error object, choosing the failure message by the
 * exception's type and reason. renderMergedOutputModel resets the writer, opens one object and
 * dispatches: a FAILED_LOGIN key, then ServerException, then DataModelException, then any other
 * UncheckedException, and finally any non-UncheckedException, which becomes MVC_ERROR.
 * handleServerException and handleDataModelException map reason codes to message constants and
 * otherwise pass the exception itself to writeFailure.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.datamodel.api.exception.DataModelException;
import com.torlavex.festival.datamodel.api.exception.ServerException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

/**
 * Implementation of {@link ErrorView} for JSON representations.
 */
public class UncheckedExceptionView extends ErrorView
{
	public UncheckedExceptionView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torlavex.dwa.ui.mvc.view.json.ErrorView#renderMergedOutputModel(com.torlavex.festival.json.JSONWriter, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		// The reset runs before the object is opened, so the error object is the first thing this
		// view writes.
		jsonWriter.reset();
		jsonWriter.object();
		
		Exception exception = (Exception)modelMap.get("EXCEPTION"); //$NON-NLS-1$
		
		if(exception instanceof UncheckedException)
		{
			UncheckedException ue = (UncheckedException)exception;

			// The key is compared by its enum name, and the test comes before the subtype checks,
			// so even a ServerException or DataModelException carrying FAILED_LOGIN takes this
			// branch.
			if (ue.getGlobalisationKey().name().equals("FAILED_LOGIN")) //$NON-NLS-1$
			{
				writeFailure(jsonWriter, ue.getGlobalisationKey(), ue.getMessage());
				// The reauthentication URL is written after the failure members, and the session
				// is invalidated only after the body has been built; getSession creates a session
				// first if none exists.
				jsonWriter.keyValue(DwaProtocolVocabulary.REAUTHENTICATE_URL.toString(),
						"/dwa/welcome/welcome.jsp?logout=1"); //$NON-NLS-1$
				// invalidate the session
				request.getSession().invalidate();
			}
			else if(ue instanceof ServerException)
			{
				handleServerException(jsonWriter, (ServerException)ue);	
			}
			else if(ue instanceof DataModelException)
			{
				handleDataModelException(jsonWriter, (DataModelException)ue);
			}
			else
				super.writeFailure(jsonWriter, exception);
		}
		else
			super.writeFailure(jsonWriter, WebConstants.DwaErrorMessage.MVC_ERROR);

		// Reached on every branch, so the object opened above is always closed.
		jsonWriter.endObject();
	}

	/**
	 * Only three mappings exist: OBJECT_NOT_FOUND, OBJECT_DELETED, and the two document reasons;
	 * every other reason writes the exception itself.
	 */
	protected void handleDataModelException(JSONWriter jsonWriter, DataModelException dme) throws Exception
	{
		switch(dme.getReason())
		{
		case OBJECT_NOT_FOUND:
			super.writeFailure(jsonWriter, WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND);
			break;
		case OBJECT_DELETED:
			super.writeFailure(jsonWriter, WebConstants.DwaErrorMessage.OBJECT_SOFT_DELETED);
			break;
		// DOCUMENT_NOT_FOUND falls through, so both reasons produce DOCUMENT_SOFT_DELETED.
		case DOCUMENT_DELETED:
		case DOCUMENT_NOT_FOUND:
			super.writeFailure(jsonWriter, WebConstants.DwaErrorMessage.DOCUMENT_SOFT_DELETED);
			break;
		default:
			super.writeFailure(jsonWriter, dme);			
		}
	}
	
	/**
	 * Only the five lock reasons are replaced with a fixed message; every other case, whether
	 * listed or default, passes the exception to writeFailure.
	 */
	protected void handleServerException(JSONWriter jsonWriter, ServerException se) throws Exception
	{
		switch(se.getReason())
		{
		case CANNOT_COPY_OR_MOVE_BETWEEN_DOCUMENTS:
		case CANNOT_MOVE_INTO_SELF:
		case FAILED_NODE_PASTE:
		case FAILED_NODE_COPY:
		case FAILED_NODE_MOVE:
			super.writeFailure(jsonWriter, se);
			break;
		case FAILED_NODE_SOFT_DELETE:
			super.writeFailure(jsonWriter, se);
			break;
		// Share-lock, section, module, node and invalid-lock-id failures all collapse into
		// REQUIRED_LOCK_FAILURE.
		case FAILED_MODULE_SHARE_LOCK:
		case FAILED_SECTION_LOCK:
		case FAILED_MODULE_LOCK:
		case FAILED_NODE_LOCK:
		case INVALID_LOCK_ID:
			super.writeFailure(jsonWriter, WebConstants.DwaErrorMessage.REQUIRED_LOCK_FAILURE);
			break;
		case RIF_LOCKED_OBJECT:
			super.writeFailure(jsonWriter, se);
			break;
		default:
			super.writeFailure(jsonWriter, se);
		}
	}
}
