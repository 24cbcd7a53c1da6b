/*
 * Supplies token text that JSONWriter writes as a JSON key or value.
 */
package com.torlavex.festival.json;

public interface JSONVocabulary {
    /**
     * JSONWriter escapes and quotes the returned text itself, so return it unescaped.
     */
    String getToken();
}
