/*
 * Lets a notification refresh the state component cache.
 */
package com.torlavex.festival.notifications.dc;

public interface StateComponentCacheUpdate {
    void performUpdate();
}
