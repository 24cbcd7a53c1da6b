/*
 * Turns a page-processing error into one JSON failure object, using the writeFailure overloads
 * inherited from ErrorView. Deleted and not-found errors are mapped to fixed messages, depending
 * on whether the target guid names an object. Every other exception is written from the exception
 * itself.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.exception.UncheckedException;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.GuidFactory;
import com.torlavex.festival.generalservices.identity.GuidHelper;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class PageErrorView extends ErrorView implements WebConstants.PageErrorViewDefinition
{
	public PageErrorView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Guid targetGuid = (Guid) modelMap.get("TARGET_GUID");
		UncheckedException e = (UncheckedException) modelMap.get("UNCHECKED_EXCEPTION");
		// If the model holds no exception, a CODE_INVARIANT_VIOLATION InternalException is built
		// here, so the checks below always have a globalisation key to test.
		if (e == null)
		{
			e = new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION,
					new Object[] { "The exception containing details for the processing error is missing." });
		}

		// Check for OBJECT_DELETED or OBJECT_NOT_FOUND error
		if (e.getGlobalisationKey().name().equals("OBJECT_DELETED")
				|| e.getGlobalisationKey().name().equals("OBJECT_NOT_FOUND"))
		{
			// If the target guid names an object, both keys produce OBJECT_NOT_FOUND and the
			// method returns early. If the guid is null or does not name an object, control falls
			// through to the module messages below.
			if(targetGuid != null) {
				GuidHelper guidHelper = GuidFactory.getGuidTypeHelper(targetGuid);
				if(guidHelper.isGuidAnObject(targetGuid)){
					jsonWriter.object();
					writeFailure(jsonWriter, WebConstants.DwaErrorMessage.OBJECT_NOT_FOUND);
					jsonWriter.endObject();
					return;
				}
			}
			// OBJECT_DELETED maps to MODULE_SOFT_DELETED; the only other key reaching here,
			// OBJECT_NOT_FOUND, maps to MODULE_NOT_FOUND.
			if(e.getGlobalisationKey().name().equals("OBJECT_DELETED")) {
				jsonWriter.object();
				writeFailure(jsonWriter, WebConstants.DwaErrorMessage.MODULE_SOFT_DELETED);
				jsonWriter.endObject();
			}else{
				jsonWriter.object();
				writeFailure(jsonWriter, WebConstants.DwaErrorMessage.MODULE_NOT_FOUND);
				jsonWriter.endObject();
			}
		}
		// Write out failure details based on the unchecked exception that was caught
		else
		{
			// Any other key is written from the exception's own details.
			jsonWriter.object();
			writeFailure(jsonWriter, e);
			jsonWriter.endObject();
		}
	}
}
