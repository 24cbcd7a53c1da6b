package com.torlavex.festival.generalservices.authentication;

import javax.servlet.http.HttpSession;

import org.springframework.security.Authentication;
import org.springframework.security.concurrent.SessionRegistry;

/**
 *
 * An extension of SessionRegistry to also map session ids to consumer keys, authentication
 * objects of expired sessions and http sessions.
 *
 */
public interface DWASessionRegistry extends SessionRegistry {

    /**
     * Each session id maps to one consumer key; registering again replaces the earlier key.
     */
    public void registerConsumerKey(String sessionId, String consumerKey);

    public void removeSessionInformation(String sessionId);

    public String getSessionIdByConsumerKey(String consumerKey);

    public String getConsumerKey(String sessionId);

    /**
     * Stores the authentication of an expired session under its id until
     * removeTokenForExpiredSession is called.
     */
    public void setTokenForExpiredSession(String sessionId, Authentication authentication);

    public Authentication getTokenForExpiredSession(String sessionId);

    public void removeTokenForExpiredSession(String sessionId);

    /**
     * Keeps the HttpSession reachable by id; entries stay until removeSession is called.
     */
    public void setSession(String sessionId, HttpSession session);

    public HttpSession getSession(String sessionId);

    public void removeSession(String sessionId);
    
}
