package com.torlavex.festival.generalservices.identity;

/**
 * An object that can state its entity tag: a string built from its state, so that two states
 * give the same tag exactly when they are the same. Tags are composed from the {@link Token}s
 * below: START_ETAG, then labelled elements separated by ELEMENT (lists between START_LIST and
 * END_LIST), then END_ETAG.
 */
public interface ETag {

    /**
     * The separators used to compose entity tags. {@link #toString()} gives the same text as
     * {@link #getToken()}, so a token may be appended to a tag either way.
     */
    enum Token {
        /**
         * Every composed tag contains these strings. Changing one changes every tag, so tags taken
         * before the change no longer match the current states.
         */
        START_ETAG("{"),
        END_ETAG("}"),
        START_LIST("["),
        END_LIST("]"),
        ELEMENT(",");

        private final String token;

        Token(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        @Override
        public String toString() {
            return token;
        }
    }

    /**
     * @return the entity tag of the current state.
     */
    String getEtag();
}
