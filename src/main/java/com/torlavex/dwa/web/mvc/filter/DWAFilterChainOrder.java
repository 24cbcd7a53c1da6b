/*
 * Assigns order numbers to the application's extra security filters by adding multiples of ten to
 * base positions inherited from the Spring Security FilterChainOrder, and lets callers look up a
 * filter's order by name. Each constant takes the next value of a shared static counter while the
 * class initializes, so the offsets grow in declaration order. getOrder checks this class's name
 * map first and hands any other name to the parent lookup.
 */
package com.torlavex.dwa.web.mvc.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.security.ui.FilterChainOrder;

/**
 * A class used to order servlet filters.
 * 
 * <p>Extends {@link org.springframework.security.ui.FilterChainOrder} with the
 * order positions of additional filters.
 *
 */
public abstract class DWAFilterChainOrder extends FilterChainOrder 
{
	/**
	 * Gap between successive offsets: with orderIndex starting at 1, the first constant sits 10
	 * above its base, the second 20 above, and so on.
	 */
	private static final int INTERVAL = 10;
	
	// Keep track of the order numbers for the filters.
	private static int orderIndex = 1;

	/**
	 * Configuration filter, ordered after the http session context filter.
	 */
	public final static int CONFIGURATION_FILTER = HTTP_SESSION_CONTEXT_FILTER + INTERVAL * orderIndex++;

	/**
	 * Uri 301 moved permanently response.
	 */
	public final static int MOVED_PERMANENTLY_FILTER = HTTP_SESSION_CONTEXT_FILTER + INTERVAL * orderIndex++;

	/**
	 * The counter keeps climbing across different base positions, so this constant takes index 3
	 * and equals AUTHENTICATION_PROCESSING_FILTER + 30. The next three follow at +40, +50 and +60,
	 * and reordering these declarations shifts every value after the moved one.
	 */
	public final static int URI_DECODER_FILTER = AUTHENTICATION_PROCESSING_FILTER + INTERVAL * orderIndex++;

	public final static int URI_RESOLVER_FILTER = AUTHENTICATION_PROCESSING_FILTER + INTERVAL * orderIndex++;

	public final static int URI_DELEGATOR_FILTER = AUTHENTICATION_PROCESSING_FILTER + INTERVAL * orderIndex++;

	public final static int LICENSE_STATUS_FILTER = AUTHENTICATION_PROCESSING_FILTER + INTERVAL * orderIndex++;

	/**
	 * Index 7 puts this filter at FILTER_SECURITY_INTERCEPTOR + 70, which is measured from a
	 * different base than its neighbours.
	 */
	public final static int CSRF_TOKEN_FILTER = FILTER_SECURITY_INTERCEPTOR + INTERVAL * orderIndex++;
	
	/**
	 * The SSO integration filter.
	 */
	public final static int SSO_FILTER = AUTHENTICATION_PROCESSING_FILTER + INTERVAL * orderIndex++;
	
	/**
	 * Post Authentication Processing
	 */
	public final static int SSO_POST_AUTHENTICATION_FILTER = AUTHENTICATION_PROCESSING_FILTER + INTERVAL * orderIndex++;	
	
	/**
	 * Index 10 gives LOGOUT_FILTER + 100.
	 */
	public final static int SSO_POST_SIGN_OUT_FILTER = LOGOUT_FILTER + INTERVAL * orderIndex++;

	// The filter name to order mapping.

	private static final Map<String, Integer> filterNameToOrder = new LinkedHashMap<String, Integer>();
	
	/**
	 * Static initializers run in textual order, so every constant above is already assigned when
	 * this block runs. MOVED_PERMANENTLY_FILTER has no entry here, so a lookup by that name goes
	 * to the parent class.
	 */
	static
	{
		filterNameToOrder.put("CONFIGURATION_FILTER", new Integer(DWAFilterChainOrder.CONFIGURATION_FILTER));
		filterNameToOrder.put("URI_DECODER_FILTER", new Integer(DWAFilterChainOrder.URI_DECODER_FILTER));
		filterNameToOrder.put("URI_RESOLVER_FILTER", new Integer(DWAFilterChainOrder.URI_RESOLVER_FILTER));
		filterNameToOrder.put("URI_DELEGATOR_FILTER", new Integer(DWAFilterChainOrder.URI_DELEGATOR_FILTER));
		filterNameToOrder.put("LICENSE_STATUS_FILTER", new Integer(DWAFilterChainOrder.LICENSE_STATUS_FILTER));
		filterNameToOrder.put("CSRF_TOKEN_FILTER", new Integer(DWAFilterChainOrder.CSRF_TOKEN_FILTER));
		filterNameToOrder.put("SSO_FILTER", new Integer(DWAFilterChainOrder.SSO_FILTER));
		filterNameToOrder.put("SSO_POST_AUTHENTICATION_FILTER", new Integer(DWAFilterChainOrder.SSO_POST_AUTHENTICATION_FILTER));
		filterNameToOrder.put("SSO_POST_SIGN_OUT_FILTER", new Integer(DWAFilterChainOrder.SSO_POST_SIGN_OUT_FILTER));		
	}

	/**
	 * Falls back to FilterChainOrder.getOrder only when the name is absent from this class's map,
	 * so a name defined here always gets this class's value.
	 */
	public static int getOrder(String filterName)
	{
	    Integer order = filterNameToOrder.get(filterName);
	    if(order == null)
	    {
	        order = FilterChainOrder.getOrder(filterName);
	    }
	    
		return order;
	}
}
