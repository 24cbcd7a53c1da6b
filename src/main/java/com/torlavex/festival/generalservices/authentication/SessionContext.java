package com.torlavex.festival.generalservices.authentication;

import java.io.Serializable;

/**
 * The state of a suspended {@link Session}, from which the session can be resumed.
 */
public interface SessionContext extends Serializable {
}
