/*
 * Writes the ObjectAddress held in the model as a JSON object of object ids. The object guid and
 * document guid are always written; the view guid is written only when the address has one.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.addressing.ObjectAddress;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ObjectAddressView extends JSONView implements WebConstants.ObjectAddressViewDefinition
{
   public ObjectAddressView(MessageSource messageSource, JSONWriter.Mode viewMode)
   {
      super(messageSource, viewMode);
   }

   @SuppressWarnings("rawtypes")
   @Override
   protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response)
         throws Exception
   {
      // OBJECT_ADDRESS and both its object and document guids are dereferenced without checks, so
      // the caller must supply all three.
      ObjectAddress objectAddress = (ObjectAddress)modelMap.get("OBJECT_ADDRESS");
      
      jsonWriter.object();
      
      jsonWriter.key(DwaProtocolVocabulary.OBJECT_GUID);
      jsonWriter.value(objectAddress.getObjectGuid().getObjectId());

      jsonWriter.key(DwaProtocolVocabulary.DOCUMENT_GUID);
      jsonWriter.value(objectAddress.getDocumentGuid().getObjectId());
      
      // When the view guid is null, the key is left out entirely rather than written as null, so
      // readers must treat it as optional.
      Guid viewGuid = objectAddress.getViewGuid();
      if (viewGuid != null)
      {
         jsonWriter.key(DwaProtocolVocabulary.VIEW_GUID);
         jsonWriter.value(viewGuid.getObjectId());
      }
      
      jsonWriter.endObject();
   }
}
