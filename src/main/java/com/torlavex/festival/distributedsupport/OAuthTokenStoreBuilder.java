package com.torlavex.festival.distributedsupport;

import com.torlavex.festival.FestivalConstants;
import com.torlavex.festival.generalservices.configuration.InitialConfigurationEvent;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

/*
 * The TokenStoreBuilder responds to ApplicationEvents.
 * It builds a token store on initial configuration, shuts it down when the context closes
 * and delegates token operations to it.
 */
public class OAuthTokenStoreBuilder
        implements ApplicationListener<ApplicationEvent> {

    /**
     * Null until an InitialConfigurationEvent arrives, so token calls and a ContextClosedEvent are
     * only valid after that.
     */
    private OAuthTokenStoreDerby oauthTokenStore;

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        // Each InitialConfigurationEvent builds and initialises a fresh store. Events of any other
        // type are ignored.
        if(event instanceof InitialConfigurationEvent) {
            oauthTokenStore = new OAuthTokenStoreDerby();
            oauthTokenStore.init();
        }
        else if(event instanceof ContextClosedEvent) {
            oauthTokenStore.shutDown();
        }
    }

    /**
     * tokenValue must be non-null, since equals is called on it; an empty value returns null
     * without consulting the store.
     */
    public OAuthProviderTokenImpl getToken(String tokenValue) {

        // An empty key never maps to a token
        return tokenValue.equals(FestivalConstants.EMPTY_STRING) ? null : oauthTokenStore.getToken(tokenValue);
    }

    /**
     * Unlike getToken, an empty tokenValue is passed straight to the store here and in
     * removeToken.
     */
    public void storeToken(String tokenValue,
                           OAuthProviderTokenImpl token) {
        oauthTokenStore.storeToken(tokenValue, token);
    }

    public void removeToken(String tokenValue) {
        oauthTokenStore.removeToken(tokenValue);
    }
}
