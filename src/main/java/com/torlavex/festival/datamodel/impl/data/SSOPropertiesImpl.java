/*
 * Immutable holder of single sign-on client settings: authorization server URI, proxy server URI,
 * client id, client secret and redirect URI. When the global ENABLE_SSO configuration flag is
 * true, construction logs the settings at debug level and checks each value. Invalid values are
 * warned about, but the object is still created. The public string constants are not used within
 * this class.
 */
package com.torlavex.festival.datamodel.impl.data;

import com.torlavex.festival.datamodel.api.SSOProperties;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.logging.LogSystem;
import com.torlavex.festival.generalservices.util.UriUtils;

public class SSOPropertiesImpl implements SSOProperties {
    public static final String SESSION_STATE_PROVIDER = "session_state_provider";

    public static final String VERIFY_CERTIFICATES = "verify_certificates";

    public static final String TRUST_STORE = "trust_store";

    public static final String KEY_STORE = "key_store";

    public static final String KEY_PASSWORD = "key_password";

    public static final String TRUST_STRATEGY = "trust_strategy";

    private String authServerUri;

    private String proxyServerUri;

    private String clientId;

    private String clientSecret;

    private String redirectUri;

    public SSOPropertiesImpl(String authServerUri, String proxyServerUri, String clientId, String clientSecret, String redirectUri) {
        super();
        this.authServerUri = authServerUri;
        this.proxyServerUri = proxyServerUri;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;

        // The check runs only when SSO is enabled, so with SSO off, empty or invalid values
        // produce no warnings. The constructor completes either way.
        boolean isEnabled = ConfigurationImpl.getInstance().getBooleanProperty(ConfigurationDefinition.BooleanProperty.ENABLE_SSO);
        if (isEnabled) {
            if (LogSystem.isDebugEnabled(this.getClass())) {
                // Logging this object goes through toString, which masks the client secret.
                LogSystem.debug(this.getClass(), "The SSO Property settings are set to <{0}>", new Object[] { this });
            }
            verify();
        }
    }

    /**
     * Logs one warning per invalid setting and returns whether the required settings are valid.
     * The auth server and redirect URIs must pass UriUtils.isValidUri, and the client id and
     * secret must be non-null and non-empty. An invalid proxy URI is warned about but leaves the
     * result true.
     */
    private boolean verify() {
        boolean isValid = true;
        if (!UriUtils.isValidUri(authServerUri)) {
            isValid = false;
            LogSystem.warn(this.getClass(), "The SSO property for the auth server uri is invalid.", new Object[0]);
        }
        if (!UriUtils.isValidUri(proxyServerUri)) {
            LogSystem.warn(this.getClass(), "The SSO property for the proxy server uri is invalid.", new Object[0]);
        }
        if (clientId == null || clientId.length() == 0) {
            isValid = false;
            LogSystem.warn(this.getClass(), "The SSO property for the client registration client id is invalid.", new Object[0]);
        }
        if (clientSecret == null || clientSecret.length() == 0) {
            isValid = false;
            LogSystem.warn(this.getClass(), "The SSO property for the client registration client secret is invalid.", new Object[0]);
        }

        if (!UriUtils.isValidUri(redirectUri)) {
            isValid = false;
            LogSystem.warn(this.getClass(), "The SSO property for the client registration redirect uri is invalid.", new Object[0]);
        }
        return isValid;
    }

    @Override
    public String getAuthServerUri() {
        return this.authServerUri;
    }

    @Override
    public String getProxyServerUri() {
        return this.proxyServerUri;
    }

    @Override
    public String getClientId() {
        return this.clientId;
    }

    @Override
    public String getClientSecret() {
        return this.clientSecret;
    }

    @Override
    public String getRedirectUri() {
        return this.redirectUri;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("authServerUri [" + (this.authServerUri == null ? "N/A" : this.authServerUri) + "]");
        buf.append(", proxyServerUri [" + (this.proxyServerUri == null ? "N/A" : this.proxyServerUri) + "]");
        buf.append(", clientId [" + (this.clientId == null ? "N/A" : this.clientId) + "]");
        // The secret prints as a single asterisk whatever its length, or as N/A when null.
        buf.append(", clientSecret [" + (this.clientSecret == null ? "N/A" : "*") + "]");
        buf.append(", redirectUris [" + (this.redirectUri == null ? "N/A" : this.redirectUri) + "]");

        return buf.toString();
    }
}
