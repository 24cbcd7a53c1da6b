/*
 * Writes one JSON object that identifies an item taken from the model, picking a single form by
 * precedence: a GUID, else a URN, else the GUIDs of an object or document address. When none of
 * these is present, an empty object is written.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.addressing.DocumentAddress;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.generalservices.identity.Urn;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class AddressView extends JSONView implements WebConstants.AddressViewDefinition {

	/**
	 * Constructor
	 * 
	 * @param messageSource
	 * @param viewMode
	 */
	public AddressView(MessageSource messageSource, JSONWriter.Mode viewMode) {
		super(messageSource, viewMode);
	}

	@Override
	protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception {

		Object guid = modelMap.get("GUID");
		Object urn = modelMap.get("URN");
		Object address = modelMap.get("ADDRESS");

		jsonWriter.object();

		// The checks run in order and only the first match is written, so a model holding both
		// GUID and URN yields only the GUID key.
		if (null != guid) {

			jsonWriter.key(DwaProtocolVocabulary.GUID).value(((Guid) guid).toString());

		} else if (null != urn) {

			jsonWriter.key(DwaProtocolVocabulary.URN).value(((Urn) urn).toUrnString());

		} else if (address instanceof ObjectAddress) {

			// An object address writes both its object GUID and its document GUID, so clients get
			// two keys here instead of one.
			jsonWriter.key(DwaProtocolVocabulary.OBJ_GUID).value(((ObjectAddress) address).getObjectGuid().toString());
			jsonWriter.key(DwaProtocolVocabulary.DOC_GUID).value(((ObjectAddress) address).getDocumentGuid().toString());

		} else if (address instanceof DocumentAddress) {

			jsonWriter.key(DwaProtocolVocabulary.DOC_GUID).value(((DocumentAddress) address).getDocumentGuid().toString());
		}

		// Closes the object opened above on every path, including when no branch matched.
		jsonWriter.endObject();
	}
}
