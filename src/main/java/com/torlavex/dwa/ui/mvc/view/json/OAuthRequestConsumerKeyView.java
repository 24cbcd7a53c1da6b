/*
 * Writes the string stored under the model's KEY entry as a JSON object holding that one value
 * under the protocol's KEY name.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.dwa.web.mvc.view.json.JSONView;
import com.torlavex.festival.json.JSONWriter;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class OAuthRequestConsumerKeyView extends JSONView
{
   public OAuthRequestConsumerKeyView(MessageSource messageSource, JSONWriter.Mode viewMode)
   {
      super(messageSource, viewMode);
   }

   @Override
   @SuppressWarnings("rawtypes")
   protected void renderMergedOutputModel(JSONWriter jsonWriter, Map model, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      // The value is cast to String and passed on as is, with no presence check.
      String key = (String) model.get("KEY");
      
      jsonWriter.object();
      jsonWriter.keyValue(DwaProtocolVocabulary.KEY, key);
      jsonWriter.endObject();
   }
}
