/*
 * Writes a JSON object that pairs the OBJECT_PATH string from the model with the GUID entry.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.generalservices.identity.Guid;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class ObjectPathView extends JSONView implements WebConstants.ObjectPathViewDefinition
{
   public ObjectPathView(MessageSource messageSource, JSONWriter.Mode viewMode)
   {
      super(messageSource, viewMode);
   }

   @Override
   protected void renderMergedOutputModel(JSONWriter jsonWriter, Map modelMap, HttpServletRequest request, HttpServletResponse response)
         throws Exception
   {
      String path = (String)modelMap.get("OBJECT_PATH");
      Guid guidObject = (Guid) modelMap.get("GUID");
      // This view writes the Guid's toString form, where the other views in this package write
      // getObjectId. The GUID entry must be present, because toString is called on it directly.
      String guid = guidObject.toString();
      jsonWriter.object();
      jsonWriter.key(DwaProtocolVocabulary.PATH);
      jsonWriter.value(path);
      jsonWriter.key(DwaProtocolVocabulary.GUID);
      jsonWriter.value(guid);
      jsonWriter.endObject();
   }
}
