/*
 * OAuth entry point that answers a failed authentication with a 401 and a WWW-Authenticate
 * challenge. The realm comes from the superclass setting or, when that is unset, from
 * configuration, and the result is cached for later calls.
 */
package com.torlavex.dwa.web.mvc.filter.oauth.provider;

import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.AuthenticationException;
import org.springframework.security.oauth.provider.OAuthProcessingFilterEntryPoint;

public class DWAOAuthProcessingFilterEntryPoint extends OAuthProcessingFilterEntryPoint {

    /**
     * Read only when no realm has been set on the entry point.
     */
    private Configuration configuration;
    
    public DWAOAuthProcessingFilterEntryPoint(Configuration config) {
        this.configuration = config;
    }
    
    @Override
    public void commence(ServletRequest request, ServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        // Assumes an HTTP response; any other ServletResponse would fail this cast.
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // With realm "dwa" the header becomes OAuth realm="dwa"; with no realm it is just OAuth.
        StringBuilder headerValue = new StringBuilder("OAuth");
        String realmName = getRealmName();

        if (realmName != null) {
            headerValue.append(" realm=\"").append(realmName).append('\"');
        }

        LogSystem.debug(this.getClass(), "Returning 401 response: {0}", new Object[] { httpResponse.toString() });
        
        // The header is added before sendError, since sendError commits the response.
        httpResponse.addHeader("WWW-Authenticate", headerValue.toString());
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, authException.getMessage());
    }

	@Override
	public String getRealmName() {
		String realmName = super.getRealmName();
		
		if(realmName == null) {
	        realmName = configuration.getStringProperty(ConfigurationDefinition.StringProperty.DWA_OAUTH_REALM);			
		}
		
		// Storing the resolved realm means later calls return it from the superclass without
		// reading configuration again; a null configured value leaves the lookup repeating.
		setRealmName(realmName);
		
		return realmName;
	}
}
