/*
 * Renders one baseline signature as a single JSON object: the model's baseline Guid under
 * BASELINE_GUID plus a nested SIGNATURE object carrying the signatory, signed-on value, label,
 * details and comments. renderMergedOutputModel opens and closes the outer object and hands the
 * nested part to writeSignature, which must run between those two calls because it writes a key
 * into the object that is still open.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class SignBaselineView extends JSONView implements WebConstants.SignBaselineViewDefinition
{
	public SignBaselineView(MessageSource messageSource, JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, 
				HttpServletRequest request, HttpServletResponse response) throws Exception 
	{

		// Both model entries are cast without checks; if SIGNATURE is absent the value is null and
		// writeSignature fails with a NullPointerException on its first getter.
		Guid baselineGuid = (Guid)modelMap.get("BASELINE_GUID"); //$NON-NLS-1$
		Signature signature = (Signature)modelMap.get("SIGNATURE"); //$NON-NLS-1$
		
		jsonWriter.object();

		jsonWriter.key(DwaProtocolVocabulary.BASELINE_GUID);
		jsonWriter.value(baselineGuid);

		writeSignature(jsonWriter, signature);

		jsonWriter.endObject();
		
	}

	/**
	 * Adds the SIGNATURE member and its object value, so the caller must already have an object
	 * open.
	 */
	private void writeSignature(JSONWriter jsonWriter, Signature signature) 
	{
		jsonWriter.key(DwaProtocolVocabulary.SIGNATURE);
		jsonWriter.object();

		jsonWriter.key(DwaProtocolVocabulary.SIGNATORY);
		// The five fields are written in this fixed order, the same order SignaturesView uses for
		// each array entry.
		jsonWriter.value( signature.getSignatory() );

		jsonWriter.key(DwaProtocolVocabulary.SIGNEDON);
		jsonWriter.value( signature.getSignedOn() );

		jsonWriter.key(DwaProtocolVocabulary.LABEL);
		jsonWriter.value( signature.getLabel() );

		jsonWriter.key(DwaProtocolVocabulary.DETAILS);
		jsonWriter.value( signature.getDetails() );

		jsonWriter.key(DwaProtocolVocabulary.COMMENTS);
		jsonWriter.value( signature.getComments() );
		
		jsonWriter.endObject();
	}

}
