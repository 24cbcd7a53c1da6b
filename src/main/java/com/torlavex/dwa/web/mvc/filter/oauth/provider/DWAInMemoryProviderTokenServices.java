/*
 * OAuth provider token services that keep Spring's in-memory token map and mirror every store and
 * remove into an OAuthTokenStoreBuilder. Reads fall back to that store when memory misses, and the
 * hit is cached back in memory. Expiry checks for access tokens use the configured timeout, and
 * when an access token whose principal is a UserSessionContext expires, the matching session is
 * torn down in the DWASessionRegistry. Both collaborators are injected through setters and must be
 * set before tokens are read, stored, removed or expired.
 */
package com.torlavex.dwa.web.mvc.filter.oauth.provider;

import com.torlavex.festival.distributedsupport.OAuthTokenStoreBuilder;
import com.torlavex.festival.generalservices.authentication.DWASessionRegistry;
import com.torlavex.festival.generalservices.configuration.Configuration;
import com.torlavex.festival.generalservices.configuration.ConfigurationDefinition;
import com.torlavex.festival.generalservices.configuration.ConfigurationImpl;
import com.torlavex.festival.generalservices.user.UserSessionContext;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.Authentication;
import org.springframework.security.concurrent.SessionInformation;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.oauth.provider.token.InMemoryProviderTokenServices;
import org.springframework.security.oauth.provider.token.InvalidOAuthTokenException;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

/**
 * In-memory store for OAuth provider token data.
 * Extends Spring classes to provide server restart and multi server support.
 */
public class DWAInMemoryProviderTokenServices extends InMemoryProviderTokenServices {

    /** Logger */
    protected final static Logger logger = LogManager.getLogger(DWAInMemoryProviderTokenServices.class);

    private DWASessionRegistry dwaSessionRegistry;

    private OAuthTokenStoreBuilder oopTokenStore;
    
    /**
     * Throws InvalidOAuthTokenException for a null token. For an expired access token with a
     * UserSessionContext principal, it ends the session tied to that token and returns true.
     * Otherwise it returns the superclass verdict.
     */
    @Override
    protected boolean isExpired(OAuthProviderTokenImpl authToken) {
        
        boolean tokenExpired = true;
        
        if (authToken == null) {
            throw new InvalidOAuthTokenException("Invalid Token");
        }
        
        if(authToken.isAccessToken()){
            // Use the configured access token timeout
            super.setAccessTokenValiditySeconds(getAccessTokenTimeOutInSeconds());
        	
        	tokenExpired = super.isExpired(authToken);
            
            // Teardown order: drop the session's token, mark the session information expired,
            // clear this thread's authentication, remove the session information, invalidate the
            // HTTP session, then remove it from the registry.
            if (tokenExpired){
                Authentication authentication = authToken.getUserAuthentication();
                Object principal = authentication.getPrincipal();
                if (principal instanceof UserSessionContext){
                    String sessionId = ((UserSessionContext)principal).getUniversalSessionIdentifier();
                    getSessionRegistry().removeTokenForExpiredSession(sessionId);
                    SessionInformation sessionInfo =  getSessionRegistry().getSessionInformation(sessionId); 
                    if(null!=sessionInfo){
                        sessionInfo.expireNow();
                    }
                    SecurityContextHolder.getContext().setAuthentication(null);
                    getSessionRegistry().removeSessionInformation(sessionId);
                    HttpSession sess = getSessionRegistry().getSession(sessionId);
                    
                    if(sess != null){
                        try {
                            sess.invalidate();
                        } catch (IllegalStateException e) {
                            logger.debug("The session [" + sessionId + "] has already been invalidated.");
                        }
                    }
                    getSessionRegistry().removeSession(sessionId);
                    return tokenExpired;
                }
            }    
        }
        
        // Reached for non-access tokens, for access tokens that have not expired, and for expired
        // ones whose principal is not a UserSessionContext; the superclass decides with the
        // validity period set above.
        return super.isExpired(authToken);
    }
    
    public void setSessionRegistry(DWASessionRegistry dwaSessionRegistry) {
        this.dwaSessionRegistry = dwaSessionRegistry;
    }

    public DWASessionRegistry getSessionRegistry() {
        return dwaSessionRegistry;
    }
    
    public void setOopTokenStore(OAuthTokenStoreBuilder dwaTokenStore) {
        this.oopTokenStore = dwaTokenStore;
    }

    public OAuthTokenStoreBuilder getOopTokenStore() {
        return oopTokenStore;
    }

    /**
     * Overridden to reload tokens from the persistent store if they are not
     * in memory (e.g. if the server was restarted).
     */
    @Override
    protected OAuthProviderTokenImpl readToken(String tokenString) {
       
       logger.debug("Attempting to read token [" + tokenString + "]");

       OAuthProviderTokenImpl token = null;
       
       try {
           
           // The superclass signals a miss by throwing InvalidOAuthTokenException; that miss
           // triggers the persistent-store fallback.
           token = super.readToken(tokenString);
           
       } catch (InvalidOAuthTokenException ex) {
           
           /*
            * See if its in the persistent store:
            */
           if (null == tokenString || "".equals(tokenString)) {
               
               throw ex;
           }
           
           token = oopTokenStore.getToken(tokenString);
           
           if (null == token) {
               
               /*
                * Not in the persistent store either.
                */
               throw ex;
           }
           
           /*
            * Store the token in memory.
            */
           super.storeToken(tokenString, token);
       }
       
       /*
        * If the token is not an access token in memory for this server,
        * use the token stored persistently if there is one.
        */
       if (null == token || !token.isAccessToken()) {
           
           OAuthProviderTokenImpl tempToken = oopTokenStore.getToken(tokenString);
           
           if (null != tempToken) {
               token = tempToken;
           }
       }
       
       return token;
    }

    /**
     * Overridden to persist tokens.
     */
    @Override
    protected void storeToken(String tokenValue, OAuthProviderTokenImpl token) {

        logger.debug("Attempting to store token [" + tokenValue + "] for consumer key [" + token.getConsumerKey() + "]");

        // Memory is written first, then the persistent store, so both hold the same token object
        // for this value.
        super.storeToken(tokenValue, token);
        oopTokenStore.storeToken(tokenValue, token);
    }

    /**
     * Overridden to remove persisted tokens.
     */
    @Override
    protected OAuthProviderTokenImpl removeToken(String tokenValue) {

        logger.debug("Attempting to remove token [" + tokenValue + "]");

        // The persistent copy is removed before the in-memory one, and the value returned is the
        // token the superclass removed from memory.
        oopTokenStore.removeToken(tokenValue);

        return super.removeToken(tokenValue);
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();

        // Iterates the inherited in-memory map; entries with a null token are skipped.
        for (String key : tokenStore.keySet()) {
            
            OAuthProviderTokenImpl tokenImpl = tokenStore.get(key);
            
            if (tokenImpl != null) {
                
                buf.append("[");
                buf.append("Consumer Key:" + tokenImpl.getConsumerKey());
                buf.append(", Token:" + tokenImpl.getValue());
                buf.append("], ");
            }
        }
        
        return buf.toString();
    }    
    
    /**
     * Returns RRC OAuth Access Token TimeOut.
     * @return RRC OAuth Access Token TimeOut in seconds.
     */
    private int getAccessTokenTimeOutInSeconds(){
        Configuration configuration = ConfigurationImpl.getInstance();
        Integer oauthAccessTokenTimeOut = configuration.getIntegerProperty(ConfigurationDefinition.IntegerProperty.OAUTH_ACCESS_TOKEN_TIMEOUT);
        logger.debug("Oatuh Access token timeout [" + oauthAccessTokenTimeOut + "] minutes.");
        // The configured value is in minutes and is returned in seconds, e.g. 15 minutes gives
        // 900.
        return oauthAccessTokenTimeOut * 60; //Convert minutes to seconds
    }
}
