/*
 * Describes the signed-in user as a JSON object with username, full name, the PACK model value and
 * the repository URN string. Every credential field comes from the first entry of the
 * SESSION_CREDENTIALS list, so that list must be non-empty.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.authentication.Credentials;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class UserInfoView extends JSONView implements WebConstants.UserInfoViewDefinition
{
	/**
	 * Create a standard JSONView
	 * 
	 * @param messageSource the MessageSource being used
	 * @param viewMode Mode of JSONWriter to use
	 */
	public UserInfoView(MessageSource messageSource, JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, 
											HttpServletRequest request, HttpServletResponse response) throws Exception 
	{

		// Any entries after index 0 are ignored, while an empty list makes get(0) throw an
		// IndexOutOfBoundsException.
		List<Credentials> sessionCredentials = (List<Credentials>)modelMap.get("SESSION_CREDENTIALS"); //$NON-NLS-1$
		// PACK is written as given; a missing entry is written as whatever the writer emits for
		// null.
		String pack = (String)modelMap.get("PACK"); //$NON-NLS-1$
		
		jsonWriter.object();
		jsonWriter.key(DwaProtocolVocabulary.USER).value(sessionCredentials.get(0).getUsername());
		jsonWriter.key(DwaProtocolVocabulary.USER_FULL_NAME).value(sessionCredentials.get(0).getFullName());
		jsonWriter.key(DwaProtocolVocabulary.PACK).value(pack);
		// The URN is converted with toUrnString, so a null repository URN throws here.
		jsonWriter.key(DwaProtocolVocabulary.REPOSITORY_URN).value(sessionCredentials.get(0).getRepositoryUrn().toUrnString());		
		jsonWriter.endObject();
	}


}
