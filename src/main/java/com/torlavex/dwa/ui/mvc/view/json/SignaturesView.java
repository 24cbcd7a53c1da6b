/*
 * Renders every signature on a baseline as a JSON object holding the baseline Guid and a
 * SIGNATURES array. renderMergedOutputModel opens the outer object and delegates the array to
 * writeSignatures. Each array entry carries the same five fields, in the same order, that
 * SignBaselineView writes for a single signature.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.datamodel.api.Signature;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class SignaturesView extends JSONView implements WebConstants.SignaturesViewDefinition
{
	public SignaturesView(MessageSource messageSource, JSONWriter.Mode viewMode) 
	{
		super(messageSource, viewMode);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, 
				HttpServletRequest request, HttpServletResponse response) throws Exception 
	{

		Guid baselineGuid = (Guid)modelMap.get("BASELINE_GUID"); //$NON-NLS-1$
		// The array order follows the iteration order of whatever Set implementation the model
		// supplies, so the order of entries is not fixed by this view.
		Set<Signature> signatures = (Set<Signature>)modelMap.get("SIGNATURES"); //$NON-NLS-1$
		
		jsonWriter.object();

		jsonWriter.key(DwaProtocolVocabulary.BASELINE_GUID);
		jsonWriter.value(baselineGuid);

		writeSignatures(jsonWriter, signatures);

		jsonWriter.endObject();
		
	}

	/**
	 * Adds the SIGNATURES key and its array, so it must be called while the outer object is open.
	 */
	private void writeSignatures(JSONWriter jsonWriter, Set<Signature> signatures) 
	{
		jsonWriter.key(DwaProtocolVocabulary.SIGNATURES);
		jsonWriter.array();
		
		// Unlike SignatureLabelsView, there is no null check here: a null element throws when its
		// getters are read, and an empty set gives an empty array.
		for(Signature signature : signatures)
		{
			jsonWriter.object();

			jsonWriter.key(DwaProtocolVocabulary.SIGNATORY);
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

		jsonWriter.endArray();
	}

}
