/*
 * Logs each inbound request's URI and parameters at info level before the handler runs, hiding the
 * values of parameters configured as unlogged for that URI. preHandle builds a single log line and
 * asks writeAttribute, for each parameter name, whether its values may be written. The unlogged
 * map is injected through its setter and is read on every request while info logging is on.
 */
package com.torlavex.dwa.catalina.valve;

import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * The logging handler intercepter is used to log the request parameters on an inbound request.
 * Parameters configured as unlogged for a request URI are written without their values.
 *
 */
public class LoggingHandleInterceptor extends HandlerInterceptorAdapter {

	/**
	 * Maps a request URI, compared by equality with getRequestURI, to the parameter names whose
	 * values are replaced by a marker.
	 */
	private Map<String, Set<String>> unloggedParameters; 

	public Map<String, Set<String>> getUnloggedParameters() {
		return unloggedParameters;
	}

	public void setUnloggedParameters(Map<String, Set<String>> unloggedParameters) {
		this.unloggedParameters = unloggedParameters;
	}

	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object object) throws Exception {
		
		if (LogSystem.isInfoEnabled(getClass())) {
			String requestUri = request.getRequestURI();
			Map<String, String[]> posts = request.getParameterMap();
			StringBuilder builder = new StringBuilder();
			
			for (Map.Entry<String, String[]> entry : posts.entrySet()) {
				String key = entry.getKey();
				// Each parameter becomes name#=#value#;#...###, so a=1 and a=2 give
				// a#=#1#;#2#;####.
				builder.append(key).append("#=#");
				if (writeAttribute(requestUri, key)) {
					for (int i = 0; i < entry.getValue().length; i++) {
						builder.append(entry.getValue()[i]).append("#;#");
					}
				
				} else {
					builder.append("#NOT_LOGGED#");
				}
				builder.append("###");
			}
			
			
			LogSystem.info(getClass(), "<##url#=#{0}#;#{1}##>", new Object[] {requestUri, builder.toString()});
		}
		// Always returns true, so logging never stops the handler chain.
		return true;
	}

	private boolean writeAttribute(String requestUri, String key) {
		Set<String> forbiddenParams = unloggedParameters.get(requestUri);
		if (forbiddenParams != null && forbiddenParams.contains(key)) {
			return false; 
		} else {
			return true;
		}
	}

}
