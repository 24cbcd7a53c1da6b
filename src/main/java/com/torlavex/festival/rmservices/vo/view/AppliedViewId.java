package com.torlavex.festival.rmservices.vo.view;

import java.io.Serializable;

/**
 * Identifies a view as applied to a document (or a tree or child list); handed to the client and
 * given back to the services on later requests.
 */
public interface AppliedViewId extends Serializable
{
}
