/*
 * Extends Spring Security's SessionRegistryImpl with three extra maps keyed by session id:
 * consumer keys, Authentication objects kept for expired sessions, and HttpSession objects. The
 * writers and the token and session getters reject a null or empty session id with
 * InternalException, while getConsumerKey returns null for one. getSessionIdByConsumerKey searches
 * the consumer-key map by value. removeSessionInformation clears an id's entry in that map after
 * the superclass drops its own data. The token and HttpSession maps change only through their own
 * set and remove methods.
 */
package com.torlavex.festival.generalservices.authentication;

import com.torlavex.festival.generalservices.exception.InternalException;
import com.torlavex.festival.generalservices.logging.LogSystem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.core.Ordered;
import org.springframework.security.Authentication;
import org.springframework.security.concurrent.SessionRegistryImpl;

public class DWASessionRegistryImpl extends SessionRegistryImpl implements DWASessionRegistry, Ordered {

    /**
     * Each map is wrapped by Collections.synchronizedMap, so a single get, put or remove is
     * atomic, but multi-step use such as iterating, or a get followed by a remove, is not unless
     * the map's lock is held. A second put for the same session id replaces the first value.
     */
    private final Map<String, String> sessionIdsToConsumerKeys = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Entries come only from setTokenForExpiredSession and stay until removeTokenForExpiredSession
     * is called for that id.
     */
    private final Map<String, Authentication> sessionIdToAuthTokens = Collections.synchronizedMap(new HashMap<String, Authentication>());
    /**
     * removeSessionInformation does not touch this map; only removeSession removes entries.
     */
    private final Map<String, HttpSession> sessionIdToSession = Collections.synchronizedMap(new HashMap<String, HttpSession>());

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWASessionRegistry#removeTokenForExpiredSession(java.lang.String)
     */
    public void removeTokenForExpiredSession(String sessionId) {
        if(sessionId == null || sessionId.length() == 0){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
        }

        if(LogSystem.isDebugEnabled(this.getClass())) {
            LogSystem.debug(this.getClass(), "The authentication object for the session id <{0}> is removed as the token has expired", sessionId);
        }
        // Removing an id that has no entry does nothing; the debug message is logged either way.
        sessionIdToAuthTokens.remove(sessionId);
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWASessionRegistry#setTokenForExpiredSession(java.lang.String, org.springframework.security.Authentication)
     */
    public void setTokenForExpiredSession(String sessionId, Authentication authentication) {
    	if(sessionId == null || sessionId.length() == 0){
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
    	}
    	
    	// Null tokens are refused, so a null from getTokenForExpiredSession always means no token
    	// is stored for that id.
    	if(authentication == null){
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Invalid authentication object for session id <{0}>", sessionId);
    	}
    
        if(LogSystem.isDebugEnabled(this.getClass())) {
        	LogSystem.debug(this.getClass(), "Updating the registry with authentication object for the expired session id <{0}>", sessionId);
        }
        // A later call for the same id overwrites the stored token.
        sessionIdToAuthTokens.put(sessionId, authentication);
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWASessionRegistry#getTokenForExpiredSession(java.lang.String)
     */
    public Authentication getTokenForExpiredSession(String sessionId) {
    	if(sessionId == null || sessionId.length() == 0){
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
    	}

    	if(LogSystem.isDebugEnabled(this.getClass())) {
    		LogSystem.debug(this.getClass(), "Fetching authentication object of the expired session id <{0}>", sessionId);
    	}
        // Returns null when no token was stored for the id.
        return sessionIdToAuthTokens.get(sessionId);
    }

    public void setSession(String sessionId, HttpSession session) {
    	if(sessionId == null || sessionId.length() == 0){
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
    	}
    	
    	// Null sessions are refused, so a null from getSession always means no session is stored
    	// for that id.
    	if(session == null){
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "Invalid http session object for session id <{0}>", sessionId);
    	}
    
        if(LogSystem.isDebugEnabled(this.getClass())) {
        	LogSystem.debug(this.getClass(), "Updating the registry with http session object for session id <{0}>", sessionId);
        }
        sessionIdToSession.put(sessionId, session);
    }

    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWASessionRegistry#getSession(java.lang.String)
     */
    public HttpSession getSession(String sessionId) {
    	if(sessionId == null || sessionId.length() == 0){
    		throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
    	}

    	if(LogSystem.isDebugEnabled(this.getClass())) {
    		LogSystem.debug(this.getClass(), "Fetching http session object of the session id <{0}>", sessionId);
    	}
        return sessionIdToSession.get(sessionId);
    }
    
    /* (non-Javadoc)
     * @see com.torlavex.festival.generalservices.authentication.DWASessionRegistry#removeSession(java.lang.String)
     */
    public void removeSession(String sessionId) {
        if(sessionId == null || sessionId.length() == 0){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
        }

        if(LogSystem.isDebugEnabled(this.getClass())) {
            LogSystem.debug(this.getClass(), "The session object for the session id <{0}> is removed as the token has expired", sessionId);
        }
        // Only the HttpSession mapping is dropped; the stored token and the consumer key for the
        // id stay.
        sessionIdToSession.remove(sessionId);
    }
    
    

    public void registerConsumerKey(String sessionId, String consumerKey) {
        if(sessionId == null || sessionId.length() == 0){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
        }
            
        // Both id and key must be non-empty. The same key may be registered under several ids, and
        // getSessionIdByConsumerKey then returns just one of them.
        if(consumerKey == null || consumerKey.length() == 0){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The consumer key <{0}> is invalid", consumerKey);
        }
            
        if(LogSystem.isDebugEnabled(this.getClass())) {
            LogSystem.debug(this.getClass(), "Registering consumer key <{0}> with session id <{1}>", consumerKey, sessionId);
        }

        // Registering again for an id replaces its previous key.
        sessionIdsToConsumerKeys.put(sessionId, consumerKey);
    }

    public String getConsumerKey(String sessionId) {
        String consumerKey = null;

        // Unlike the other session-id methods, a null or empty id yields null here instead of an
        // exception.
        if(sessionId == null || sessionId.length() == 0){
            return null;
        }

        consumerKey = sessionIdsToConsumerKeys.get(sessionId);
        
        return consumerKey;
    }

    /**
     * Called only from removeSessionInformation; it throws on a null or empty id and returns
     * without logging when the id has no key.
     */
    private void removeConsumerKey(String sessionId) {
        if(sessionId == null || sessionId.length() == 0){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The session id <{0}> is invalid", sessionId);
        }
        
        String consumerKey = sessionIdsToConsumerKeys.get(sessionId);
        
        if (consumerKey == null) {
            return;
        }  else {
            if(LogSystem.isDebugEnabled(this.getClass())) {
                LogSystem.debug(this.getClass(), "Removing consumer key <{0}> with session id <{1}>", consumerKey, sessionId);
            }
            sessionIdsToConsumerKeys.remove(sessionId);
        }
        
    }

    public String getSessionIdByConsumerKey(String consumerKey) {
        String sessionId = null;
            
        if(consumerKey == null || consumerKey.length() == 0){
            throw new InternalException(InternalException.Reason.CODE_INVARIANT_VIOLATION, "The consumer key <{0}> is invalid", consumerKey);
        }
       
        Set<Map.Entry<String, String>> sessionIdMappings = sessionIdsToConsumerKeys.entrySet();

        // Iterating a synchronizedMap view is not guarded by the map's lock on its own, so the
        // scan holds that lock to keep puts and removes out while it runs.
        synchronized (sessionIdsToConsumerKeys) {
        // Stops at the first entry whose value equals the key; HashMap iteration order is
        // unspecified, so when several ids share the key, which one comes back is not fixed.
        for (Map.Entry<String, String> sessionIdMapping: sessionIdMappings) {
            String value = sessionIdMapping.getValue();
            if (value != null) {
                if (consumerKey.equals(value)) {
                    sessionId = sessionIdMapping.getKey();
                    
                    if(LogSystem.isTraceEnabled(getClass())) {
                        LogSystem.trace(getClass(), "Found session id <{0}> for consumer key <{1}>", sessionId, consumerKey);
                    }
                    break;
                }
            }
        }
        }
        
        // Null when no session id holds this key.
        return sessionId;
    }

    public void removeSessionInformation(String sessionId) {
        
        // The superclass call runs first, so removeConsumerKey rejects a null or empty id only
        // after it has been passed to the superclass. The expired-token and HttpSession maps are
        // not cleared here.
        super.removeSessionInformation(sessionId);
        removeConsumerKey(sessionId);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        // Prints only the consumer-key map, followed by the superclass's text; the token and
        // HttpSession maps are left out.
        buf.append("sessionIdsToConsumerKeys [" + sessionIdsToConsumerKeys.toString() + "]");

        buf.append(", " + super.toString());
        
        return buf.toString();
    }

    /* (non-Javadoc)
     * @see org.springframework.core.Ordered#getOrder()
     */
    public int getOrder() {
        // Ordered gives lower precedence to higher values, so this fixed maximum sorts the
        // registry after every Ordered bean with a smaller order value.
        return Integer.MAX_VALUE;
    }

}
