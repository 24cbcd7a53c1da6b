package com.torlavex.festival.datamodel.api;

/** Represents SSO properties. */
public interface SSOProperties {
	/** Query the authorization/authentication server URI. */
	public String getAuthServerUri();
	
	/** Query the realm proxy/keystore server URI. */
	public String getProxyServerUri();
	
	/** Query the client ID. */
	public String getClientId();
	
	/** Query the client secret. */
	public String getClientSecret();
	
	/** Query the redirect URI. This is the URI the authorization service sees. */
	public String getRedirectUri();
}
