/*
 * Consumer lookup contract that can also register a consumer under a name, key and shared secret.
 */
package com.torlavex.festival.oslcservices.oauth.provider;

import org.springframework.security.oauth.provider.ConsumerDetailsService;

public interface DWAConsumerDetailsService extends ConsumerDetailsService {

    public void createOrUpdateConsumerDetails(String name, String key,
            String secret);

}
