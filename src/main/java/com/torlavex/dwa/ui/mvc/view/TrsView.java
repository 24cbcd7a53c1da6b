/*
 * Abstract HTTP view for TRS responses. It hands its message source to the parent view and offers
 * static helpers that turn a Jena model into a string.
 */
package com.torlavex.dwa.ui.mvc.view;

import com.hp.hpl.jena.rdf.model.Model;
import com.torlavex.dwa.ui.mvc.view.http.HttpView;
import com.torlavex.festival.generalservices.util.RdfUtils;

import org.springframework.context.MessageSource;

public abstract class TrsView extends HttpView {

  public TrsView(MessageSource messageSource) {
    super(messageSource);
  }

  public static String serialiseModel(Model model, String baseUri) {
    return serialiseModel(model, baseUri, RdfUtils.RdfFormat.XML);
  }

  /**
   * RdfUtils takes the format before the base URI.
   */
  public static String serialiseModel(Model model, String baseUri, RdfUtils.RdfFormat format) {
	  String content = RdfUtils.serialiseModel(model, format, baseUri);
	  
	  return content;
  }
}
