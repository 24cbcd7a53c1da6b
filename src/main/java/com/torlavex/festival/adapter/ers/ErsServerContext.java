/*
 * Holds an ERS server's user, password, URI and session cookies, with package-private accessors
 * for the adapter. The public getUrl and toString present the context to ServerContext callers,
 * and toString reports the session cookie value when one is present.
 */
package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.datamodel.impl.base.ServerContext;

import java.net.URI;

import org.apache.http.cookie.Cookie;

public class ErsServerContext implements ServerContext {

    
    private String password;
	private String user;
    private URI uri;
    private Cookie[] cookies;

	private static final long serialVersionUID = -4147407247571383628L;
	/**
	 * Name of the session cookie whose value toString reports.
	 */
	private static final String DOORS_SESSION_COOKIE_NAME = "DOORSXT_SESSIONID";

    String getPassword()
    {
        return password;
    }

    void setPassword(String password)
    {
        this.password = password;
    }

    URI getUri()
    {
        return uri;
    }

    public String getUrl()
    {
		// Requires the URI to have been set; with a null URI this call throws
		// NullPointerException.
		return uri.toString();
	}

	void setUri(URI uri)
    {
        this.uri = uri;
    }

    String getUser()
    {
        return user;
    }

    void setUser(String user)
    {
        this.user = user;
    }
		
	Cookie[] getCookies() {
		return cookies;
	}

	void setCookies(Cookie[] cookies) {
		this.cookies = cookies;
	}

	@Override
	/**
	 * Returns the DOORS session cookie value if present, otherwise the
	 * default string representation.
	 */
	public String toString() {
		// Returns the value of the first cookie with the session cookie name. With no cookies, or
		// none with that name, it falls back to Object's class-name-and-hash text.
		if (cookies != null) {
			Cookie cookie;
			for (int i = 0; i < cookies.length; i++) {
				cookie = cookies[i];
				if (DOORS_SESSION_COOKIE_NAME.equals(cookie.getName())) {
					return cookie.getValue();
				}				
			}
		}
		return super.toString();
	}
	

}
