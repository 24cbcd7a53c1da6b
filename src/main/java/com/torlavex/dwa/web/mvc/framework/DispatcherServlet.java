package com.torlavex.dwa.web.mvc.framework;

import com.torlavex.dwa.web.mvc.controller.ControllerViewSupportOverride;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.widget.WebConstants;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractView;

public class DispatcherServlet extends org.springframework.web.servlet.DispatcherServlet {
	private static final long serialVersionUID = 0;


	
	/**
	 * Builds a qualified view name "TYPE.viewName" from the request URI, or returns viewName
	 * unchanged when no rule matches. The branches are tried in order and the first match wins.
	 * For a URI like "/app/ctrl", split gives ["", "app", "ctrl"], so index 2 is the first segment
	 * after the context path.
	 */
	private String determineViewName(String viewName, HttpServletRequest request, Map model) {
	    String URI = request.getRequestURI();
	    String[] uriItems = URI.split("/");
	    
	    // A controller with exactly one path segment takes its view type from the model's
	    // CONTENT_TYPE and falls back to JSON when that type maps to nothing.
	    if ( (uriItems.length == 3) && ControllerViewSupportOverride.isControllerSupported(uriItems[2], "")){
			String mimeType = (String)model.get("CONTENT_TYPE");
			WebConstants.ViewType viewType = WebConstants.MimeType.getViewTypeForMimeType(mimeType, WebConstants.ViewType.JSON);
			String qualifiedViewName = viewType.name()+"."+viewName;
			return qualifiedViewName;
	    } else
	    if ( (uriItems.length > 3) && ControllerViewSupportOverride.isControllerSupported(uriItems[2], uriItems[3], URI)){
			String mimeType = (String)model.get("CONTENT_TYPE");
			WebConstants.ViewType viewType = WebConstants.MimeType.getViewTypeForMimeType(mimeType, WebConstants.ViewType.JSON);
			String qualifiedViewName = viewType.name()+"."+viewName;
			return qualifiedViewName;
	    } else
	    if ( (uriItems.length > 4) && ControllerViewSupportOverride.isViewSupported(uriItems[4], uriItems[2])){
			String qualifiedViewName = uriItems[2].toUpperCase()+"."+viewName;
			return qualifiedViewName;
	    } else 
	    if ( (uriItems.length > 2) && WebConstants.ViewSupport.isViewSupported(uriItems[2])){
			String qualifiedViewName = uriItems[2].toUpperCase()+"."+viewName;
			return qualifiedViewName;
	    } 
		
		return viewName;
	}
	
	
	
	/**
	 * Takes over View resolution. The view name is qualified with a view type prefix
	 * derived from the request URI (and the model's content type); if a bean with the
	 * qualified name exists it is used as the View, otherwise the base
	 * DispatcherServlet implementation resolves the original view name.
	 */

	@Override
	protected View resolveViewName(String viewName, 
								   Map model, 
								   Locale locale, 
								   HttpServletRequest request) throws Exception {

		String mungedViewName = determineViewName(viewName, request, model);
		
		// An unchanged name means no rule applied, so the base resolution is used directly.
		if ( viewName.equals(mungedViewName) ) {
			return super.resolveViewName(viewName, model, locale, request);
		}
		
		// else try and resolve to a View
		try {
			// A missing bean, or one that is not an AbstractView, throws a RuntimeException. That
			// case falls through to resolving the original view name.
			AbstractView view = (AbstractView)this.getWebApplicationContext().getBean(mungedViewName);
			return view;
		} catch (RuntimeException e) {
			// ignore this exception. try the original viewName to resolve the view.
			LogSystem.debug(DispatcherServlet.class,
					        "Could not find bean corresponding to View name: {0}",
					        new Object[] {mungedViewName});
		}
		
		return super.resolveViewName(viewName, model, locale, request);
	}
}
