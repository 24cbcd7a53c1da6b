/*
 * Confirms a package selection by writing the pack name, a success flag and a localised
 * explanation chosen by the pack name.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.ui.DWAGlobalisationKey;
import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class SetPackageView extends JSONView implements WebConstants.SetPackageErrorViewDefinition
{
	public SetPackageView(MessageSource messageSource, JSONWriter.Mode viewMode)
	{
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		String pack = (String) modelMap.get("PACK");

		// Only "Edit" and "Review" match, and equals is case-sensitive. Any other value, including
		// null or "edit", keeps UNKNOWN_PACKAGE.
		DWAGlobalisationKey explanantionMessage = DWAGlobalisationKey.UNKNOWN_PACKAGE;
		if ("Edit".equals(pack))
		{
			explanantionMessage = DWAGlobalisationKey.EDITOR_PACKAGE_EXPLANATION;
		}
		else if ("Review".equals(pack))
		{
			explanantionMessage = DWAGlobalisationKey.REVIEWER_PACKAGE_EXPLANATION;
		}

		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.PACK).value(pack);
		// Success is the string "true", in the same string form as the "false" written by the
		// failure writers.
		jsonWriter.key(DwaProtocolVocabulary.SUCCESS).value("true");
		jsonWriter.key(DwaProtocolVocabulary.EXPLANATION).value(getMessageSource().getMessage(explanantionMessage));
		jsonWriter.endObject();
	}
}
