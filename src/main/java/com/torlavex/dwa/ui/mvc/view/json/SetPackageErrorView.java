/*
 * Writes the failure response for a package selection: one JSON object with the requested pack
 * name followed by the inherited failure fields, chosen by the type of REASON.
 */
package com.torlavex.dwa.ui.mvc.view.json;

import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.json.JSONWriter;
import com.torlavex.festival.widget.WebConstants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.MessageSource;

public class SetPackageErrorView extends ErrorView implements WebConstants.SetPackageErrorViewDefinition
{
   public SetPackageErrorView(MessageSource messageSource, JSONWriter.Mode viewMode)
   {
      super(messageSource, viewMode);
   }

   @Override
   protected void renderMergedOutputModel(JSONWriter jsonWriter, @SuppressWarnings("rawtypes") Map modelMap, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String pack = (String) modelMap.get("PACK");

      jsonWriter.object();
      // The pack name is written first, under the literal key "pack", before any failure fields.
      jsonWriter.key("pack").value(pack);
      
      Object reason = modelMap.get("REASON");
      if (reason instanceof WebConstants.DwaErrorMessage)
      {
         writeFailure(jsonWriter, (WebConstants.DwaErrorMessage) reason);
      }
      else if (reason instanceof Exception)
      {
         writeFailure(jsonWriter, (Exception) reason);
      }
      else
      {
         // A REASON of any other type is logged with its class name and then reported as
         // MVC_ERROR, so the response still carries a failure reason.
         LogSystem.error(this.getClass(), "Error REASON of unsupported type <{0}> found in model.", reason.getClass().getName());
         writeFailure(jsonWriter, WebConstants.DwaErrorMessage.MVC_ERROR);
      }
      
      jsonWriter.endObject();
   }
}
