/*
 * Holds the connection details for one message broker as an immutable value: a name, a URL and
 * credentials, fixed at construction and read back through getters.
 */
package com.torlavex.festival.generalservices.integration;

import com.torlavex.festival.generalservices.configuration.BrokerName;

public class BrokerInfo {
    
    private final BrokerName name;
    private final String url;
    private final String username;
    private final String password;
    
    public BrokerInfo(String name, String url, String username, String password) {
        // The name string is wrapped in a BrokerName here, so callers pass plain text but read
        // back the wrapped type.
        this.name = new BrokerName(name);
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public BrokerName getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

}
