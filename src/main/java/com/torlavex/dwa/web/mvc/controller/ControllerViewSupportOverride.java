package com.torlavex.dwa.web.mvc.controller;

import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @description This class will provide a default setting for view support based on controller and url
 */
public class ControllerViewSupportOverride 
{
	/**
	 * Maps controller name to view type to URL patterns; it is static and shared, so each new
	 * instance clears and refills it.
	 */
	private final static Map<String,Map<String,Set<String>>> viewSupportOverrideList = new HashMap<String,Map<String,Set<String>>>();
	
	private final static String URI_TOKEN = "/";
	private final static String ALL_URIS_ON_CURRENT_PATH = "*";
	private final static String ALL_URIS_ON_BASE_PATH = "**";
	private final static String ALL_URIS_ON_BASE_AND_SUB_PATHS = "**/*";
	
	public ControllerViewSupportOverride()
	{
		clear();
		initialise();
	}
	
	public static void clear()
	{
		viewSupportOverrideList.clear();
	}
	
	public static void initialise()
	{
		// Initialise any controllers and their url paths that support
		// only 1 kind of view type
		
		// OAuth Controllers
		addController("oauth", "text", ALL_URIS_ON_BASE_PATH);
		addController("oauth", "json", ALL_URIS_ON_BASE_PATH);
				
		// RM Controllers
		addController("rm", "xml",
				"rest/**",
				"discovery/catalog", "discovery/catalog/**",
				"discovery/service", "discovery/service/**",
				"dxl/*",
				"trs", "trs/*", 
				"trs/changelog", "trs/changelog/*", 
				"trs/base", "trs/base/*",
				"trs2", "trs2/*", 
				"trs2/changelog", "trs2/changelog/*", 
				"trs2/base", "trs2/base/*",
				"acp/**",
				"oslc/query/**",
				"oslc/shape/**",
				"users/*"
		);
		addController("rm", "json",
				"calm",  
				"calm/v1/*",
				"calm/v2/*",
				"reporting-rr11/getConfiguration",
				"acl", "acl/**",
				"accessContext", "accessContext/**"
		);
		addController("rm", "text", 
				ALL_URIS_ON_BASE_PATH,
				"reporting-rr11/deleted/*",
				"users/*",
				"reporting-rr11/queryBase"
		);
		
		// Public Controllers
		addController("public", "xml", ALL_URIS_ON_BASE_PATH);
		
		// Namespace Controllers
		addController("ns", "xml",
				ALL_URIS_ON_BASE_PATH,
				ALL_URIS_ON_BASE_AND_SUB_PATHS
		);
		
		// Admin Controllers
		addController("admin", "text",
				ALL_URIS_ON_BASE_PATH,
				ALL_URIS_ON_BASE_AND_SUB_PATHS
		);
		
		// Process Controllers
		addController("process", "xml",
				"project-areas", "project-areas/*"
		);
	}
	
	private static void addController(String controller, String viewType, String... urlFragments)
	{
		Set<String> viewTypeUrlSet = new HashSet<String>();
		
		for ( String url : urlFragments)
		{
			viewTypeUrlSet.add(url);
		}
		
		Map<String,Set<String>> controllerViewTypeMappings = getControllerViewTypeMappings(controller);
		// With a null view type the controller is still registered, with no mappings for it.
		if ( viewType != null ) // A controller without a fixed view type gets no url mapping
			controllerViewTypeMappings.put(viewType, viewTypeUrlSet);
		
		addControllerViewTypeMappings(controller, controllerViewTypeMappings);
	}
	
	private static Map<String,Set<String>> getControllerViewTypeMappings(String controller)
	{		
		Map<String,Set<String>> controllerViewTypeMappings = viewSupportOverrideList.get(controller);
		if ( controllerViewTypeMappings == null)
			controllerViewTypeMappings = new HashMap<String,Set<String>>();
		return controllerViewTypeMappings;
	}
	
	private static void addControllerViewTypeMappings(String controller, Map<String,Set<String>> controllerViewTypeMappings)
	{
		viewSupportOverrideList.put(controller, controllerViewTypeMappings);
	}
	
	/**
	 * @description This method will return a map of each controller that has a pre-defined view type and url set
	 * 
	 * @return Map <String, Map<String, Set<String>>>
	 */
	public static Map<String,Map<String,Set<String>>> getControllerViewSupportOverrides()
	{
		return Collections.unmodifiableMap(viewSupportOverrideList);
	}
	
	/**
	 * @description This method will return if the controller supports only a specific view type 
	 * 
	 * @param controller
	 * @param viewType
	 * @return boolean
	 */
	public static boolean isViewSupported(String controller, String viewType)
	{
		Map<String,Set<String>> controllerViewTypeMappings = viewSupportOverrideList.get(controller);
		if ( controllerViewTypeMappings == null)
			return false;
		
		Set<String> viewTypeUrlSet = controllerViewTypeMappings.get(viewType);
		if ( viewTypeUrlSet == null )
			return false;
	
		return true;
	}
	
	/**
	 * @description This method will return if a request for a controller is supported dependent
	 * on the url token. The request is dependent on the uri mapping (the path info for the uri) 
	 * 
	 * @param controller
	 * @param urlToken
	 * @param fullUrl
	 * @return boolean
	 */
	public static boolean isControllerSupported(String controller, String urlToken, String fullUrl)
	{
		String url = null;
		// Takes the path from the first "/token/" onward, e.g. "/x/rm/trs/base" with token "rm"
		// gives "rm/trs/base"; a match at index 0 is skipped.
		int index = fullUrl.indexOf("/" + urlToken + "/");
		if ( index > 0 )
		{
			url = fullUrl.substring(index + 1, fullUrl.length());
		}
		else if ( fullUrl.endsWith("/" + urlToken) )
		{
			int lastIndex = fullUrl.lastIndexOf("/" + urlToken);
			url = fullUrl.substring(lastIndex + 1, fullUrl.length());
		}
		// A null url, when the token is not found, means not supported.
		return isControllerSupported(controller, url);
	}
	
	/**
	 * @description This method will return if a request for a controller is supported dependent
	 * on the url token. The request is dependent on the pre-concatenated url token (the path info for the uri) 
	 * 
	 * @param controller
	 * @param url
	 * @return boolean
	 */
	public static boolean isControllerSupported(String controller, String url)
	{
		Map<String,Set<String>> controllerViewTypeMappings = viewSupportOverrideList.get(controller);
		if ( controllerViewTypeMappings == null)
			return false;
		
		if ( url == null )
			return false;
		
		Set<String> viewTypes = controllerViewTypeMappings.keySet();
		for (String viewType : viewTypes)
		{
			// Never true inside the loop, because the loop runs only when there are keys.
			if ( viewTypes.size() == 0 )
				return true;
			
			Set<String> viewTypeUrlSet = controllerViewTypeMappings.get(viewType);
			
			// The view type accepts every url of the controller
			if ((viewTypeUrlSet.size() == 1 && viewTypeUrlSet.contains(ALL_URIS_ON_BASE_PATH)) ||
				(viewTypeUrlSet.size() == 1 && viewTypeUrlSet.contains(ALL_URIS_ON_BASE_AND_SUB_PATHS)) ||
				(viewTypeUrlSet.size() == 2 && viewTypeUrlSet.contains(ALL_URIS_ON_BASE_PATH) && viewTypeUrlSet.contains(ALL_URIS_ON_BASE_AND_SUB_PATHS)) )
				return true;
			
			for (String viewUrl : viewTypeUrlSet)
			{
				// Direct match e.g. 'discovery/service'
				if ( url.equals(viewUrl) )
				{
					if (LogSystem.isDebugEnabled(ControllerViewSupportOverride.class) )
					{
						LogSystem.debug(ControllerViewSupportOverride.class, "Found supported controller using pattern <{0}> for url <{1}>",
								new Object[]{viewUrl, url});
					}
					return true;
				}
				
				// Wildcard match for all sub paths e.g. 'rest/**'
				if ( viewUrl.endsWith(ALL_URIS_ON_BASE_PATH) )
				{
					int index = viewUrl.indexOf(ALL_URIS_ON_BASE_PATH);
					String prefix = viewUrl.substring(0, index);
					if ( prefix.length() > 0 && url.startsWith(prefix) )
					{
						if (LogSystem.isDebugEnabled(ControllerViewSupportOverride.class) )
						{
							LogSystem.debug(ControllerViewSupportOverride.class, "Found supported controller using pattern <{0}> for url <{1}>",
									new Object[]{viewUrl, url});
						}
						return true;
					}
				}
				
				// Wildcard match for one level of sub paths e.g. 'trs' and 'trs/*'
				if ( viewUrl.endsWith("/" + ALL_URIS_ON_CURRENT_PATH) )
				{
					int index = viewUrl.indexOf("/" + ALL_URIS_ON_CURRENT_PATH);
					String prefix = viewUrl.substring(0, index); // Get prefix e.g. 'trs'
					if ( url.startsWith(prefix + "/") )
					{
						// The prefix index in the pattern is reused as an offset into url, which
						// holds because url starts with the same prefix.
						String optionalSubPath = url.substring(index, url.length()); // Get sub path including the leading '/', e.g. '/base'
						String subPaths[] = optionalSubPath.split("/");
						if ( subPaths.length < 3 )
						{
							if (LogSystem.isDebugEnabled(ControllerViewSupportOverride.class) )
							{
								LogSystem.debug(ControllerViewSupportOverride.class, "Found supported controller using pattern <{0}> for url <{1}>",
										new Object[]{viewUrl, url});
							}
							return true;
						}
					}
				}
			}
		}
		
		if (LogSystem.isTraceEnabled(ControllerViewSupportOverride.class) )
		{
			LogSystem.trace(ControllerViewSupportOverride.class, "Failed to find a supported controller for controller <{0}> and url <{1}>",
					new Object[]{controller, url});
		}
		
		return false;
	}
		
	/**
	 * @description This method will return the pre-defined view type for a specified controller
	 * 
	 * @param controller
	 * @param url
	 * @return String
	 */
	public static String getControllerUrlViewType(String controller, String url)
	{
		Map<String,Set<String>> controllerViewTypeMappings = viewSupportOverrideList.get(controller);
		if ( controllerViewTypeMappings == null)
			return null;
		
		Set<String> viewTypes = controllerViewTypeMappings.keySet();
		if ( url != null )
		{
			for (String viewType : viewTypes)
			{
				Set<String> viewTypeUrlSet = controllerViewTypeMappings.get(viewType);
				for (String viewUrl : viewTypeUrlSet)
				{
					// Only exact matches are tried here; wildcard patterns never pick a view type.
					if ( url.equals(viewUrl) )
					{
						return viewType;
					}
				}
			}
		}
		
		// Otherwise the first key in hash order is returned, which need not be the first one
		// registered.
		for (String viewType : viewTypes)
		{
			return viewType; // Return the first view type in the set
		}
		
		return null;
	}
}
