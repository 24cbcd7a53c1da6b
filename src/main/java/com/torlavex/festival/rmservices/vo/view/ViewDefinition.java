package com.torlavex.festival.rmservices.vo.view;

import java.io.Serializable;

/**
 * A definition of a view, as handed to the client; see {@link DocumentViewDefinition}.
 */
public interface ViewDefinition extends Serializable
{
}
